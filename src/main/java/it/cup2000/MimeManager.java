/*
 * Builds and parses multipart/mixed MIME text whose parts carry base64 bodies. Encoding wraps
 * streams as File2Mime holders, reads and base64-encodes each one, and turns each into an
 * httpclient FilePart. It then writes a MIME header followed by the parts into one string.
 * Decoding has two paths: the lenient one hands the text to MimeParser and reads each MimePart.
 * The strict one finds the boundary with BOUNDARY_PATTERN, walks the parts with
 * commons-fileupload's MultipartStream and requires base64 on each. Both paths can keep only parts
 * whose file name ends with a given suffix.
 */
package it.cup2000;

import it.cup2000.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.log4j.Logger;

/**
 * Helper per la gestione del binario mime
 *
 */
public class MimeManager {

    private static final Logger logger = Logger.getLogger(MimeManager.class.getName());

    private static final String MULTIPART_FORM_CONTENT_TYPE = "multipart/mixed";

    /**
     * One CRLF ends a header field; LINE_SEPARATOR's double CRLF ends the header block before the
     * parts.
     */
    private static final char[] FIELD_SEPARATOR = { '\r', '\n' };

    private static final char[] LINE_SEPARATOR = { '\r', '\n', '\r', '\n' };

    /**
     * Stamped as the transfer encoding on outgoing parts, and the only encoding the strict decoder
     * accepts, compared ignoring case.
     */
    private static final String ENCODING = "base64";

    private static final int BUFFER_SIZE = 4096;

    /**
     * Captures the boundary value from the first line containing "boundary=", with or without
     * quotes, up to a quote, a ";" or CRLF. For example, boundary="abc"; charset=us-ascii yields abc.
     */
    private static final Pattern BOUNDARY_PATTERN = Pattern.compile("(.*)boundary=\"?([^\";\\x0D\\x0A]*[^\"; \\x0D\\x0A])\"?.*\\x0D\\x0A", Pattern.CASE_INSENSITIVE);

    /**
     * Group 2 of BOUNDARY_PATTERN is the bare boundary; group 1 is whatever precedes boundary= on
     * that line.
     */
    private static final int BOUNDARY_MATCH = 2;

    /**
     * Group 1 takes the rest of the header line after "Content-Transfer-Encoding: ", so any
     * trailing parameters or spaces stay in the captured value.
     */
    private static final Pattern ENCODING_PATTERN = Pattern.compile("Content-Transfer-Encoding: (.*)\\x0D\\x0A", Pattern.CASE_INSENSITIVE);

    /**
     * The capture runs to the end of the line because . does not match line terminators; an
     * opening quote stays in it, and callers strip only a trailing quote.
     */
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("filename=(.*)", Pattern.CASE_INSENSITIVE);

    private MimeManager() {
    }

    /**
     * Holds one part's stream, file name and content type; getEncodedStream reads and closes the
     * stream, while getDecodedStreamAsFile2Mime fills it with a decoded body.
     */
    public static class File2Mime {
        private final InputStream stream;

        private final String fileName;

        private final String contentType;

        public File2Mime(final InputStream stream, final String fileName, final String contentType) {
            super();
            this.stream = stream;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        public InputStream getStream() {
            return stream;
        }

        public String getFileName() {
            return fileName;
        }

        public String getContentType() {
            return contentType;
        }

        /**
         * The bytes passed in are the already base64-encoded body; fileName serves as both part
         * name and file name, and ISO-8859-1 as the part's charset.
         */
        public FilePart createFilePart(byte[] bytes) {
            PartSource ps = new ByteArrayPartSource(fileName, bytes);
            return new FilePart(fileName, ps, contentType, "ISO-8859-1");
        }
    }

