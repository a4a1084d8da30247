/*
 * JUnit tests for the shared library: MIME multipart encoding and decoding, hashes and unique ids,
 * byte-order marks and charset guessing, per-thread execution contexts and exception error lists,
 * the in-memory log appender with its gzip and Base64 variant, and the iBatis boolean handler with
 * ORA- error extraction. Each test builds its inputs in memory through the stream and string
 * helpers and checks exact values. The memory-log helper adds appenders to named log4j loggers and
 * never removes them.
 */
package it.cup2000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.cup2000.ibatis.BooleanTypeHandlerCallback;
import it.cup2000.ibatis.OraclePackageUtil;
import it.cup2000.log.EventDestination;
import it.cup2000.log.EventDestinationFactory;
import it.cup2000.log.GZIPBase64EventDestinationFactory;
import it.cup2000.log.MemoryAppender;
import it.cup2000.log.SafeLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Test;

import com.ibatis.common.jdbc.exception.NestedSQLException;
import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;

public class LibraryTest {

    /**
     * UTF-8 keeps the è in the fixtures intact, and string reads back with the same charset.
     */
    private static InputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String string(InputStream in) throws Exception {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    @Test
    public void mimeEncodesStreamsAndDecodesThemBack() throws Exception {
        String mime = MimeManager.getEncodedStream(new MimeManager.File2Mime[] {
                new MimeManager.File2Mime(stream("prima parte\nè UTF-8"), "a.txt", "text/plain"),
                new MimeManager.File2Mime(stream("<b>seconda</b>"), "b.xml", "text/xml") });
        assertTrue(mime.startsWith("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary="));

        // Both decoding modes must give the same parts for a well-formed message.
        for (boolean strict : new boolean[] { false, true }) {
            InputStream[] all = MimeManager.getDecodedStream(mime, strict);
            assertEquals(2, all.length);
            assertEquals("prima parte\nè UTF-8", string(all[0]));
            assertEquals("<b>seconda</b>", string(all[1]));
            // The test expects ".XML" to select b.xml, so the name filter ignores case.
            InputStream[] xml = MimeManager.getDecodedStream(mime, ".XML", strict);
            assertEquals(1, xml.length);
            assertEquals("<b>seconda</b>", string(xml[0]));
            assertArrayEquals(new String[] { "prima parte\nè UTF-8", "<b>seconda</b>" }, MimeManager.getDecodedString(mime, strict));
        }
        MimeManager.File2Mime[] parts = MimeManager.getDecodedStreamAsFile2Mime(mime);
        assertEquals("b.xml", parts[1].getFileName());
        assertEquals("text/xml", parts[1].getContentType());
        // Streams encoded without names or content types still decode to one part each.
        assertEquals(1, MimeManager.getDecodedString(MimeManager.getEncodedStream(new InputStream[] { stream("uno") }), false).length);
        // A header with no body: strict decoding must return null, not an empty array.
        assertNull(MimeManager.getDecodedStream("MIME-Version: 1.0\r\n", true));
        // Hand-built message whose boundary is quoted and followed by a charset parameter; both
        // modes must still find the single base64 part and decode it to tre.
        String quoted = "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"abc\"; charset=us-ascii\r\n\r\n--abc\r\n"
                + "Content-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\n\r\ndHJl\r\n--abc--\r\n";
        assertArrayEquals(new String[] { "tre" }, MimeManager.getDecodedString(quoted, false));
        assertArrayEquals(new String[] { "tre" }, MimeManager.getDecodedString(quoted, true));
    }

    @Test
    public void hashesIdsAndStackTraces() throws Exception {
        // Upper-case hex digest; the string, byte and stream overloads must agree, so the two
        // streams are hashed as one input, a then bc.
        String sha1 = "A9993E364706816ABA3E25717850C26C9CD0D89D";
        assertEquals(sha1, Utilities.getSHA1Hash("abc"));
        assertEquals(sha1, Utilities.getSHA1Hash("abc".getBytes("UTF-8")));
        assertEquals(sha1, Utilities.getSHA1Hash(new InputStream[] { stream("a"), stream("bc") }));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Utilities.getMD5Hash("abc"));
        // An unknown algorithm name gives null rather than an exception.
        assertNull(Utilities.getHash("abc", "NOPE"));
        String id = Utilities.generateUniqueId("ID", 9);
        // Prefix ID with maxLen 9 gives 2 prefix characters plus 7 upper-case hex digits, filling
        // maxLen exactly.
        assertTrue(id, id.matches("ID[0-9A-F]{7}"));
        // A larger maxLen is not filled: with 50 the id stops at 34 characters.
        assertEquals(34, Utilities.generateUniqueId("ID", 50).length());
        try {
            // A 5-character prefix with maxLen 10 is rejected; the message is compared exactly, so
            // rewording it breaks this test.
            Utilities.generateUniqueId("LUNGO", 10);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("prefix is too long for this maxLen, min maxLegth is 6", e.getMessage());
        }
        // A null throwable renders as the text null; otherwise the message line comes first, then
        // the stack trace.
        assertEquals("null", Utilities.getStackTrace(null));
        assertTrue(Utilities.getStackTrace(new IllegalStateException("guasto")).startsWith("guasto\njava.lang.IllegalStateException: guasto"));
    }

