/*
 * Base class for Swing pages that keep a Manager and RunConfig set through setters and pass
 * navigation on to an injected PageNavigator, logging around each jump. setPageNavigator must be
 * called before jumpTo or exit, because both call the navigator field directly.
 */
package sole.aggiornatoreporta.pages.common;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import sole.aggiornatoreporta.logic.Manager;
import sole.aggiornatoreporta.pages.PageNavigator;
import sole.aggiornatoreporta.pages.RunConfig;

public abstract class BasePanel extends JPanel implements PageNavigator {
	
	protected final Logger logger = Logger.getLogger(this.getClass());
	
	private static final long serialVersionUID = -6098164280229409546L;
	
	protected Manager manager;
	protected RunConfig config;
	
	private PageNavigator pageNavigator;
	
	/**
	 * Entry point a page runs once it is shown; it may throw any Throwable to its caller.
	 */
	public abstract void afterPageCreated() throws Throwable;
	
	/**
	 * Only the page's class name is logged; the target page is handed to the navigator as it is.
	 */
	public final void jumpTo(BasePanel bp) {
		String pageName = bp.getClass().getName();
		logger.debug("jumpTo "+pageName+" IN");
		pageNavigator.jumpTo(bp);
		logger.debug("jumpTo "+pageName+" OUT");
	}

	public final void exit() {
		pageNavigator.exit();
	}

	public final void setPageNavigator(PageNavigator pageNavigator) {
		this.pageNavigator = pageNavigator;
	}

	public final void setManager(Manager manager) {
		this.manager = manager;
	}
	
	public void setConfig(RunConfig config) {
		this.config = config;
	}

}
