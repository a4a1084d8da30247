package sole.aggiornatoreporta;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.log4j.PropertyConfigurator;

import sole.aggiornatoreporta.client.ClientManager;
import sole.aggiornatoreporta.logic.Manager;
import sole.aggiornatoreporta.pages.PageNavigator;
import sole.aggiornatoreporta.pages.RunConfig;
import sole.aggiornatoreporta.pages.common.BasePanel;

/**
 * Shared by the tests: the stand-in update server, installations laid out on disk, pages run as
 * WinApp runs them, and modal dialogs answered from another thread.
 */
public final class TestSupport {
    public static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));

    private static Object server;

    private TestSupport() {
    }

    /** Starts the stand-in server once (HTTPS on 443, proxy on 3128) with log4j from log.prop. */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            PropertyConfigurator.configure(TestSupport.class.getClassLoader().getResource("log.prop"));
            server = Class.forName("UpdateServer").getMethod("start", int.class, int.class).invoke(null, 443, 3128);
        }
    }

    /** Restarts the stand-in server with its HTTPS port elsewhere, so 443 is reachable only through the proxy. */
    public static synchronized void restartServer(int httpsPort) throws Exception {
        startServer();
        server.getClass().getMethod("stop").invoke(server);
        server = Class.forName("UpdateServer").getMethod("start", int.class, int.class).invoke(null, httpsPort, 3128);
    }

    public static Manager manager() {
        return new Manager(new ClientManager(RunConfig.newConfig().getUpdateUrl().toString(), "TEST"));
    }

    /** The lines that the stand-in server appended to install-results.log. */
    public static String results() throws IOException {
        File log = new File("install-results.log");
        return log.exists() ? org.apache.commons.io.FileUtils.readFileToString(log, StandardCharsets.UTF_8) : "";
    }

    /** Copies the new client payload into the working folder, where copyNew takes it. */
    public static void payload() throws IOException {
        new FileUtils().copy(new File(STUBS, "nuova_porta"), new File("nuova_porta"));
    }

    /** Records the pages it is asked to show, set up as WinApp.jumpTo sets them up. */
    public static final class Navigator implements PageNavigator {
        public final List<BasePanel> pages = new ArrayList<BasePanel>();
        private final Manager manager;
        private final RunConfig config;

        private Navigator(Manager manager, RunConfig config) {
            this.manager = manager;
            this.config = config;
        }

        public void jumpTo(BasePanel page) {
            page.setManager(manager);
            page.setConfig(config);
            page.setPageNavigator(this);
            pages.add(page);
        }

        public void exit() {
        }

        public BasePanel last() {
            return pages.get(pages.size() - 1);
        }
    }

    /** Sets the page up as WinApp.jumpTo does and runs its afterPageCreated on this thread. */
    public static Navigator run(BasePanel page, Manager manager, RunConfig config) throws Throwable {
        Navigator navigator = new Navigator(manager, config);
        navigator.jumpTo(page);
        navigator.pages.clear();
        page.afterPageCreated();
        return navigator;
    }

    /** The text of the page's html pane. */
    public static String text(Component page) {
        return find(page, JEditorPane.class, null).getText();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Component c, Class<T> type, String text) {
        if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
            return (T) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void textFields(Component c, List<JTextComponent> out) {
        if (c instanceof JTextComponent) {
            out.add((JTextComponent) c);
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                textFields(child, out);
            }
        }
    }

    /** Presses a button with a SimpleMouseAdapter: the pointer enters it and is released. */
    public static void press(final Component button) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
            button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
        });
    }

    /**
     * Waits for a modal dialog showing a button with that text, fills its text fields in order
     * (null leaves one as it is), and clicks the button.
     */
    public static Answer answer(final String button, final String... fields) {
        final Answer t = new Answer();
        t.run = () -> {
            for (int i = 0; i < 300; i++) {
                for (Window w : Window.getWindows()) {
                    final AbstractButton b = w instanceof Dialog && w.isShowing() ? find(w, AbstractButton.class, button) : null;
                    if (b != null) {
                        final List<JTextComponent> inputs = new ArrayList<JTextComponent>();
                        textFields(w, inputs);
                        try {
                            // JOptionPane resets its value when its dialog is first shown: a click before that is lost
                            Thread.sleep(300);
                            SwingUtilities.invokeAndWait(() -> {
                                for (int f = 0; f < fields.length; f++) {
                                    if (fields[f] != null) {
                                        inputs.get(f).setText(fields[f]);
                                    }
                                }
                                b.doClick();
                            });
                            t.answered = true;
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** A dialog answered from another thread; answered once its button has been clicked. */
    public static final class Answer extends Thread {
        private Runnable run;
        public volatile boolean answered;

        @Override
        public void run() {
            run.run();
        }
    }

    /** Lays out a 2.x installation in dir. */
    public static File install2x(File dir, String clientId, String version) throws IOException {
        write(dir, "sole.dll", "old sole.dll");
        write(dir, "sole2.dll", "old sole2.dll");
        write(dir, "soledll_classpath.conf", "old classpath");
        write(dir, "sole_client/updater.properties", "#comment\n" + (clientId == null ? "" : "clientId=" + clientId + "\n")
                + "version=" + version + "\nupdateUrl=https\\://update.health.example/update-server\n");
        write(dir, "sole_client/current/classes/conf/sole.properties", "cf=RSSMRA80A01H501U\nkey=a=b\n");
        write(dir, "sole_client/current/classes/client.p12", "client certificate");
        write(dir, "sole_client/current/classes/server.jks", "server certificate");
        write(dir, "sole_client/current/lib/old.jar", "old library");
        return dir;
    }

    /** Lays out a 0.97 installation in dir. */
    public static File install097(File dir, String alias, String dominio) throws IOException {
        write(dir, "sole.dll", "old sole.dll 0.97");
        write(dir, "sole_classpath.conf", "old classpath 0.97");
        write(dir, "conf.sole", "<conf><alias>" + alias + "</alias><dominio>" + dominio + "</dominio></conf>");
        write(dir, "classes/old.class", "old class");
        write(dir, "CONFIG/pddo.properties", "kept configuration");
        write(dir, "CONFIG/other.txt", "dropped");
        return dir;
    }

    public static void write(File dir, String name, String content) throws IOException {
        org.apache.commons.io.FileUtils.writeStringToFile(new File(dir, name), content, StandardCharsets.UTF_8);
    }

    /** The installation's sole_client/updater.properties, as Properties read it. */
    public static Properties updaterProperties(File dir) throws IOException {
        Properties p = new Properties();
        try (FileReader r = new FileReader(new File(dir, "sole_client/updater.properties"))) {
            p.load(r);
        }
        return p;
    }

    public static String read(File dir, String name) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(new File(dir, name), StandardCharsets.UTF_8);
    }
}