    /**
     * Metodo che restituisce l'encoded stream in formato base64
     *
     * @param streams
     * @return
     */
    public static String getEncodedStream(final InputStream[] streams) {
        Assertion.checkNull(streams, "streams");
        Assertion.check(streams.length > 0, "streams must have at least one element");
        File2Mime[] file2MimeArray = new File2Mime[streams.length];
        int index = 0;
        for (InputStream inputStream : streams) {
            // Every stream gets the fixed file name document and content type text/plain us-ascii,
            // so the generated parts share one name.
            file2MimeArray[index++] = new File2Mime(inputStream, "document", "text/plain us-ascii");
        }
        return getEncodedStream(file2MimeArray);
    }

    public static String getEncodedStream(final File2Mime[] file2MimeArray) {
        Assertion.checkNull(file2MimeArray, "file2MimeArray");
        Assertion.check(file2MimeArray.length > 0, "file2MimeArray must have at least one element");

        try {
            StringBuffer buffer = new StringBuffer("MIME-Version: 1.0");
            // The Content-Type line is written only when Part.getBoundary() is non-null; it ends
            // with CRLF CRLF so the parts start after a blank line.
            if (Part.getBoundary() != null) {
                buffer.append(FIELD_SEPARATOR).append("Content-Type: ").append(MULTIPART_FORM_CONTENT_TYPE).append("; boundary=").append(Part.getBoundary()).append(LINE_SEPARATOR);
            }
            List<FilePart> parts = new ArrayList<FilePart>();
            for (int i = 0; i < file2MimeArray.length; i++) {
                ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();
                final byte[] bytes = new byte[BUFFER_SIZE];
                int bytesRead = -1;
                // Reads each whole stream into memory in BUFFER_SIZE chunks; the debug line
                // decodes each chunk with the platform charset.
                while ((bytesRead = file2MimeArray[i].stream.read(bytes)) != -1) {
                    logger.debug("getEncodedStream  read:\n" + new String(bytes, 0, bytesRead));
                    encodedStream.write(bytes, 0, bytesRead);
                }
                file2MimeArray[i].stream.close();
                // The whole body is encoded in one call, so memory holds the raw bytes and their
                // base64 text at the same time.
                String base64encoded = Base64.encodeBytes(encodedStream.toByteArray());
                logger.debug("getEncodedStream EncodedStream:\n" + base64encoded);
                FilePart filePart = file2MimeArray[i].createFilePart(base64encoded.getBytes());
                // Sets the part's transfer-encoding header to base64; the FilePart writes the
                // already-encoded bytes as given.
                filePart.setTransferEncoding(ENCODING);
                parts.add(filePart);
            }

            Part[] partArray = parts.toArray(new Part[parts.size()]);

            // write the MIME header, then the parts
            ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
            outputBytes.write(buffer.toString().getBytes());

            Part.sendParts(outputBytes, partArray);

            // Both getBytes above and this constructor use the platform default charset.
            return new String(outputBytes.toByteArray());

        } catch (Exception e) {
            // Any failure, checked or not, reaches the caller as an unchecked RuntimeException
            // wrapping it.
            throw new RuntimeException(e);
        } finally {
            // A failed read leaves its stream and the later ones open: all are closed here.
            for (File2Mime file2Mime : file2MimeArray) {
                org.apache.commons.io.IOUtils.closeQuietly(file2Mime.stream);
            }
        }
    }

    /**
     * Get document streams as stream of byte.
     *
     * @param input
     * @return Array of document stream
     */
    public static InputStream[] getDecodedStream(final String input) {
        return getDecodedStream(input, false);
    }

    /**
     * Get document streams as stream of byte
     *
     * @param input
     * @param strict
     * @return Array of document stream
     */
    public static InputStream[] getDecodedStream(final String input, boolean strict) {
        return getDecodedStream(input, null, strict);
    }

