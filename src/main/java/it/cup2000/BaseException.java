package it.cup2000;

import it.cup2000.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This Exception declares and internal errors list.
 * The list is composed by error-code, error-mex couple.
 * It's possible to use this list to display/log on the View
 * the different errors.
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 6621192158776986909L;

	/**
	 * Identify fault code
	 */
	private long code = 0;

	/**
	 * Each entry is a two-element array. Index 0 is the code and is never null (it is "" when
	 * missing). Index 1 is the message and may be null.
	 */
	private List<String[]> errorsList = new ArrayList<String[]>();

	public BaseException() {
		super();
	}

	/**
	 * The list must hold at least one entry, or get(0) throws IndexOutOfBoundsException. Codes are
	 * compared ignoring case.
	 */
	public boolean firstErrorCodeIs(String code) {
		return errorsList.get(0)[0].equalsIgnoreCase(code);
	}

	public BaseException(String message) {
		super(message);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public BaseException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor with error list
	 * 
	 * @param errorList
	 *            error list, element: 0 = code, 1 = mex
	 */
	public BaseException(String[] errorList) {
		super();
		internalAddError(errorList);
	}

	/**
	 * Constructor with error list
	 * 
	 * @param message
	 * @param errorList
	 *            error list, element: 0 = code, 1 = mex
	 */
	public BaseException(String message, String[] errorList) {
		super(message);
		internalAddError(errorList);
	}

	/**
	 * Constructor with error list
	 * 
	 * @param message
	 * @param cause
	 * @param errorList
	 *            error list, element: 0 = code, 1 = mex
	 */
	public BaseException(String message, Throwable cause, String[] errorList) {
		super(message, cause);
		internalAddError(errorList);
	}

	/**
	 * Constructor with error list
	 * 
	 * @param cause
	 * @param errorList
	 *            error list, element: 0 = code, 1 = mex
	 */
	public BaseException(Throwable cause, String[] errorList) {
		super(cause);
		internalAddError(errorList);
	}

	/**
	 * Internal error list
	 * 
	 * @param errorList
	 *            error list, element: 0 = code, 1 = mex
	 */
	private void internalAddError(String[] errorList) {
		// A null or empty array adds nothing. Elements past the second are ignored. A code without
		// length becomes "", and a message without length stays null.
		if (errorList != null && errorList.length > 0) {
			String[] params = new String[2];
			// Manage the code
			if (StringUtils.hasLength(errorList[0]))
				params[0] = errorList[0];
			else
				params[0] = "";

			// Manage the message
			if (errorList.length > 1 && StringUtils.hasLength(errorList[1]))
				params[1] = errorList[1];

			errorsList.add(params);
		}
	}

	/**
	 * Add an error in the error list
	 * 
	 * @param code
	 *            Error code
	 * @param description
	 *            Error description
	 */
	public void addError(String code, String description) {
		String[] aParam = new String[2];
		// A null code is stored as "". The description is stored as given, including null.
		aParam[0] = (null == code) ? "" : code;
		aParam[1] = description;
		errorsList.add(aParam);
	}

	/**
	 * Return the error list
	 * 
	 * @return the error list
	 */
	public List<String[]> getErrorsList() {
		// Returns the list itself, not a copy, so changes by the caller show up in this exception.
		return errorsList;
	}

	/**
	 * @return Returns the code.
	 */
	public long getCode() {
		return code;
	}

	/**
	 * @param code
	 *            The code to set.
	 */
	public void setCode(long code) {
		this.code = code;
	}

}
