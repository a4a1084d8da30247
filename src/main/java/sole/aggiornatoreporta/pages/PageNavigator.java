package sole.aggiornatoreporta.pages;

import sole.aggiornatoreporta.pages.common.BasePanel;

/**
 * definisce il metodo jumpTo() utilizzato dai pannelli per passare il controllo
 * al pannello successivo
 * 
 */
public interface PageNavigator {

	/**
	 * passa il controllo al pannello passato come argomento
	 * 
	 * @param page
	 */
	void jumpTo(BasePanel page);

	/**
	 * Esce con System.exit()
	 */
	void exit();

}
