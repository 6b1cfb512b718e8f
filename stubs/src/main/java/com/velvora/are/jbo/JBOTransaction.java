/* Part of the stand-in for the absent com.velvora.are runtime: a business-object transaction; NO_TRANSACTION means auto-commit. */
package com.velvora.are.jbo;

public class JBOTransaction {
	public static final JBOTransaction NO_TRANSACTION = new JBOTransaction();
}
