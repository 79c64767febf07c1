package edu.lormedex.sdb.util.CommandProcessor;

/**
 * This exception is unchecked, so callers need not declare it.
 */
public class ParameterException extends RuntimeException {
	private static final long serialVersionUID = 0L;

	/**
	 * Unchecked parameter exception with a specific parameter error message.
	 * @param msg Error message to display
	 */
	public ParameterException(String msg) {
		super(msg);
	}
	
	/** Parameter error exception with default error message. */
	public ParameterException() {
		super("Calculator Parameter type exception");
	}
}
