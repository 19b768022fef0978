package com.obdatec.io.ct.jni.ctapi;

/**
 * Checked exception from the TCP_Parameter setters. The message names the value that failed
 * validation.
 */
public class TCP_ParameterException extends Exception {

	/**
	 * Generated serialization ID
	 */
	private static final long serialVersionUID = -6607068903966861895L;

	/**
	 * Default constructor.
	 * Construct a new TCP_ParameterException.
	 */
	public TCP_ParameterException()
	{
		super();
	}
	
	/**
	 * Construct a new TCP_ParameterException with the detail message
	 * attached to this exception.
	 * @param message Message attached to this exception
	 */
	public TCP_ParameterException(String message) 
	{
		super(message);
	}
	
	
}
