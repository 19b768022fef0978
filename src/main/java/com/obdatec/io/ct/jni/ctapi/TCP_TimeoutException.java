package com.obdatec.io.ct.jni.ctapi;

/**
 * Checked exception from the TCP_Timeout setters. The message names the timeout that failed its
 * range check.
 */
public class TCP_TimeoutException extends Exception {

	/**
	 * Generated serialization ID
	 */
	private static final long serialVersionUID = 5116775499608760751L;

	/**
	 * Default constructor.
	 * Construct a new TCP_TimeoutException.
	 */
	public TCP_TimeoutException()
	{
		super();
	}
	
	/**
	 * Construct a new TCP_TimeoutException with the detail message
	 * attached to this exception.
	 * @param message Message attached to this exception
	 */
	public TCP_TimeoutException(String message) 
	{
		super(message);
	}
	
	
}