    @Test
    public void readersSkipTheByteOrderMarkAndCharsetsAreGuessed() throws Exception {
        // A leading U+FEFF is dropped; any other first character, such as è, is kept.
        assertEquals("ciao", IOUtils.toString(EncodingUtilities.buildReaderForUtf8ByteOrderMark(new StringReader("\uFEFFciao"))));
        assertEquals("\u00e8ciao", IOUtils.toString(EncodingUtilities.buildReaderForUtf8ByteOrderMark(new StringReader("\u00e8ciao"))));

        assertEquals(StandardCharsets.UTF_8, EncodingUtilities.guessEncoding("caffè".getBytes(StandardCharsets.UTF_8)));
        // The Latin-1 bytes of the word are not valid UTF-8, so the fallback passed in is expected
        // back.
        assertEquals(StandardCharsets.ISO_8859_1,
                EncodingUtilities.guessEncoding("caffè".getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1));
        // Leading FF FE and FE FF select UTF-16 little- and big-endian.
        assertEquals(StandardCharsets.UTF_16LE, EncodingUtilities.guessEncoding(new byte[] { (byte) 0xFF, (byte) 0xFE, 'a', 0 }));
        assertEquals(StandardCharsets.UTF_16BE, EncodingUtilities.guessEncoding(new byte[] { (byte) 0xFE, (byte) 0xFF, 0, 'a' }));
        // All-ASCII input with a fallback given: the fallback is expected rather than US-ASCII.
        assertEquals(StandardCharsets.ISO_8859_1, EncodingUtilities.guessEncoding(stream("7 bit"), StandardCharsets.ISO_8859_1));
        assertEquals(StandardCharsets.UTF_8, EncodingUtilities.guessEncoding(new ByteArrayInputStream(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a' })));
        try {
            // The cast picks the byte[] overload; null must raise IllegalArgumentException with
            // this exact message.
            EncodingUtilities.guessEncoding((byte[]) null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("buffer can't be null", e.getMessage());
        }
    }

    @Test
    public void contextsArePerThreadAndExceptionsKeepTheirErrors() throws Exception {
        // Passing true starts a fresh context for this thread; addValue returns the value it
        // replaces, null the first time.
        ExecutionContext ctx = new ExecutionContext(true);
        assertNull(ctx.addValue("k", "a"));
        assertEquals("a", ctx.addValue("k", "b"));
        // A context made later on the same thread sees the key, with values joined by |#| newest
        // first: b then a.
        assertEquals("b|#|a", new ExecutionContext().getValue("k"));
        final boolean[] seen = new boolean[1];
        // A context on another thread must not see the key, so contexts are per thread.
        Thread other = new Thread(() -> seen[0] = new ExecutionContext().hasKey("k"));
        other.start();
        other.join();
        assertFalse(seen[0]);
        // Another context created with true empties the state ctx reads as well, leaving no keys.
        new ExecutionContext(true);
        assertEquals(0, ctx.getKeys().length);

        // A null code is stored as "" and an empty description as null, as the arrays below show.
        BaseException be = new BaseException("msg", new String[] { null, "" });
        be.addError(null, "descrizione");
        assertArrayEquals(new String[] { "", null }, be.getErrorsList().get(0));
        assertArrayEquals(new String[] { "", "descrizione" }, be.getErrorsList().get(1));
        // Error codes compare without regard to case: err.1 matches ERR.1.
        assertTrue(new BaseException(new String[] { "err.1", "x" }).firstErrorCodeIs("ERR.1"));

        // With only code and message, the user message falls back to the technical one and
        // persisting is the default.
        ApplicationException ae = new ApplicationException("APP.1", "tecnico");
        assertEquals("tecnico", ae.getUserMessage());
        assertTrue(ae.mustPersist());
        // The copy keeps the wrapped exception's user message and cause but takes its persist flag
        // from the boolean.
        ApplicationException copy = new ApplicationException(new ApplicationException("APP.2", "m", "utente", new RuntimeException()), false);
        assertEquals("utente", copy.getUserMessage());
        assertFalse(copy.mustPersist());
        assertTrue(copy.getCause() instanceof RuntimeException);
    }

    /**
     * Additivity is off so events reach only this appender; the return is the plain factory's
     * destination whichever factory name is passed.
     */
    private static EventDestination memoryLog(String factory, String name) {
        MemoryAppender appender = new MemoryAppender();
        appender.setLayout(new PatternLayout("%p %m%n"));
        appender.setEventDestinationFactory(factory);
        Logger logger = Logger.getLogger(name);
        logger.setAdditivity(false);
        logger.addAppender(appender);
        return EventDestinationFactory.getEventDestination();
    }

    @Test
    public void theMemoryLogIsPerThreadAndItsTraceIsGzipBase64() throws Exception {
        EventDestination plain = memoryLog("it.cup2000.log.EventDestinationFactory", "memoria");
        plain.clearLog();
        SafeLogger.warn(Logger.getLogger("memoria"), "uno");
        // An event logged on another thread must stay out of this thread's log.
        Thread other = new Thread(() -> Logger.getLogger("memoria").error("altro thread"));
        other.start();
        other.join();
        Logger.getLogger("memoria").error("due", new IllegalStateException("guasto"));
        String log = plain.getLog();
        // Layout %p %m%n gives lines such as WARN uno, and the exception's stack trace follows its
        // message line.
        assertTrue(log, log.startsWith("WARN uno\nERROR due\njava.lang.IllegalStateException: guasto\n"));
        assertFalse(log.contains("altro thread"));
        plain.clearLog();
        assertEquals("", plain.getLog());

        // The plain destination returned here is ignored; the gzip factory's own destination is
        // read instead, and it gives "" while empty.
        memoryLog("it.cup2000.log.GZIPBase64EventDestinationFactory", "traccia");
        EventDestination gzip = GZIPBase64EventDestinationFactory.getEventDestination();
        gzip.clearLog();
        assertEquals("", gzip.getLog());
        Logger.getLogger("traccia").info("riga uno");
        Logger.getLogger("traccia").info("riga due");
        // The trace is undone in reverse order: Base64 decode, then gunzip read as UTF-8.
        byte[] zipped = Base64.decode(gzip.getLog());
        assertEquals("INFO riga uno\nINFO riga due\n", IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(zipped)), StandardCharsets.UTF_8));
    }

    @Test
    public void booleansAreOneAndZeroAndPackageErrorsAreExtracted() throws Exception {
        // The proxy records the first argument of every setter call, so true and false must arrive
        // as 1 and 0.
        BooleanTypeHandlerCallback cb = new BooleanTypeHandlerCallback();
        final List<Object> set = new ArrayList<Object>();
        ParameterSetter setter = (ParameterSetter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ParameterSetter.class },
                (p, m, a) -> set.add(a[0]));
        cb.setParameter(setter, Boolean.TRUE);
        cb.setParameter(setter, Boolean.FALSE);
        assertEquals("[1, 0]", set.toString());
        // Reading 0 and 1 gives false and true; 2 must raise SQLException, and assertTrue(db < 2)
        // fails if 2 is accepted.
        for (final int db : new int[] { 0, 1, 2 }) {
            ResultGetter getter = (ResultGetter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResultGetter.class },
                    (p, m, a) -> db);
            try {
                assertEquals(db == 1, cb.getResult(getter));
                assertTrue(db < 2);
            } catch (SQLException e) {
                assertEquals("unexpected value 2 found for boolean col", e.getMessage());
            }
        }
        assertEquals(Boolean.TRUE, cb.valueOf("1"));

        // User error 20001 followed by an ORA-06512 line, wrapped in NestedSQLException inside a
        // RuntimeException, so extraction must walk the cause chain.
        SQLException ora = new SQLException("ORA-20001: Medico non trovato\nORA-06512: at line 1", "72000", 20001);
        RuntimeException wrapped = new RuntimeException(new NestedSQLException("call", ora));
        // Inside the range 20000 to 20999, the code and the first line's text after the code
        // prefix are returned.
        assertEquals("CODE=20001, MESSAGE= Medico non trovato", OraclePackageUtil.extractPackageException(wrapped, 20000, 20999).toString());
        try {
            // With 4068 as the only accepted code, 20001 is unexpected and a RuntimeException
            // quoting the original message is thrown.
            OraclePackageUtil.extractPackageException(wrapped, 4068);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Errore anomalo dal package: ORA-20001"));
        }
        // A chain without SQL errors gives false; an ORA-04068 cause gives true.
        assertFalse(OraclePackageUtil.isExistingStateOfPackagesDiscarded(new RuntimeException()));
        assertTrue(OraclePackageUtil.isExistingStateOfPackagesDiscarded(new RuntimeException(new NestedSQLException("c",
                new SQLException("ORA-04068: existing state of packages has been discarded\n", "72000", 4068)))));
    }
}
