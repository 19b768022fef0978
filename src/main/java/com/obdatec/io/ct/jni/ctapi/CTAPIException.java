/*
 * Checked exception for native library load failures and CT-API error return codes.
 */
package com.obdatec.io.ct.jni.ctapi;

public class CTAPIException extends Exception {

	private static final long serialVersionUID = 2934411012953052633L;

	public CTAPIException() {
	}

	public CTAPIException(String s) {
		super(s);
	}
}
