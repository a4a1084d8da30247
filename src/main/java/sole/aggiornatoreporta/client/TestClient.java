/*
 * Looks up alias UTENTE.PROVA with an empty domain and prints each returned Medici.
 */
package sole.aggiornatoreporta.client;

import it.cup2000.ApplicationException;

import java.net.MalformedURLException;
import java.util.List;

import sole.aggiornatoreporta.domain.Medici;

public class TestClient {

	public static void main(String[] args) throws MalformedURLException, ApplicationException {
		ClientManager cm = new ClientManager(null, "TEST");
		List<Medici> l = cm.identificaMedico("","UTENTE.PROVA");
		for (Medici m : l)
			System.out.println(m);
	}
}
