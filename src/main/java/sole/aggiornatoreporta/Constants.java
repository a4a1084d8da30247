/*
 * Fixed names shared by the package: two lists of file and directory names, a list of
 * configuration names, the dll name that appears in both lists, and a version string.
 */
package sole.aggiornatoreporta;

import java.util.Arrays;
import java.util.List;

public final class Constants {
    private Constants() {
    }

    public static final String SOLE_DLL = "sole.dll";
    public static final String FILE_PD_NEW_ROOTSOLECLIENTDIR = "sole_client";
    public static final String[] FILE_PD_NEW = {"soledll_classpath.conf", SOLE_DLL, "sole2.dll", FILE_PD_NEW_ROOTSOLECLIENTDIR, "dllTester.exe"};
    public static final String[] FILE_PD_OLD = {"sole_classpath.conf", SOLE_DLL, "conf.sole", "conf.integratori", "classes", "mckoidata"};
    public static final String SOLE_CLIENT_VERSION = "5.0.0L";
    /**
     * Arrays.asList gives a fixed-size list, so adding to it throws UnsupportedOperationException.
     */
    public static final List<String> FILE_PD_OLD_CONFIG = Arrays.asList("contesto.dtd", "log4j.dtd", "log4j.properties", "pddconfig.xml", "pddo.keystore", "pddo.properties", "PortaDelegataCtxIN.xml", "PortaDelegataCtxOUT.xml", "vpnmmg");
}
