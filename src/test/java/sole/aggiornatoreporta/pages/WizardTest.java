package sole.aggiornatoreporta.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static sole.aggiornatoreporta.TestSupport.answer;
import static sole.aggiornatoreporta.TestSupport.read;
import static sole.aggiornatoreporta.TestSupport.results;
import static sole.aggiornatoreporta.TestSupport.run;
import static sole.aggiornatoreporta.TestSupport.text;

import it.cup2000.ApplicationException;
import it.cup2000.utils.Encrypter;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

import sole.aggiornatoreporta.Exec;
import sole.aggiornatoreporta.TestSupport;
import sole.aggiornatoreporta.logic.Manager;
import sole.aggiornatoreporta.pages.panels.Aggiornamento;

/**
 * The update jobs, run against the stand-in update server.
 */
public class WizardTest extends PageTest {
    private static Aggiornamento aggiornamento(Manager manager, File root) {
        Manager.InstallationConfigMultiVersion found = manager.searchPDConfigs(0, root.getPath());
        // A 0.97 installation is taken before a 2.x one; if neither is found, get(0) throws
        // IndexOutOfBoundsException before the page is built.
        return new Aggiornamento(found.getV097().isEmpty() ? found.getV2orNewer().get(0) : found.getV097().get(0));
    }

    @Test
    public void updatesA2xInstallationKeepingItsConfiguration() throws Throwable {
        File dir = TestSupport.install2x(tmp.newFolder(), "MARIO_ROSSI_080105_7", "2.0.5");
        String updater = read(dir, "sole_client/updater.properties");
        Manager manager = TestSupport.manager();

        TestSupport.Navigator nav = run(aggiornamento(manager, dir), manager, RunConfig.newConfig());

        assertTrue(text(nav.last()), text(nav.last()).contains("Installazione completata con successo"));
        assertEquals(read(new File(TestSupport.STUBS, "nuova_porta"), "sole.dll"), read(dir, "sole.dll"));
        assertTrue(new File(dir, "msvcr100.dll").isFile());
        assertFalse(new File(dir, "sole_client/current/lib/old.jar").exists());
        // The expected file is the original without its first line, the "#comment" that install2x
        // writes, so the update must keep every other line as it was and in order.
        assertEquals(updater.substring(updater.indexOf('\n') + 1), read(dir, "sole_client/updater.properties"));
        // The value "a=b" holds an '=', so this also checks that the configuration is copied as
        // written and not re-parsed.
        assertEquals("cf=RSSMRA80A01H501U\nkey=a=b\n", read(dir, "sole_client/current/classes/conf/sole.properties"));
        assertEquals("client certificate", read(dir, "sole_client/current/classes/client.p12"));
        // Exactly one backup entry must be left in the installation folder after one update.
        assertEquals(1, dir.list((d, n) -> n.startsWith("pdsole_2x_backup_")).length);
        assertTrue(results().contains("clientId=MARIO_ROSSI_080105_7\tresult_code=SUCCESS"));
    }

    @Test
    public void updatesA097InstallationWithANewClient() throws Throwable {
        File dir = TestSupport.install097(tmp.newFolder(), "mario.rossi", "080105");
        Manager manager = TestSupport.manager();

        TestSupport.Navigator nav = run(aggiornamento(manager, dir), manager, RunConfig.newConfig());

        assertTrue(text(nav.last()), text(nav.last()).contains("Installazione completata con successo"));
        Properties updater = TestSupport.updaterProperties(dir);
        assertEquals("https://update.health.example/update-server", updater.getProperty("updateUrl"));
        assertEquals("5.0.0L", updater.getProperty("version"));
        // With alias "mario.rossi" and dominio "080105", the new clientId must begin
        // "MARIO_ROSSI_080105_"; only that prefix is checked.
        assertTrue(updater.getProperty("clientId").startsWith("MARIO_ROSSI_080105_"));
        assertFalse(new File(dir, "sole_classpath.conf").exists());
        assertFalse(new File(dir, "classes").exists());
        assertTrue(new File(dir, "sole_client/current/classes/conf/sole.properties").isFile());
        assertTrue(results().contains("clientId=" + updater.getProperty("clientId") + "\tresult_code=SUCCESS"));
    }

    @Test
    public void a097DoctorMustBeFoundOnce() throws Throwable {
        Manager manager = TestSupport.manager();
        // Each pair is an alias and the error code the run must end with.
        String[][] cases = { { "nessuno.trovato", "APP.M001" }, { "luca.verdi", "APP.M002" } };
        for (String[] c : cases) {
            File dir = TestSupport.install097(tmp.newFolder(), c[0], "080109");
            try {
                run(aggiornamento(manager, dir), manager, RunConfig.newConfig());
                fail(c[0]);
            } catch (ApplicationException e) {
                assertEquals(c[1], e.getCode());
            }
            // A run that fails on the doctor lookup must leave the old sole.dll untouched.
            assertEquals("old sole.dll 0.97", read(dir, "sole.dll"));
        }
    }

