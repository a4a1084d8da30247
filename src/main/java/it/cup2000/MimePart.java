/*
 * Holds one MIME part: its header values and the body text as read. addContent builds the raw
 * body. getContentTransferEndcoding chooses the effective encoding, with the forced value first,
 * then the parsed one, then the default. The body getters decode the body according to that
 * encoding.
 */
package it.cup2000;

import it.cup2000.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class MimePart {

	private final static Logger logger = Logger.getLogger(MimePart.class.getName());
	
	private String contentType = null;
	private String fileName = null;
	
	private String contentTransferEndcoding = null;
	private String forcedContentTransferEndcoding = null;
	private String defaultContentTransferEndcoding = null;
	
	private StringBuffer body = new StringBuffer();
	/**
	 * Becomes true on any addContent call, even one with an empty string.
	 */
	private boolean hasContent = false;
	
	public MimePart(String forcedContentTransferEndcoding, String defaultContentTransferEndcoding) {
		this.forcedContentTransferEndcoding = forcedContentTransferEndcoding;
		this.defaultContentTransferEndcoding = defaultContentTransferEndcoding;
	}	
	
	public void addContent(String content) {
		hasContent = true;
		this.body.append(content);		
	}
	
	
	public String getRawBody() {
		return body.toString();
	}
	
	/**
	 * For base64, the decoded bytes are turned into text with the charset that
	 * EncodingUtilities.guessEncoding picks, falling back to the platform default charset. Any
	 * other encoding, or none, returns the stored text unchanged.
	 */
	public String getBodyAsString() {					
		String contentEnconding = getContentTransferEndcoding();
		
		if (contentEnconding != null && contentEnconding.toLowerCase().equals("base64")) { 
			byte[] buffer = Base64.decode(body.toString());
			Charset charset = EncodingUtilities.guessEncoding(buffer);
			try {
				return new String(buffer, charset.name());
			} catch (UnsupportedEncodingException e) {
				logger.warn("UnsupportedEncodingException while creating string with charset " + charset.displayName() + ". Forcing default charset!", e);
				return new String(buffer);
			}
		} else {
			return body.toString();
		}
	}
	
	/**
	 * Returns null when the encoding is null or is neither base64 nor 8bit, for example "7bit".
	 * The 8bit text is encoded with the platform default charset.
	 */
	public InputStream getBodyAsStream() {
		String contentEnconding = getContentTransferEndcoding();
		
		if (contentEnconding == null) {
			return null;
		} else if (contentEnconding.toLowerCase().equals("base64")) {
			return new ByteArrayInputStream(Base64.decode(body.toString())); 
		} else if (contentEnconding.toLowerCase().equals("8bit")) {
			return new ByteArrayInputStream(body.toString().getBytes());
		} else {
			return null;
		}
	}
	
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	/**
	 * With forced null, parsed "base64" and default "8bit", this returns "base64"; if the parsed
	 * value is empty instead, it returns "8bit".
	 */
	public String getContentTransferEndcoding() {
		if (StringUtils.hasText(forcedContentTransferEndcoding)) {
			return forcedContentTransferEndcoding;
		} else  if (!StringUtils.hasText(contentTransferEndcoding)) {
			return defaultContentTransferEndcoding;
		} else {
			return contentTransferEndcoding;
		}
	}
	public void setContentTransferEndcoding(String contentTransferEndcoding) {
		this.contentTransferEndcoding = contentTransferEndcoding;
	}

	public String getForcedContentTransferEndcoding() {
		return forcedContentTransferEndcoding;
	}

	public void setForcedContentTransferEndcoding(String forcedContentTransferEndcoding) {
		this.forcedContentTransferEndcoding = forcedContentTransferEndcoding;
	}

	public String getDefaultContentTransferEndcoding() {
		return defaultContentTransferEndcoding;
	}

	public void setDefaultContentTransferEndcoding(String defaultContentTransferEndcoding) {
		this.defaultContentTransferEndcoding = defaultContentTransferEndcoding;
	}
	
	public boolean hasContent() {
		return hasContent;
	}
    
    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }	
}
