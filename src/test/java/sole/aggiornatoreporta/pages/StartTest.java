package sole.aggiornatoreporta.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static sole.aggiornatoreporta.TestSupport.answer;
import static sole.aggiornatoreporta.TestSupport.find;
import static sole.aggiornatoreporta.TestSupport.press;
import static sole.aggiornatoreporta.TestSupport.read;
import static sole.aggiornatoreporta.TestSupport.results;
import static sole.aggiornatoreporta.TestSupport.run;
import static sole.aggiornatoreporta.TestSupport.text;
import static sole.aggiornatoreporta.TestSupport.write;

import it.cup2000.ApplicationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.Permission;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import sole.aggiornatoreporta.TestSupport;
import sole.aggiornatoreporta.logic.Manager;
import sole.aggiornatoreporta.pages.common.BasePanel;
import sole.aggiornatoreporta.pages.panels.Aggiornamento;
import sole.aggiornatoreporta.pages.panels.AttendiScansioneDisco;
import sole.aggiornatoreporta.pages.panels.Begin;
import sole.aggiornatoreporta.pages.panels.BeginExternalUpdater;
import sole.aggiornatoreporta.pages.panels.BeginNew;
import sole.aggiornatoreporta.pages.panels.DatiMedico;
import sole.aggiornatoreporta.pages.panels.End;
import sole.aggiornatoreporta.pages.panels.ImpostazioniProxyHttp;
import sole.aggiornatoreporta.pages.panels.Installazione;
import sole.aggiornatoreporta.pages.panels.RichiediScansioneDisco;
import sole.aggiornatoreporta.pages.panels.ScegliCartella;
import sole.aggiornatoreporta.pages.panels.ScegliMedico;

/**
 * The starts of the programs: the update and install wizards, the external updater, the exit, the
 * run configuration and the hand-run mains.
 */
public class StartTest extends PageTest {
    /** The default installation folder, relative to the working folder. */
    private static final File DEFAULT_DIR = new File("C:/MIRAWMMG_HIDDEN/exe");

    /** Prints the run configuration, for the test that starts this class with another environment. */
    public static void main(String[] args) {
        // theRunConfigurationComesFromTheEnvironment runs this in a child JVM and compares the
        // single line it prints.
        RunConfig config = RunConfig.newConfig();
        System.out.println(config + " rollback=" + config.isRollbackEnabled() + " uninstall=" + config.isUninstallEnabled());
    }

    @Test
    public void theUpdateWizardFindsTheInstallationAndStartsTheUpdate() throws Throwable {
        Manager manager = TestSupport.manager();
        // With no default folder on disk, Begin falls back to asking for a disk search. The OK
        // answer is started first because run blocks on any dialog Begin shows.
        FileUtils.deleteDirectory(new File("C:"));
        answer("OK");
        TestSupport.Navigator nav = run(new Begin(), manager, RunConfig.newConfig());
        assertTrue(nav.last() instanceof RichiediScansioneDisco);

        // The press makes the page jump to AttendiScansioneDisco. The Navigator records the new
        // page but does not run it.
        press(find(nav.last(), JButton.class, "Avvia ricerca"));
        assertTrue(nav.last() instanceof AttendiScansioneDisco);
        try {
            // Searching the empty temporary folder to depth 3 finds nothing, so afterPageCreated
            // throws an error with code APP.003.
            run(new AttendiScansioneDisco(3, tmp.getRoot().getPath()), manager, RunConfig.newConfig());
            fail();
        } catch (ApplicationException e) {
            assertEquals("APP.003", e.getCode());
        }

        // Once a 2.x install exists in the default folder, Begin goes straight to ScegliMedico.
        TestSupport.install2x(DEFAULT_DIR, "MARIO_ROSSI_080105_1", "2.0.4");
        answer("OK");
        nav = run(new Begin(), manager, RunConfig.newConfig());
        ScegliMedico scegli = (ScegliMedico) nav.last();
        JComboBox<?> combo = find(scegli, JComboBox.class, null);
        // The combo holds two entries although only one install exists, and its first entry is
        // that install's toString.
        assertEquals(2, combo.getItemCount());
        assertEquals("MARIO~ROSSI~ACC~" + DEFAULT_DIR.getCanonicalPath() + "~V2.0.4", combo.getItemAt(0).toString());
        combo.setSelectedIndex(0);
        press(find(scegli, JButton.class, "Avvia aggiornamento"));
        assertTrue(nav.last() instanceof Aggiornamento);

        // Cancel on Begin's dialog leaves the last page showing error APP.U001 in its html pane.
        answer("Cancel");
        nav = run(new Begin(), manager, RunConfig.newConfig());
        assertTrue(text(nav.last()).contains("[APP.U001]"));
        // Deletes the C: tree again so that later tests start without a default folder.
        FileUtils.deleteDirectory(new File("C:"));
    }

