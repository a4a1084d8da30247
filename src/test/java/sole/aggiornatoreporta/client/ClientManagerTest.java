package sole.aggiornatoreporta.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.cup2000.ApplicationException;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sole.aggiornatoreporta.TestSupport;
import sole.aggiornatoreporta.domain.Medici;

public class ClientManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built through TestSupport.manager, so it targets the run configuration's update URL with
     * origin TEST, and TEST is the origin the reported line below must carry.
     */
    private final ClientManager client = TestSupport.manager().getClientManager();

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void identifiesDownloadsInstallsAndReportsWithTheTrace() throws Exception {
        List<Medici> medici = client.identificaMedico("080105", "Mario.Rossi");
        assertEquals(1, medici.size());
        Medici m = medici.get(0);
        assertEquals("Medici [id=1, nome=Mario, cognome=Rossi, codiceFiscale=RSSMRA80A01H501U, codiceAzienda=080105]", m.toString());

        File dir = tmp.newFolder();
        // The payload is downloaded into dir, then install lays the port out in that same folder
        // and returns the clientId that the regex below checks.
        String clientId = client.downloadNewClient(m.getCodiceFiscale(), "080105", "mario.rossi", m.getCodiceAzienda(), m.getId(), dir.getPath())
                .install(dir.getPath());
        assertTrue(clientId, clientId.matches("MARIO_ROSSI_080105_\\d+"));
        assertTrue(TestSupport.read(dir, "sole_client/current/classes/conf/sole.properties").contains("cf=RSSMRA80A01H501U"));

        // A two-line log entry comes just before the report, and the expected line needs
        // trace_lines to begin with a digit from 1 to 9, so its count must be non-zero.
        Logger.getLogger(getClass()).info("prima riga\nseconda riga");
        client.setInstallResult(clientId, "SUCCESS", "tutto bene");
        assertTrue(TestSupport.results().matches("(?s).*clientId=" + clientId + "\tresult_code=SUCCESS\tresult_message=tutto bene\torigin=TEST\ttrace_lines=[1-9].*"));
        assertEquals(2, client.identificaMedico("", "luca.verdi").size());
    }

    @Test
    public void theServerErrorHeadersBecomeAnApplicationException() throws Exception {
        try {
            client.downloadNewClient("RSSMRA80A01H501U", "", "mario.rossi", "080105", 2L, tmp.getRoot().getPath());
            fail();
        } catch (ApplicationException e) {
            assertEquals("MED.404", e.getCode());
            assertEquals("Medico non trovato: id=2, cf=RSSMRA80A01H501U", e.getUserMessage());
        }
        try {
            // Port 1 on localhost has no server, so the failure is one of transport and gets code
            // TRA.001 rather than a code sent by the server.
            new ClientManager("https://localhost:1/update-server", "TEST").identificaMedico("", "mario.rossi");
            fail();
        } catch (ApplicationException e) {
            assertEquals("TRA.001", e.getCode());
        }
    }
}
