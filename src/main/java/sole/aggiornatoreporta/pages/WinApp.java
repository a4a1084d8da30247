/*
 * Main window that configures log4j, builds a Manager for the update server and shows one
 * BasePanel at a time. run sets the look and feel and schedules buildGUI on the Swing event
 * thread. buildGUI sizes and shows the frame, then jumps to the first panel. Each jumpTo gives the
 * panel the manager, config and navigator, swaps it in and runs its afterPageCreated on a new
 * thread, turning any throwable into an End page.
 */
package sole.aggiornatoreporta.pages;

import it.cup2000.utils.StringUtils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import sole.aggiornatoreporta.Paths;
import sole.aggiornatoreporta.client.ClientManager;
import sole.aggiornatoreporta.domain.InstallationConfig097;
import sole.aggiornatoreporta.logic.Manager;
import sole.aggiornatoreporta.pages.common.BasePanel;
import sole.aggiornatoreporta.pages.panels.End;

/**
 * JFrame per il client di SOLE
 * 
 */
public final class WinApp extends JFrame implements PageNavigator {

	/**
	 * logger
	 */
	private static final Logger logger = Logger.getLogger(WinApp.class
			.getName());

	/**
	 * serial number
	 */
	private static final long serialVersionUID = -6725673376570758959L;

	/**
	 * larghezza della finestra
	 */
	private final int W = 600;


	/**
	 * altezza della finestra
	 */
	private final int H = 300;

	/**
	 * manager dall'applicazione
	 */
	private final Manager manager;

	/**
	 * configurazione della GUI: abilita o no rollback e uninstall
	 */
	private final RunConfig config;

	/**
	 * pannello attualmente visualizzato
	 */
	private JPanel page = new JPanel();

	/**
	 * posizione della finestra: centrata nello schermo oppure in cima
	 */
	private final WINDOW_POSITION wposition;

	public enum WINDOW_POSITION {
		CENTERED, ON_TOP
	}

	public WinApp(
			String name,
			RunConfig config,
			String log4jConfigFilename,
			String origin,
			final String logFilename,
			WINDOW_POSITION wposition) {
		super(name);

		// The system property must be set before PropertyConfigurator reads the configuration for
		// log4j to see it. Without a file name the property is left untouched.
		if (StringUtils.hasText(logFilename)) {
			System.setProperty("log.file.name", logFilename);
		}
		// carico il logger
		PropertyConfigurator.configure(getClass().getClassLoader().getResource(
				log4jConfigFilename));
		logger.warn("log.file.name=" + logFilename);
		logger.warn(config.toString());

		this.config = config;
		this.manager = new Manager(new ClientManager(config.getUpdateUrl().toString(), origin));
		this.wposition = wposition;
	}

	public void exit() {
		setVisible(false);
		setEnabled(false);
		// Self-uninstall runs only for the enable preference; force and disable skip it.
		if (config.isUninstallEnabled()) {
			manager.selfUninstall();
		}
		System.exit(0);
	}

	protected void buildGUI(BasePanel firstPage) {

		logger.debug("build GUI");

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Example for a 1920x1080 screen: CENTERED gives x=660 and y=260, while ON_TOP keeps x=660
		// with y fixed at 15.
		switch (wposition) {
		case CENTERED:
			setBounds((screenSize.width - W) / 2, (screenSize.height - H) / 3,
					W, H);
			break;
		case ON_TOP:
			setBounds((screenSize.width - W) / 2, 15, W, H);
			break;
		}

		setResizable(false);

		// si utilizza WindowAdapter() e non WindowListener() per evitare
		// di definire metodi vuoti

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		setIconImage(new ImageIcon(getClass().getClassLoader().getResource(
				"weather-clear.png")).getImage());

		// The frame starts with an empty placeholder panel, which the first jumpTo removes.
		add(page);
		setVisible(true);

		StringBuilder sb = new StringBuilder("Java version: ");
		sb.append(System.getProperty("java.version"));
		sb.append("- Java home: ");
		sb.append(System.getProperty("java.home"));
		sb.append("- Current dir: ");
		sb.append(System.getProperty("user.dir"));
		logger.debug(sb.toString());

		jumpTo(firstPage);
	}

	public void jumpTo(final BasePanel panel) {

		// Pages jump from their afterPageCreated thread: the window is changed on the Swing event
		// thread, and the jump is done when this returns.
		if (!SwingUtilities.isEventDispatchThread()) {
			// invokeAndWait blocks the caller until the swap is done. Interruption or a failure
			// inside the swap is rethrown as RuntimeException.
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						jumpTo(panel);
					}
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return;
		}

		panel.setManager(manager);
		panel.setConfig(config);
		panel.setPageNavigator(this);
		remove(page);
		page = panel;
		add(panel);
		validate();

		// afterPageCreated runs off the event thread so long work does not freeze the window. A
		// throwable becomes an End page, whose jump returns to the event thread through
		// invokeAndWait.
		new Thread() {
			public final void run() {

				try {
					panel.afterPageCreated();
				} catch (Throwable t) {
					jumpTo(new End(t));
				}
			}
		}.start();
	}

	/**
	 * Joins entries as key->value with no separator between entries.
	 */
	protected static String mapToString(
			Map<Paths, InstallationConfig097> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Paths, InstallationConfig097> entry : map
				.entrySet()) {
			sb.append(entry.getKey()).append("->").append(entry.getValue());
		}
		return sb.toString();
	}

	/**
	 * Tries the Java 7 Nimbus class name first, then the Java 6 one. Failures are only logged.
	 */
	public static void setLAF() {
		try {
			JFrame.setDefaultLookAndFeelDecorated(true);
			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");

		} catch (Throwable t) {
			logger.error("Errore durante l'impostazione del lookandfeel java7. Provo il path java 6", t);
			try {
				JFrame.setDefaultLookAndFeelDecorated(true);
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
			} catch (Throwable t2) {
				logger.error("Errore durante l'impostazione del lookandfeel java6", t2);
			}
		}
	}

	public void run(final BasePanel firstPage) {
		logger.debug("run");
		setLAF();
		// Only the look and feel is set on the calling thread; the window is built later on the
		// event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				buildGUI(firstPage);
			}
		});
	}
}
