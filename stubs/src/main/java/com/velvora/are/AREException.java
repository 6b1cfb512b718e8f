/* Part of the stand-in for the absent com.velvora.are runtime: the runtime's own exception. */
package com.velvora.are;

public class AREException extends A3Exception {
	private static final long serialVersionUID = 1L;

	public AREException(String message) {
		super(message);
	}

	public AREException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Throws the error of the given code (1502: no producer, 1503: no consumer).
	 */
	public static void error(int code) throws AREException {
		throw new AREException("ARE error " + code);
	}
}
