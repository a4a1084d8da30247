/*
 * JUnit tests for the utils package and the updater's FileUtils: encryption round trip and
 * digests, fiscal code validation, fiscal code extraction from certificate subjects by issuer, XML
 * schema validation and printing, zipping with filters and refusing unsafe entries, and filtered
 * copy, move, count and delete. File tests work inside a TemporaryFolder rule, so each test starts
 * from an empty directory that is removed afterwards, and TestSupport writes and reads the fixture
 * files.
 */
package it.cup2000.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

import sole.aggiornatoreporta.FileUtils;
import sole.aggiornatoreporta.TestSupport;
import sole.aggiornatoreporta.logic.Manager;

public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptsRoundTripAndHashes() throws Exception {
        // The round trip must restore the text, non-ASCII character included, and the ciphertext
        // must differ from the plain text.
        Encrypter e = new Encrypter("MARIO_ROSSI_080105_1");
        String encrypted = e.encrypt("password segreta è");
        assertNotEquals("password segreta è", encrypted);
        assertEquals("password segreta è", e.decrypt(encrypted));
        // The static digests give upper-case hex, the same values LibraryTest expects from
        // Utilities.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", Encrypter.getSHA1Hash("abc"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Encrypter.getMD5Hash("abc"));
    }

    @Test
    public void fiscalCodesAreCheckedForFormatAndCheckCharacter() {
        assertTrue(ValidatorUtils.isItalianFiscalCodeValid("RSSMRA80A01H501U"));
        // The test expects a code with the letter M in a place that usually holds a digit to be
        // valid.
        assertTrue(ValidatorUtils.isItalianFiscalCodeValid("RSSMRA80A01H50MM"));
        assertTrue(Manager.isCorrectCodiceFiscale("BNCNNA75C41A944M"));
        // The same code with another final character fails the check; Z as the ninth character
        // fails the format; 15 characters fail the length.
        assertFalse(ValidatorUtils.isItalianFiscalCodeValid("RSSMRA80A01H501A"));
        assertFalse(ValidatorUtils.isItalianFiscalCodeValid("RSSMRA80Z01H501U"));
        assertFalse(ValidatorUtils.isItalianFiscalCodeValid("RSSMRA80A01H501"));
        assertFalse(Manager.isCorrectCodiceFiscale(null));
    }

    @Test
    public void theFiscalCodeIsTakenFromTheSubjectByIssuer() {
        // Each issuer has its own subject layout: the code between slashes in CN, after IT: in
        // SERIALNUMBER, or as a quoted CN.
        assertEquals("RSSMRA80A01H501U", SmartCardUtils.extractFiscalCode(SmartCardUtils.DN_CA_POSTECERT,
                "CN=ROSSI MARIO/RSSMRA80A01H501U/1234567890123456, O=X"));
        assertEquals("RSSMRA80A01H501U", SmartCardUtils.extractFiscalCode(SmartCardUtils.DN_CA_INFOCERT,
                "CN=ABCDEFGHIJKLMNOPQRSTUVWXYZ, SERIALNUMBER=IT:RSSMRA80A01H501U"));
        assertEquals("RSSMRA80A01H501U", SmartCardUtils.extractFiscalCode(SmartCardUtils.DN_CA_ACTALIS, "CN=\"RSSMRA80A01H501U\""));
        // A CN holding just the code is accepted; a CN with a plain name gives null.
        assertEquals("RSSMRA80A01H501U", SmartCardUtils.extractFiscalCode(SmartCardUtils.DN_CA_POSTECERT, "CN=RSSMRA80A01H501U"));
        assertNull(SmartCardUtils.extractFiscalCode(SmartCardUtils.DN_CA_ACTALIS, "CN=Mario Rossi"));
    }

    @Test
    public void xmlIsValidatedAgainstItsSchemaAndPrinted() throws Exception {
        // The schema requires an integer id attribute on medico, so id="uno" must raise
        // SAXException.
        File xsd = tmp.newFile("medico.xsd");
        TestSupport.write(tmp.getRoot(), "medico.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"medico\"><xs:complexType><xs:attribute name=\"id\" type=\"xs:int\" use=\"required\"/>"
                + "</xs:complexType></xs:element></xs:schema>");
        XMLUtils x = new XMLUtils(xsd.getPath());
        x.validate(new StringReader("<medico id=\"1\"/>"));
        try {
            x.validate(new StringReader("<medico id=\"uno\"/>"));
            fail();
        } catch (SAXException expected) {
            // not an int
        }
        new XMLUtils("").validate(new StringReader("<qualsiasi/>"));
        // Only the ending is checked, leaving room for anything printed before the element; a null
        // source gives null.
        assertTrue(XMLUtils.sourceToString(new StreamSource(new StringReader("<a><b>c</b></a>"))).endsWith("<a><b>c</b></a>"));
        assertNull(XMLUtils.sourceToString(null));
    }

    @Test
    public void zipsWithAFilterUnzipsAndRefusesEntriesOutsideTheTarget() throws Exception {
        File src = tmp.newFolder("src");
        TestSupport.write(src, "a.txt", "A");
        TestSupport.write(src, "sub/b.txt", "B");
        TestSupport.write(src, "escluso.log", "X");
        File zip = new File(tmp.getRoot(), "out.zip");
        final List<String> done = new ArrayList<String>();
        // The filter admits a.txt and sub under src; the callback records every file and folder
        // handled, the root src and sub's b.txt included, but not escluso.log.
        ZipUtils.zip(src.getPath(), zip.getPath(), new FileUtils.SimpleFilter(src.getPath(), "a.txt", "sub"), f -> done.add(f.getName()));
        Collections.sort(done);
        assertEquals("[a.txt, b.txt, src, sub]", done.toString());

        File dest = tmp.newFolder("dest");
        ZipUtils.unzip(zip.getPath(), dest.getPath());
        assertEquals("A", TestSupport.read(dest, "a.txt"));
        assertEquals("B", TestSupport.read(dest, "sub/b.txt"));
        assertFalse(new File(dest, "escluso.log").exists());

        // An entry named ../fuori.txt would land outside dest; unzip must refuse it with an
        // IOException naming the entry and write nothing outside.
        File evil = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(evil))) {
            zos.putNextEntry(new ZipEntry("../fuori.txt"));
            zos.write('x');
        }
        try {
            ZipUtils.unzip(evil.getPath(), dest.getPath());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("../fuori.txt"));
        }
        assertFalse(new File(tmp.getRoot(), "fuori.txt").exists());
    }

    @Test
    public void filesAreCopiedMovedCountedAndDeletedThroughTheFilter() throws Exception {
        File src = tmp.newFolder("src");
        TestSupport.write(src, "Sole.DLL", "S");
        TestSupport.write(src, "sole_client/x.txt", "X");
        TestSupport.write(src, "altro.txt", "O");
        // dllTester.exe is made executable to check that copy keeps the execute bit only where the
        // source had it.
        File tester = new File(src, "dllTester.exe");
        TestSupport.write(src, "dllTester.exe", "#!/bin/sh\n");
        tester.setExecutable(true);

        // The case-insensitive filter matches Sole.DLL and sole_client despite their different
        // case.
        FileUtils filtered = new FileUtils(new FileUtils.CaseInsensitiveSimpleFilter(src.getPath(), "sole.dll", "SOLE_CLIENT", "dllTester.exe"));
        // Counts include the root: src, sole_client and four files make 6; the filter drops
        // altro.txt, leaving 5.
        assertEquals(6, new FileUtils().countResources(src.getPath()));
        assertEquals(5, filtered.countResources(src.getPath()));

        File copy = new File(tmp.getRoot(), "copia");
        final List<String> done = new ArrayList<String>();
        filtered.setCallback(f -> done.add(f.getName()));
        filtered.copy(src.getPath(), copy.getPath());
        Collections.sort(done);
        assertEquals("[Sole.DLL, dllTester.exe, sole_client, src, x.txt]", done.toString());
        assertFalse(new File(copy, "altro.txt").exists());
        assertTrue(new File(copy, "dllTester.exe").canExecute());
        assertFalse(new File(copy, "Sole.DLL").canExecute());

        File moved = new File(tmp.getRoot(), "spostata");
        // A move filtered to sole_client takes only that folder out of copy, while Sole.DLL stays
        // behind.
        new FileUtils(new FileUtils.SimpleFilter(copy.getPath(), "sole_client")).move(copy.getPath(), moved.getPath());
        assertEquals("X", TestSupport.read(moved, "sole_client/x.txt"));
        assertFalse(new File(copy, "sole_client").exists());
        assertTrue(new File(copy, "Sole.DLL").exists());

        // Filtered delete removes everything the filter admits; src itself survives and holds only
        // altro.txt.
        filtered.delete(src.getPath());
        assertEquals("[altro.txt]", Arrays.toString(src.list()));
    }
}