    /**
     * Get document streams as stream of byte filtering the list.
     *
     * @param input
     * @param fileNameExtension
     * @param strict
     * @return Array of document stream
     */
    public static InputStream[] getDecodedStream(final String input, final String fileNameExtension, boolean strict) {
        // Strict mode returns whatever getStrictDecodedStream returns, including null when no
        // boundary is found; the lenient path returns an array, possibly empty.
        if (strict) {
            return getStrictDecodedStream(input, fileNameExtension);
        } else {
            List<MimePart> parts = decode(input);

            List<InputStream> resultList = new ArrayList<InputStream>();
            for (MimePart part : parts) {
                // With a non-blank extension, parts with no file name, or whose name does not end
                // with it ignoring case, are dropped; e.g. extension xml keeps report.XML.
                if (StringUtils.hasText(fileNameExtension) && (part.getFileName() == null || !part.getFileName().toLowerCase().endsWith(fileNameExtension.toLowerCase()))) {
                    continue;
                }
                resultList.add(part.getBodyAsStream());
            }
            return resultList.toArray(new InputStream[resultList.size()]);
        }
    }

    /**
     * Get document as string without filtering the list.
     *
     * @param input
     * @return Array of document
     */
    public static String[] getDecodedString(final String input) {
        return getDecodedString(input, false);
    }

    /**
     * Get document as string without filtering the list.
     *
     * @param input
     * @param strict
     * @return Array of document
     */
    public static String[] getDecodedString(final String input, boolean strict) {
        return getDecodedString(input, null, strict);
    }

