/*
 * Entry point that opens the centred installation window, using the run config taken from the
 * environment, log.prop logging and origin INSTALL_RESULT, and starts at BeginNew.
 */
package sole.aggiornatoreporta.pages;

import java.net.MalformedURLException;

import sole.aggiornatoreporta.pages.panels.BeginNew;

public final class MainNew {

	public static void main(String[] args) throws MalformedURLException {
		new WinApp("Installazione Client SOLE", RunConfig.newConfig(),
				"log.prop", "INSTALL_RESULT", null, WinApp.WINDOW_POSITION.CENTERED).run(new BeginNew());
	}
}
