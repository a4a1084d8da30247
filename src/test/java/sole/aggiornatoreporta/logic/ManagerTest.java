/*
 * Tests the file-system side of Manager, with no ClientManager behind it. The tests cover the
 * depth-limited search for installations and the reading of their updater, sole and conf files,
 * and the search of the default path. They also cover the sole.dll busy check, the format of the
 * hardware address, and whether the page constructors can load their images. TestSupport lays
 * installations out in a temporary folder, except in the default-path test, which creates the C:
 * folder tree and deletes it again both before and after.
 */
package sole.aggiornatoreporta.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sole.aggiornatoreporta.TestSupport;
import sole.aggiornatoreporta.domain.InstallationConfig097;
import sole.aggiornatoreporta.domain.InstallationConfig2orNewer;
import sole.aggiornatoreporta.pages.panels.AttendiScansioneDisco;
import sole.aggiornatoreporta.pages.panels.End;
import sole.aggiornatoreporta.pages.panels.RichiediScansioneDisco;

public class ManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The null client is enough here because only methods that work on local files are called.
     */
    private final Manager manager = new Manager(null);

    @Test
    public void findsInstallationsDownToTheDepthAndReadsTheirConfiguration() throws Exception {
        File root = tmp.getRoot();
        // Six folders are laid out. A 2.x and a 0.97 install sit at depth 2 and a 0.97 install at
        // depth 3. Another folder holds both 2.x marker files with no content, and the last holds
        // only sole.dll.
        TestSupport.install2x(new File(root, "a/porta2"), "MARIO_ROSSI_080105_1", "2.0.4");
        TestSupport.install097(new File(root, "b/porta097"), "anna.bianchi", "080104");
        TestSupport.install097(new File(root, "c/d/troppo_profonda"), "luca.verdi", "080109");
        TestSupport.write(new File(root, "e/illeggibile"), "sole.dll", "");
        TestSupport.write(new File(root, "e/illeggibile"), "soledll_classpath.conf", "");
        TestSupport.write(new File(root, "f/altro"), "sole.dll", "");

        // At depth 2 only a/porta2 and b/porta097 count. c/d/troppo_profonda is one level deeper,
        // and neither e/illeggibile nor f/altro counts as an installation, so the total is 2.
        Manager.InstallationConfigMultiVersion found = manager.searchPDConfigs(2, root.getPath());

        assertEquals(2, found.getTotalSize());
        InstallationConfig2orNewer v2 = found.getV2orNewer().get(0);
        assertEquals(new File(root, "a/porta2").getCanonicalPath(), v2.getPaths().getDirPorta());
        assertEquals("MARIO_ROSSI_080105_1", v2.getClientId());
        // toString joins its parts with tildes and ends with the canonical folder and V followed
        // by the version.
        assertEquals("MARIO~ROSSI~ACC~" + v2.getPaths().getDirPorta() + "~V2.0.4", v2.toString());
        // The keys come in file order with nothing taken from the comment line, and updateUrl
        // keeps the backslash before its colon, which Properties.load would have removed.
        assertEquals("[clientId, version, updateUrl]", v2.getUpdaterProperties().keySet().toString());
        assertEquals("https\\://update.health.example/update-server", v2.getUpdaterProperties().get("updateUrl"));
        // Only the first equals sign splits a line, so key=a=b is stored as key with the value
        // a=b.
        assertEquals("a=b", v2.getSoleProperties().get("key"));
        InstallationConfig097 v097 = found.getV097().get(0);
        assertEquals("anna.bianchi", v097.getAlias());
        assertEquals("080104", v097.getDominio());
        // Depth 3 also reaches c/d/troppo_profonda, which raises the count to 3.
        assertEquals(3, manager.searchPDConfigs(3, root.getPath()).getTotalSize());
        File noClientId = TestSupport.install2x(tmp.newFolder(), null, "2.0.5");
        // With no clientId line the name part prints as null, and depth 0 searches only the given
        // folder itself.
        assertEquals("null~ACC~" + noClientId.getCanonicalPath() + "~V2.0.5", manager.searchPDConfigs(0, noClientId.getPath()).getV2orNewer().get(0).toString());
    }

    @Test
    public void theDefaultPathIsSearchedOnlyWhereItExists() throws Exception {
        File defaultDir = new File("C:/MIRAWMMG_HIDDEN/exe");
        // Removes any C: tree left behind by another test, so that no default path exists yet.
        FileUtils.deleteDirectory(new File("C:"));
        assertEquals(0, manager.searchExistingPDDefaulPaths().length);
        assertTrue(manager.searchPDConfigsInDefaulPaths().isEmpty());

        // One install goes in the default folder and another in its subfolder sotto. The search
        // counts only the first one, as the assertions below show.
        TestSupport.install097(defaultDir, "anna.bianchi", "080104");
        TestSupport.install097(new File(defaultDir, "sotto"), "luca.verdi", "080109");
        try {
            assertArrayEquals(new String[] { "C:/MIRAWMMG_HIDDEN/exe" }, manager.searchExistingPDDefaulPaths());
            Manager.InstallationConfigMultiVersion found = manager.searchPDConfigsInDefaulPaths();
            assertEquals(1, found.getTotalSize());
            assertEquals("anna.bianchi", found.getV097().get(0).getAlias());
        } finally {
            FileUtils.deleteDirectory(new File("C:"));
        }
    }

    @Test
    public void aFreeOrMissingSoleDllIsNotInUse() throws Exception {
        // A missing sole.dll is not in use, and neither is an empty one that nothing holds open.
        assertFalse(manager.isSoleDllInUse(tmp.getRoot().getPath()));
        TestSupport.write(tmp.getRoot(), "sole.dll", "");
        assertFalse(manager.isSoleDllInUse(tmp.getRoot().getPath()));
    }

    @Test
    public void theFirstHardwareAddressIsHexPairs() {
        // The result is either empty or made of uppercase hex pairs joined by hyphens, for example
        // 00-1A-2B.
        String mac = Manager.getFirstEthAddress();
        assertTrue(mac, mac.isEmpty() || mac.matches("[0-9A-F]{2}(-[0-9A-F]{2})*"));
    }

    @Test
    public void thePagesFindTheirImages() {
        // A constructor never returns null, so these checks fail only if building a page throws,
        // as it would if its image could not be loaded.
        assertNotNull(new RichiediScansioneDisco(true));
        assertNotNull(new AttendiScansioneDisco(1, "."));
        assertNotNull(new End(new RuntimeException("x")));
        assertNotNull(new javax.swing.ImageIcon(getClass().getClassLoader().getResource("weather-clear.png")).getImage());
    }
}
