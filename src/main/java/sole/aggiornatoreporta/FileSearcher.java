/*
 * Walks a directory tree from a root down to a maximum depth and collects each directory that
 * holds every required name as a regular file beneath it. Each directory is tested on its own, so
 * a match does not stop the search below it, and each match is recorded as a Paths carrying its
 * canonical path. The results and the set of missing names are instance state, so a second search
 * on the same object appends to the list the first one returned.
 */
package sole.aggiornatoreporta;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public final class FileSearcher {
    private static final class OnlyDirectoriesFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    }

    private static final Logger logger = Logger.getLogger(FileSearcher.class.getName());

    /**
     * Copied from the caller's list, so later changes to that list do not affect the search.
     */
    private final List<String> requiredFiles;
    private final List<Paths> out = new ArrayList<Paths>();
    /**
     * Scratch set reused by every call of searchPD. It is empty when each call starts, and each
     * call's own check leaves it empty again.
     */
    private final HashSet<String> missingFilesForPD = new HashSet<String>();

    private final int profonditaMax;

    public FileSearcher(List<String> filePDAsList, int profonditaMax) {
        this.requiredFiles = new ArrayList<String>(filePDAsList);
        this.profonditaMax = profonditaMax;
    }

    public List<Paths> searchPDFromRoot(String rootDir) {
        try {
            searchPD(new File(rootDir), 0);
        } catch (IOException e) {
            //dovrebbe essere molto difficile accadere qualcosa di IOExc
            throw new RuntimeException(e);
        }
        return out;
    }


    //ricerca singola PD partendo dalla root e cercando nelle dir
    private void searchPD(File parent, int profonditaAttuale) throws IOException {
        // Starts from every required name and strikes off those found: with three required names
        // of which two exist, one remains and the directory is rejected.
        missingFilesForPD.addAll(requiredFiles);
        //prima verifico per se stessa
        for (String requiredPath : requiredFiles) {
            File f = new File(parent, requiredPath);
            if (f.isFile()) {
                //OK TROVATO IL FILE: verifico il prossimo
                missingFilesForPD.remove(requiredPath);
            }
        }
        if (missingFilesForPD.isEmpty()) {
            //la dir attuale ha tutti i file richiesti: la aggiungo ai risultati
            logger.debug("search: OK! per " + parent);
            out.add(new Paths("ACC", parent.getCanonicalPath()));
        } else {
            missingFilesForPD.clear();
            logger.debug("search: KO per " + parent);
        }

        // The root has depth 0, so with profonditaMax 2 the root, its subdirectories and theirs
        // are examined. listFiles returns null on an I/O error, which the check below covers.
        if (profonditaAttuale < profonditaMax && parent.isDirectory()) {
            File[] subDirs = parent.listFiles(new OnlyDirectoriesFilter());
            if (subDirs != null) {
                for (File directory : subDirs) {
                    if (directory != null) {
                        searchPD(directory, profonditaAttuale + 1);
                    }
                }
            }
        }
    }


}