    @Test
    public void aFailingTestRestoresTheOldVersion() throws Throwable {
        // Passing null writes no clientId line into updater.properties; this installation's run
        // ends in APP.TEST02, after which the old files must be back and no dllTester.exe or zip
        // left behind.
        File dir = TestSupport.install2x(tmp.newFolder(), null, "2.0.5");
        Manager manager = TestSupport.manager();
        try {
            run(aggiornamento(manager, dir), manager, RunConfig.newConfig());
            fail();
        } catch (ApplicationException e) {
            assertEquals("APP.TEST02", e.getCode());
        }
        assertEquals("old sole.dll", read(dir, "sole.dll"));
        assertEquals("old library", read(dir, "sole_client/current/lib/old.jar"));
        assertFalse(new File(dir, "dllTester.exe").exists());
        assertEquals(0, dir.list((d, n) -> n.endsWith(".zip")).length);

        File silent = tmp.newFolder();
        // The tester is a shell script that exits without writing a dump, so runDllTester must
        // report failure.
        TestSupport.write(silent, "dllTester.exe", "#!/bin/sh\nexit 1\n");
        new File(silent, "dllTester.exe").setExecutable(true);
        assertFalse("a tester that ends without its dump fails", Exec.runDllTester(silent.getPath()));
    }

    @Test
    public void withoutRollbackAFailingTestLeavesTheNewFiles() throws Throwable {
        File dir = TestSupport.install2x(tmp.newFolder(), null, "2.0.5");
        Manager manager = TestSupport.manager();
        try {
            // With rollback disabled, the same failure leaves the new files, dllTester.exe among
            // them, in place.
            run(aggiornamento(manager, dir), manager, RunConfig.newConfig(RunConfig.RollbackPreference.disable));
            fail();
        } catch (ApplicationException e) {
            assertEquals("APP.TEST02", e.getCode());
        }
        assertTrue(new File(dir, "dllTester.exe").exists());
    }

    @Test
    public void anUnreachableServerIsReachedThroughTheProxy() throws Throwable {
        File dir = TestSupport.install097(tmp.newFolder(), "anna.bianchi", "080104");
        // Moving HTTPS to 8443 leaves the update address reachable only through the proxy on 3128.
        TestSupport.restartServer(8443);
        try {
            Manager manager = TestSupport.manager();
            // Answering "No" to the first dialog makes the run end with APP.TRA01.
            answer("No");
            try {
                run(aggiornamento(manager, dir), manager, RunConfig.newConfig());
                fail();
            } catch (ApplicationException e) {
                assertEquals("APP.TRA01", e.getCode());
            }

            // The answers run one after another on a single thread: each join waits until that
            // dialog's button is clicked before watching for the next one. Two of these dialogs
            // share the "OK" button.
            new Thread(() -> {
                try {
                    answer("Yes").join();
                    // "tremila" is not a number, so the port is asked again; the next answer
                    // passes null to keep the host field and puts "3128" in the second field.
                    answer("OK", "localhost", "tremila").join();
                    answer("OK", null, "3128", "", "utente", "segreta").join();
                } catch (InterruptedException e) {
                    // the test fails on its own
                }
            }).start();
            TestSupport.Navigator nav = run(aggiornamento(manager, dir), manager, RunConfig.newConfig());

            assertTrue(text(nav.last()), text(nav.last()).contains("Installazione completata con successo"));
            Properties updater = TestSupport.updaterProperties(dir);
            assertEquals("localhost", updater.getProperty("http.proxy.host"));
            assertEquals("3128", updater.getProperty("http.proxy.port"));
            assertEquals("utente", updater.getProperty("http.proxy.username"));
            String clientId = updater.getProperty("clientId");
            // The stored password must differ from what was typed, yet decrypt back to it with an
            // Encrypter keyed by the new clientId.
            assertNotEquals("segreta", updater.getProperty("http.proxy.password"));
            assertEquals("segreta", new Encrypter(clientId).decrypt(updater.getProperty("http.proxy.password")));
            assertTrue(results().contains("clientId=" + clientId + "\tresult_code=SUCCESS"));
        } finally {
            // Putting HTTPS back on 443 lets the later tests, which call startServer only once per
            // class, reach the server directly.
            TestSupport.restartServer(443);
        }
    }
}