    @Test
    public void aBusySoleDllIsRetriedOrAborted() throws Throwable {
        File dir = TestSupport.install2x(tmp.newFolder(), "MARIO_ROSSI_080105_1", "2.0.5");
        // The page is built from the search result first, and sole.dll is then replaced by a
        // folder with the same name.
        Aggiornamento aggiornamento = new Aggiornamento(TestSupport.manager().searchPDConfigs(0, dir.getPath()).getV2orNewer().get(0));
        new File(dir, "sole.dll").delete();
        new File(dir, "sole.dll").mkdir();
        // Cancel on the dialog that offers a retry ends the page, and afterPageCreated throws
        // APP.LOCK01.
        answer("Cancel");
        try {
            run(aggiornamento, TestSupport.manager(), RunConfig.newConfig());
            fail("sole.dll is a folder, so it can't be opened for writing");
        } catch (ApplicationException e) {
            assertEquals("APP.LOCK01", e.getCode());
        }
    }

    @Test
    public void exitPersistsTheResultUninstallsAndEndsTheProcess() throws Exception {
        final int[] status = { -1 };
        // The manager allows everything except an exit. On exit it records the status and throws,
        // so the End page's exit does not stop the test JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            // Jumping to End under origin INSTALL_RESULT writes the error's code and message as a
            // result line.
            WinApp app = new WinApp("test", RunConfig.newConfig(), "log.prop", "INSTALL_RESULT", null, WinApp.WINDOW_POSITION.CENTERED);
            End end = new End(new ApplicationException("APP.X01", "Errore di prova"));
            app.jumpTo(end);
            JButton exit = find(end, JButton.class, "Esci");
            // Waits up to 10 seconds, as 100 tries of 100 ms each, for Esci to become enabled, and
            // only then checks the result line.
            for (int i = 0; i < 100 && !exit.isEnabled(); i++) {
                Thread.sleep(100);
            }
            assertTrue(results().contains("result_code=APP.X01\tresult_message=Errore di prova\torigin=INSTALL_RESULT"));
            try {
                // The exit's SecurityException comes out of invokeAndWait, so press throws, and
                // status 0 then shows that an exit with code 0 was asked for.
                press(exit);
            } catch (Exception expected) {
                // the exit, stopped by the test
            }
            assertEquals(0, status[0]);
            // Part of the exit is removing the nuova_porta payload, so the finally block copies it
            // back for the other tests.
            assertFalse(new File("nuova_porta").exists());
        } finally {
            System.setSecurityManager(null);
            TestSupport.payload();
        }
    }

    @Test
    public void pagesAreShownOnTheSwingThread() throws Exception {
        final boolean[] onSwingThread = { false };
        final CountDownLatch shown = new CountDownLatch(1);
        final BasePanel second = new BasePanel() {
            public void afterPageCreated() {
            }

            // addNotify runs when the panel is added to the window. It records whether that
            // happened on the event dispatch thread and releases the latch.
            public void addNotify() {
                onSwingThread[0] = SwingUtilities.isEventDispatchThread();
                super.addNotify();
                shown.countDown();
            }
        };
        final WinApp app = new WinApp("test", RunConfig.newConfig(), "log.prop", "TEST", null, WinApp.WINDOW_POSITION.CENTERED);
        // buildGUI runs on the event dispatch thread, and the first page jumps to second from its
        // afterPageCreated. second must also be added on that thread.
        SwingUtilities.invokeAndWait(() -> app.buildGUI(new BasePanel() {
            public void afterPageCreated() {
                jumpTo(second);
            }
        }));
        assertTrue(shown.await(10, TimeUnit.SECONDS));
        assertTrue(onSwingThread[0]);
        app.dispose();
    }

    @Test
    public void theInstallWizardInstallsANewPort() throws Throwable {
        Manager manager = TestSupport.manager();
        // BeginNew leads to ScegliCartella. The target folder is put straight into its combo box,
        // and the button then jumps to Installazione.
        TestSupport.Navigator nav = run(new BeginNew(), manager, RunConfig.newConfig());
        ScegliCartella scegli = (ScegliCartella) nav.last();
        File dir = tmp.newFolder();
        find(scegli, JComboBox.class, null).setSelectedItem(dir.getPath());
        press(find(scegli, JButton.class, "Avvia installazione"));
        Installazione installazione = (Installazione) nav.last();

        // The address typed into the dialog's first field must lead to the ANNA_BIANCHI_080104_
        // client id checked below.
        answer("OK", "anna.bianchi@progetto-sole.it");
        nav = run(installazione, manager, RunConfig.newConfig());

        assertTrue(text(nav.last()), text(nav.last()).contains("Installazione completata con successo"));
        Properties updater = TestSupport.updaterProperties(dir);
        assertTrue(updater.getProperty("clientId").startsWith("ANNA_BIANCHI_080104_"));
        assertEquals("https://update.health.example/update-server", updater.getProperty("updateUrl"));
        assertTrue(new File(dir, "sole.dll").isFile());
        // The server logged SUCCESS for the new client id.
        assertTrue(results().contains("clientId=" + updater.getProperty("clientId") + "\tresult_code=SUCCESS"));
    }

    @Test
    public void theInstallFolderMustHoldNoPortFiles() throws Throwable {
        TestSupport.Navigator nav = run(new BeginNew(), TestSupport.manager(), RunConfig.newConfig());
        ScegliCartella scegli = (ScegliCartella) nav.last();
        // Each folder holds one file of an existing port. The install must refuse it with a
        // dialog, and ScegliCartella must stay the only page.
        for (String file : new String[] { "sole_classpath.conf", "sole2.dll" }) {
            File dir = tmp.newFolder();
            write(dir, file, "");
            find(scegli, JComboBox.class, null).setSelectedItem(dir.getPath());
            TestSupport.Answer refused = answer("OK");
            press(find(scegli, JButton.class, "Avvia installazione"));
            // join waits for the answer thread to finish. answered shows that the refusal dialog
            // appeared, and a single recorded page shows that no jump took place.
            refused.join();
            assertTrue(refused.answered);
            assertEquals(1, nav.pages.size());
        }
    }

    @Test
    public void anAmbiguousDoctorIsAskedAgainAndAForcedRollbackRemovesTheNewFiles() throws Throwable {
        File dir = tmp.newFolder();
        // The three dialogs open one after another, so a single thread starts each answer only
        // after the previous one has finished. luca.verdi matches two doctors, Yes answers the
        // dialog that follows, and mario.rossi is then entered.
        new Thread(() -> {
            try {
                answer("OK", "luca.verdi").join();
                answer("Yes").join();
                answer("OK", "mario.rossi").join();
            } catch (InterruptedException e) {
                // the test fails on its own
            }
        }).start();
        // The 0.97 configuration has an empty alias and dominio and points at the temporary
        // folder, which is where the new files go.
        Installazione installazione = new Installazione(new sole.aggiornatoreporta.domain.InstallationConfig097("", "",
                new sole.aggiornatoreporta.Paths("Directory d'installazione", dir.getPath())));
        // With RollbackPreference.force the page reports a forced rollback, and both sole.dll and
        // sole_client are removed afterwards.
        TestSupport.Navigator nav = run(installazione, TestSupport.manager(), RunConfig.newConfig(RunConfig.RollbackPreference.force));

        assertTrue(text(nav.last()), text(nav.last()).contains("ROLLBACK forzato"));
        assertFalse(new File(dir, "sole.dll").exists());
        assertFalse(new File(dir, "sole_client").exists());
    }

    /**
     * Builds a minimal port: a sole.dll that differs from the stubs, sole2.dll copied from them,
     * and updater.properties with the given version and preservedFiles=null.
     */
    private File externalInstallation(String version) throws Exception {
        File port = tmp.newFolder();
        write(port, "sole.dll", "old sole.dll");
        write(port, "sole2.dll", read(TestSupport.STUBS, "resources.dll/sole2.dll"));
        write(port, "sole_client/updater.properties", "clientId=MARIO_ROSSI_080105_3\nversion=" + version + "\npreservedFiles=null\n");
        new File(port, "sole_client/current/lib").mkdirs();
        return port;
    }

    @Test
    public void theExternalUpdaterCopiesTheDllsThatDiffer() throws Throwable {
        // From version 2.0.3 the updater copies each DLL that differs, including act.dll into
        // System32 under SystemRoot, and reports all three as ok.
        File port = externalInstallation("2.0.3");
        answer("OK");
        TestSupport.Navigator nav = run(new BeginExternalUpdater(TestSupport.STUBS.getPath(), new File(port, "sole_client/current/update").getPath()),
                TestSupport.manager(), RunConfig.newConfig(RunConfig.RollbackPreference.disable));

        assertTrue(text(nav.last()).contains("Aggiornamento terminato"));
        assertEquals(read(new File(TestSupport.STUBS, "resources.dll"), "sole.dll"), read(port, "sole.dll"));
        assertTrue(read(port, "sole_client/updater.properties").contains("version=2.0.5.u"));
        // preservedFiles=null is written back as an empty value.
        assertTrue(read(port, "sole_client/updater.properties").contains("preservedFiles=\n"));
        assertEquals(read(TestSupport.STUBS, "act.dll"), read(new File(System.getenv("SystemRoot")), "System32/act.dll"));
        assertTrue(results().contains("clientId=MARIO_ROSSI_080105_3\tresult_code=SUCCESS\tresult_message=ok=[actdll, soledll, sole2dll],ko=[]"));
    }

    @Test
    public void aSelfUpgradingVersionGetsTheDllStaged() throws Throwable {
        File port = externalInstallation("2.0.5");
        // written long ago: waited for up to 30 seconds, then read as it is
        new File(port, "sole_client/updater.properties").setLastModified(System.currentTimeMillis() - 3600000);
        // At 2.0.5 no answer is started. The updater stages the new sole2.dll as sole2upd.dll,
        // leaves sole.dll untouched and asks for a restart.
        TestSupport.Navigator nav = run(new BeginExternalUpdater(TestSupport.STUBS.getPath(), new File(port, "sole_client/current/update").getPath()),
                TestSupport.manager(), RunConfig.newConfig(RunConfig.RollbackPreference.disable));

        assertTrue(text(nav.last()).contains("riavviare l'applicativo"));
        assertEquals("old sole.dll", read(port, "sole.dll"));
        assertEquals(read(new File(TestSupport.STUBS, "resources.dll"), "sole2.dll"), read(port, "sole2upd.dll"));
    }

    @Test
    public void theRunConfigurationComesFromTheEnvironment() throws Exception {
        // Each row gives SOLE_UPDATE_ENV, SOLE_UPDATE_ROLLBACK, the expected host, the rollback
        // preference and the two flags. With both unset the result is update.health.example and
        // enable. dev with force gives updatedev.health.example, keeping rollback but not
        // uninstall. PROD with false disables both.
        String[][] cases = { { null, null, "update.health.example", "enable", "rollback=true uninstall=true" },
                { "dev", "force", "updatedev.health.example", "force", "rollback=true uninstall=false" },
                { "PROD", "false", "update.health.example", "disable", "rollback=false uninstall=false" } };
        for (String[] c : cases) {
            // A child JVM on the same classpath runs StartTest.main, so RunConfig is read from the
            // environment set up here.
            ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    System.getProperty("java.class.path"), StartTest.class.getName());
            // Both variables are removed, so the first case sees them unset even if the JVM
            // running the tests has them set.
            pb.environment().remove("SOLE_UPDATE_ENV");
            pb.environment().remove("SOLE_UPDATE_ROLLBACK");
            if (c[0] != null) {
                pb.environment().put("SOLE_UPDATE_ENV", c[0]);
                pb.environment().put("SOLE_UPDATE_ROLLBACK", c[1]);
            }
            Process p = pb.start();
            // Only the first line of output is compared.
            String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            p.waitFor();
            assertEquals("RunConfig [rollbackPreference=" + c[3] + ", updateUrl=https://" + c[2] + "/update-server] " + c[4], out);
        }
    }

    @Test
    public void theHandRunMainsOpenTheirDialogs() throws Exception {
        // The answer thread is started before main. join waits for it, and answered shows that a
        // dialog with Annulla appeared and was clicked.
        TestSupport.Answer closed = answer("Annulla");
        DatiMedico.main(new String[0]);
        closed.join();
        assertTrue(closed.answered);
        closed = answer("Annulla");
        ImpostazioniProxyHttp.main(new String[0]);
        closed.join();
        assertTrue(closed.answered);

        // Installazione.main works on sole_client/updater.properties in the working folder. The
        // Yes answer, then OK with a host and a port, make it write proxy settings there.
        write(new File("."), "sole_client/updater.properties", "clientId=X\n");
        new Thread(() -> {
            try {
                answer("Yes").join();
                answer("OK", "proxy.example", "8080").join();
            } catch (InterruptedException e) {
                // the test fails on its own
            }
        }).start();
        Installazione.main(new String[0]);
        String updater = read(new File("."), "sole_client/updater.properties");
        assertTrue(updater.contains("http.proxy.host=proxy.example"));
        assertTrue(updater.contains("updateUrl=updateUrl"));
    }
}
