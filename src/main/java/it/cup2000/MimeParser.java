/*
 * Splits a MIME message, read from a Reader, into MimePart objects using a line-driven state
 * machine. parseMime reads lines that keep their line endings and hands each one to parseLine,
 * which dispatches on currentStatus. The main header yields the boundary, content type and
 * transfer encoding. Each part header fills the current MimePart, and body lines are appended
 * until a boundary line stores that part and starts the next. A non-multipart message becomes a
 * single part that is collected until end of input.
 */
package it.cup2000;

import it.cup2000.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MimeParser {
	private final static Logger logger = Logger.getLogger(MimeParser.class.getName());
	
	private final static String BOUNDARY_MARKER = "boundary=";
	private final static String CONTENT_TYPE_MARKER = "Content-Type:";
	private final static String CONTENT_DISPOSITION_MARKER = "Content-Disposition:";
	private final static String CONTENT_FILE_NAME_MARKER = "filename=";
	private final static String CONTENT_TRANSFER_ENCODING_MARKER = "Content-Transfer-Encoding:";
	
	/**
	 * States advance MAIN_HEADER, then PART_HEADER, then PART_BODY, return to PART_HEADER at each
	 * boundary, and reach END at the closing delimiter.
	 */
	private enum Status {MAIN_HEADER, PART_HEADER, PART_BODY, END};
	private Status currentStatus = Status.MAIN_HEADER;
	
	private String boundary = null;
	private String contentTransferEndcoding = null;
	private String contentType = null;
	private MimePart currentPart = null;
	/**
	 * Both settings are copied into every MimePart when it is created, so they must be set before
	 * parseMime is called.
	 */
	private String forcedContentTransferEndcoding = null;
	private String defaultContentTransferEndcoding = null;
	
	private List<MimePart> parts = new ArrayList<MimePart>();
	
	/**
	 * Parse state lives in fields, so one instance can parse only one message at a time; the
	 * forced and default encodings are settings and are not reset.
	 */
	public List<MimePart> parseMime(Reader inputReader) throws Exception {
		
		// clean parsing information
		boundary = null;
		contentTransferEndcoding = null;
		contentType = null;
		currentPart = null;
		currentStatus = Status.MAIN_HEADER;
		parts = new ArrayList<MimePart>();
		
		BufferedReader internalReader = new BufferedReader(inputReader);
		String line = null;

		while ((line = readLineWithEndOfLineChars(internalReader)) != null) {
			parseLine(line);
		}
		
		// The part open at end of input is still pending: the body of a non-multipart message, or
		// the last part after the closing delimiter. It is kept only if some body line was added
		// to it.
		if (currentPart != null && currentPart.hasContent()) {
			parts.add(currentPart);
		}
		
		logger.info("message has " + parts.size());
		return parts;
	}

	
	/**
	 * Returns characters up to and including '\n', so "\r\n" stays in the text. A last line with
	 * no newline is returned as is, and null is returned only when end of input is hit before any
	 * character.
	 */
	private String readLineWithEndOfLineChars(Reader reader) throws IOException {
		StringBuffer buffer = new StringBuffer();
		boolean lineRead = false;
		boolean charsRead = false;
		
		int charAsInt;

		while (!lineRead && (charAsInt = reader.read()) != -1) {
			charsRead = true;

			char charRead = (char)charAsInt;
			buffer.append(charRead);
			if (charRead == '\n') {
				lineRead = true;
			}
		}
		
		if (charsRead) {
			return buffer.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * Header lines lose their line endings so that a blank line becomes empty, while body lines
	 * stay raw; in END state every line is ignored.
	 */
	private void parseLine(String line) {
		if (currentStatus == Status.MAIN_HEADER) {
			line = line.replace("\r\n", "");
			line = line.replace("\n", "");			
			parseHeader(line);
		} else if (currentStatus == Status.PART_HEADER) {
			line = line.replace("\r\n", "");
			line = line.replace("\n", "");
			parsePartHeader(line);
		} else if (currentStatus == Status.PART_BODY) {
			parsePartBody(line);
		}
	}

	private void parseHeader(String line) {
		logger.debug("parsing main header line=" + line);
				
		if (line != null && line.length() > 0) {
			if (boundary == null) {
				if (line.contains(BOUNDARY_MARKER)) {
					// For the header line boundary="XYZ", extractValue unquotes the value to XYZ,
					// giving a delimiter of "--XYZ".
					boundary = "--" + extractValue(line, BOUNDARY_MARKER, ";", false).trim();
					logger.debug("boundary found " + boundary);
				}
			} else { // boundary already found: look for the first part
				// Trimming lets "--XYZ\r\n" match once the line endings are stripped; the first
				// delimiter ends the main header and opens the first part.
				if (line.trim().equals(boundary)) {
					currentStatus = Status.PART_HEADER;
				
					if (currentPart != null) {
						// A second part must never start from the main header, so an existing part
						// is treated as a broken state.
						throw new RuntimeException("currentPart is not null");
					}
				
					currentPart = new MimePart(
							this.forcedContentTransferEndcoding,
							this.defaultContentTransferEndcoding);
					
					logger.info("End of main header found boundary=" + boundary + " content-type=" + contentType + " content-transfer-encoding=" + contentTransferEndcoding);
				}
			}
			
			
			if (contentType == null) {
				if (line.contains(CONTENT_TYPE_MARKER)) {
					// Spaces are allowed and the value is cut at ';', so "multipart/mixed;
					// boundary=XYZ" yields "multipart/mixed".
					contentType = extractValue(line, CONTENT_TYPE_MARKER, ";", true);
					
					// Without multipart, the whole message is one part: the following header lines
					// go to parsePartHeader, and the first blank line starts its body.
					if (!contentType.toLowerCase().contains("multipart")) {
						currentPart = new MimePart(
								this.forcedContentTransferEndcoding,
								this.defaultContentTransferEndcoding);
						currentPart.setContentType(contentType);
						currentPart.setContentTransferEndcoding(contentTransferEndcoding);
						
						currentStatus = Status.PART_HEADER;
					}
				}				
			}
			
			
			if (contentTransferEndcoding == null) {
				if (line.contains(CONTENT_TRANSFER_ENCODING_MARKER)) {
					// Spaces are not allowed and there is no terminator, so
					// "Content-Transfer-Encoding: base64" yields "base64".
					contentTransferEndcoding = extractValue(line, CONTENT_TRANSFER_ENCODING_MARKER, false);
					logger.debug("contentTransferEndcoding found " + contentTransferEndcoding);
				}
			}
		}
	}
	
	
	private void parsePartHeader(String line) {
		logger.debug("parsing body header line=" + line);
		
		// An empty line ends the part header, because its line ending was already stripped.
		if ((line == null) || (line.length() == 0)) {
			currentStatus = Status.PART_BODY;
			logger.info("end of part header contentTransferEndcoding=" + currentPart.getContentTransferEndcoding() + " contentType=" + currentPart.getContentType());
		} else {
			// Only the first Content-Type line counts; later ones are ignored.
			if ((currentPart.getContentType() == null) && (line.contains(CONTENT_TYPE_MARKER))) {
				currentPart.setContentType(extractValue(line, CONTENT_TYPE_MARKER, ";", true));
			}
			
			if ((currentPart.getContentTransferEndcoding() == null) && (line.contains(CONTENT_TRANSFER_ENCODING_MARKER))) {
				currentPart.setContentTransferEndcoding(extractValue(line, CONTENT_TRANSFER_ENCODING_MARKER, false));
				logger.debug("part header contentTransferEndcoding found " + currentPart.getContentTransferEndcoding());
			}
			
			// extracting filename
			if ((currentPart.getFileName() == null) && (line.contains(CONTENT_DISPOSITION_MARKER)) && (line.contains(CONTENT_FILE_NAME_MARKER))) {
				logger.debug("found " + CONTENT_FILE_NAME_MARKER + " marker");
				
				// Spaces are kept and nothing is cut, so filename="a b.pdf" yields a b.pdf.
				String fileName = extractValue(line, CONTENT_FILE_NAME_MARKER, "", true);
				logger.debug(CONTENT_FILE_NAME_MARKER + fileName);
				currentPart.setFileName(fileName);
			} else if ((currentPart.getFileName() == null) && (line.contains(CONTENT_FILE_NAME_MARKER))) {
				logger.debug("found " + CONTENT_FILE_NAME_MARKER + " marker");
				
				String fileName = extractValue(line, CONTENT_FILE_NAME_MARKER, "", true);
				logger.debug(CONTENT_FILE_NAME_MARKER  + fileName);
				currentPart.setFileName(fileName);				
			}
		}
	}
	
	private void parsePartBody(String line) {
		// Trimming is needed because body lines still carry their line endings.
		if (line.trim().equals(boundary)) {
			logger.debug("end of body part");
			currentStatus = Status.PART_HEADER;				
			// The finished part is stored even when its body is empty, and its replacement takes
			// the parser's encoding settings.
			parts.add(currentPart);
			currentPart = new MimePart(
					this.forcedContentTransferEndcoding,
					this.defaultContentTransferEndcoding);
		} else if (line.trim().equals(boundary + "--")) {
			// A closing "--XYZ--" line stops collection, and parseLine then ignores all later
			// lines.
			currentStatus = Status.END;
		} else {
			// The line is appended with its line ending, so the line break before a delimiter ends
			// up in the previous part's body.
			this.currentPart.addContent(line);
		}		
	}
	
	/**
	 * Passes a null terminator, so the value is cut only at the first space when spaces are not
	 * allowed.
	 */
	private String extractValue(String line, String marker, boolean allowSpacesInValues) {
		return extractValue(line, marker, null, allowSpacesInValues);
	}
	
	/**
	 * Takes the trimmed text after the first match of marker, or returns null if the marker is
	 * absent. Without allowSpacesInValues the text is cut at the first space. Then it is cut at the
	 * terminator, "text/plain; charset=UTF-8" with ";" gives "text/plain", and a fully quoted value
	 * is unquoted: "\"abc\";" with ";" gives "abc".
	 */
	private String extractValue(String line, String marker, String terminator, boolean allowSpacesInValues) {
		int index = line.indexOf(marker);
		
		if (index >= 0) {
			String value = line.substring(index + marker.length()).trim();
			
			String intermediateValue = "";
			
			// The value is already trimmed, so a space at index 0 cannot occur here.
			if (value.indexOf(' ') > 0 && !allowSpacesInValues) {
				intermediateValue = value.substring(0, value.indexOf(' '));
			} else {
				intermediateValue = value;
			}
			
			
			if (StringUtils.hasText(terminator) && intermediateValue.indexOf(terminator) >= 0) {
				intermediateValue = intermediateValue.substring(0, intermediateValue.indexOf(terminator));
			}
			
			if (intermediateValue.startsWith("\"") && intermediateValue.endsWith("\"")) {
				return intermediateValue.substring(1, intermediateValue.length() - 1);
			} else {
				return intermediateValue;
			}
			
		} else {
			logger.debug("no value " + marker + " found in " + line);
			return null;
		}
	}


	public String getForcedContentTransferEndcoding() {
		return forcedContentTransferEndcoding;
	}

	/**
	 * Sets a force content transfer encoding: every part will have this content transfer encoding
	 * @param forcedContentTransferEndcoding
	 */
	public void setForcedContentTransferEndcoding(String forcedContentTransferEndcoding) {
		this.forcedContentTransferEndcoding = forcedContentTransferEndcoding;
	}


	public String getDefaultContentTransferEndcoding() {
		return defaultContentTransferEndcoding;
	}


	/**
	 * When none content transfer encoding is found, takes this value (forcedContentTransferEndcoding overwrites it)
	 * @param defaultContentTransferEndcoding
	 */
	public void setDefaultContentTransferEndcoding(String defaultContentTransferEndcoding) {
		this.defaultContentTransferEndcoding = defaultContentTransferEndcoding;
	}	

}
