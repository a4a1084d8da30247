/*
 * Immutable holder of an installation's name and directory; Manager gets these from
 * FileSearcher.searchPDFromRoot and reads the installation's configuration files from getDirPorta.
 */
package sole.aggiornatoreporta;

/**
 * Nome e cartella di una installazione della porta.
 */
public final class Paths {
    private final String nome;
    private final String dirPorta;

    public Paths(String nome, String dirPorta) {
        this.nome = nome;
        this.dirPorta = dirPorta;
    }

    public String getNome() {
        return nome;
    }

    public String getDirPorta() {
        return dirPorta;
    }

    @Override
    public String toString() {
        return "Paths [nome=" + nome + ", dirPorta=" + dirPorta + "]";
    }
}
