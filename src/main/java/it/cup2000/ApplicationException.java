/*
 * Checked exception that carries a code, a separate user-facing message and a mustPersist flag
 * next to the usual message and cause. The shorter constructors delegate to the four full ones and
 * reuse the message as the user message. Those without a flag set mustPersist to true. The
 * constructor that takes another ApplicationException copies it with a different flag.
 */
package it.cup2000;

/**
 * A generic exception with an associated code
 *
 */
public class ApplicationException extends Exception {
    private static final long serialVersionUID = 1126810006079961589L;

    private final String code;

    private final String userMessage;
    
    /**
     * Read through mustPersist(); it is true unless a constructor receives false or the copying
     * constructor replaces it.
     */
    private final boolean mustPersist;

    public ApplicationException(String code, String message) {
        // Example: new ApplicationException("E1", "boom") has message and user message both
        // "boom", a null cause and mustPersist true.
        this(code, message, message);
    }
    
    public ApplicationException(String code, String message, boolean mustPersist) {
        this(code, message, message, mustPersist);
    }

    public ApplicationException(String code, String message, Throwable cause) {
        this(code, message, message, cause);
    }
    
    public ApplicationException(String code, String message, Throwable cause, boolean mustPersist) {
        this(code, message, message, cause, mustPersist);
    }

    public ApplicationException(String code, String message, String userMessage) {
        super(message);
        this.code = code;
        this.userMessage = userMessage;
        mustPersist = true;
    }
    
    public ApplicationException(String code, String message, String userMessage, boolean mustPersist) {
        super(message);
        this.code = code;
        this.userMessage = userMessage;
        this.mustPersist = mustPersist;
    }

    public ApplicationException(String code, String message, String userMessage, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.userMessage = userMessage;
        mustPersist = true;
    }
    
    public ApplicationException(String code, String message, String userMessage, Throwable cause, boolean mustPersist) {
        super(message, cause);
        this.code = code;
        this.userMessage = userMessage;
        this.mustPersist = mustPersist;
    }
    
    public ApplicationException(ApplicationException applicationException, boolean mustPersist) {
        // Copies the source's message and cause but not the source itself, so the source does not
        // appear in the cause chain; the stack trace is filled in afresh at this construction.
        super(applicationException.getMessage(), applicationException.getCause());
        this.code = applicationException.getCode();
        this.userMessage = applicationException.getUserMessage();
        this.mustPersist = mustPersist;
    }

    /**
     * Getter for an associated code
     *
     * @return The code
     */
    public String getCode() {
        return code;
    }

    /**
     * Getter for a user message
     *
     * @return The user message
     */
    public String getUserMessage() {
        return userMessage;
    }

	public boolean mustPersist() {
		return mustPersist;
	}
}