    /**
     * Get document as string filtering the list.
     *
     * @param input
     * @param fileNameExtension
     * @param strict
     * @return Array of document
     */
    public static String[] getDecodedString(final String input, final String fileNameExtension, boolean strict) {
        List<String> resultList = new ArrayList<String>();
        if (!strict) {
            List<MimePart> parts = decode(input);
            for (MimePart part : parts) {
                if (StringUtils.hasText(fileNameExtension)) {
                    String fileName = part.getFileName();
                    if (fileName == null) {
                        continue;
                    }
                    // This comparison strips one trailing quote and is case-sensitive: with
                    // extension xml, a.xml" is kept but A.XML is dropped.
                    if (fileName.endsWith("\"")) {
                        fileName = fileName.substring(0, fileName.length() - 1);
                    }
                    if (fileName.endsWith(fileNameExtension)) {
                        resultList.add(part.getBodyAsString());
                    }
                } else {
                    resultList.add(part.getBodyAsString());
                }
            }
        } else {
            // Strict bodies are drained and turned into strings, with a charset guessed for each
            // part; a null from the strict decoder gives an empty array.
            InputStream[] inputStreams = getStrictDecodedStream(input, fileNameExtension);
            if (inputStreams != null && inputStreams.length > 0) {
                    for(InputStream inputStream : inputStreams) {
                        byte[] buffer = new byte[2048];
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int bytesRead = 0;
                        try {
                            while ((bytesRead = inputStream.read(buffer)) > 0) {
                                baos.write(buffer, 0, bytesRead);
                            }
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        byte[] bytes = baos.toByteArray();
                        // No default charset is passed, so the toolkit's one-argument constructor
                        // is used.
                        Charset charset = EncodingUtilities.guessEncoding(bytes);
                        try {
                            resultList.add(new String(bytes, charset.name()));
                        } catch (UnsupportedEncodingException e) {
                            logger.warn("UnsupportedEncodingException while creating string with charset " + charset.displayName() + ". Forcing default charset!", e);
                            // Falls back to the platform default charset when this JVM does not
                            // support the guessed charset name.
                            resultList.add(new String(bytes));// default charset too
                        }
                    }
            }
        }
        return resultList.toArray(new String[resultList.size()]);
    }

    /**
     * Start decoding
     *
     * @param input
     * @return Array of document
     */
    private static List<MimePart> decode(final String input) {
        Assertion.checkEmpty(input, "input");
        logger.debug("Encoded element is:" + input);

        MimeParser mp = new MimeParser();
        // Sets base64 as the parser's default content transfer encoding before it parses the
        // input.
        mp.setDefaultContentTransferEndcoding(ENCODING);
        try {
            return mp.parseMime(new StringReader(input));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies no suffix filter: the array has one holder per parsed part, in order, with the file
     * name and content type the MimePart reports.
     */
    public static File2Mime[] getDecodedStreamAsFile2Mime(String mime) {
        List<MimePart> parts = decode(mime);
        File2Mime[] res = new File2Mime[parts.size()];
        int index = 0;
        for (MimePart part : parts) {
            String fileName = part.getFileName();
            String contentType = part.getContentType();

            res[index++] = new File2Mime(part.getBodyAsStream(), fileName, contentType);
        }
        return res;
    }

    /**
     * Returns null, not an empty array, when BOUNDARY_PATTERN finds no boundary in the input.
     */
    private static InputStream[] getStrictDecodedStream(final String input, final String fileNameExtension) {
        Assertion.checkEmpty(input, "input");
        logger.debug("encoded element is:" + input);
        final Matcher matcher = BOUNDARY_PATTERN.matcher(input);

        if (!matcher.find()) {
            logger.debug("No match found for " + BOUNDARY_PATTERN.pattern());
            return null;
        }

        // Example: the line Content-Type: multipart/mixed; boundary="abc" followed by CRLF yields
        // abc, which is then passed to MultipartStream as the boundary.
        final String boundary = matcher.group(BOUNDARY_MATCH);

        logger.debug("Boundary=" + boundary);

        try {
            // The input becomes bytes in the platform default charset before MultipartStream scans
            // it.
            final ByteArrayInputStream bais = new ByteArrayInputStream(input.getBytes());
            final MultipartStream mps = new MultipartStream(bais, boundary.getBytes());

            List<InputStream> al = new ArrayList<InputStream>();
            // skipPreamble returns false when no boundary is found, which gives an empty array.
            boolean nextPart = mps.skipPreamble();
            int i = 0;
            while (nextPart) {
                logger.debug("part found");
                final String headers = mps.readHeaders();
                final Matcher encodingMatcher = ENCODING_PATTERN.matcher(headers);
                String encoding = null;

                // Each part must declare Content-Transfer-Encoding base64, in any case; otherwise
                // the method throws, and the catch below wraps that exception once more.
                if (encodingMatcher.find()) {
                    encoding = encodingMatcher.group(1);
                } else {
                    throw new RuntimeException("Content-Transfer-Encoding not found in mime header");
                }
                if (Assertion.isEmpty(encoding) || !encoding.equalsIgnoreCase(ENCODING)) {
                    throw new RuntimeException("Encoding: " + encoding + " unknown");
                }

                boolean skipPart = false;
                final Matcher fileNameMatcher = FILE_NAME_PATTERN.matcher(headers);
                // A part with no filename header is kept even when an extension is given; one
                // whose name is blank after stripping is skipped. Example: filename="a.xml"
                // captures "a.xml" with both quotes, and stripping leaves "a.xml, which still ends
                // with .xml.
                if (fileNameMatcher.find()) {
                    String headerFileName = fileNameMatcher.group(1);
                    if (headerFileName.endsWith("\"") && headerFileName.length() > 1) {
                        headerFileName = headerFileName.substring(0, headerFileName.length() - 1);
                    }
                    if (!StringUtils.hasText(headerFileName)) {
                        skipPart = true;
                    } else if (StringUtils.hasText(fileNameExtension) && !headerFileName.toLowerCase().endsWith(fileNameExtension.toLowerCase())) {
                        skipPart = true;
                    }
                }
                logger.debug("Reading part" + i);
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The body is read even for skipped parts, so the stream moves on to the next
                // boundary.
                mps.readBodyData(baos);
                if (!skipPart) {
                    final ByteArrayInputStream streamPart = new ByteArrayInputStream(baos.toByteArray());
                    // MimeUtility.decode wraps the raw body in a base64-decoding stream, so
                    // decoding happens as the caller reads it.
                    final InputStream decodeStream = MimeUtility.decode(streamPart, ENCODING);
                    al.add(decodeStream);
                }
                // readBoundary returns false after the closing boundary, which ends the loop.
                nextPart = mps.readBoundary();
            }
            return al.toArray(new InputStream[al.size()]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
