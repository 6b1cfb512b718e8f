/* Part of the stand-in for the absent com.velvora.are runtime: the exception of the business-object layer. */
package com.velvora.are.jbo;

import com.velvora.are.AREException;

public class JBOException extends AREException {
	private static final long serialVersionUID = 1L;

	public JBOException(String message) {
		super(message);
	}

	public JBOException(String message, Throwable cause) {
		super(message, cause);
	}
}
