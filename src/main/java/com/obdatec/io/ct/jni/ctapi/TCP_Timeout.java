package com.obdatec.io.ct.jni.ctapi;

/**
 * Keep-alive settings. Setters throw TCP_TimeoutException on an out-of-range value and keep the
 * previous value.
 */
public class TCP_Timeout {
	/**
	 * Timeout in seconds for keep alive refresh.<br/>
	 * Must be a value of minimum 5s and max 7200s (2 hours).<br/>
	 * Default value is 30s.
	 */
	private int keepalive_timeout;

	/**
	 * Keep alive connection timeout in milliseconds.
	 * Must be a value of minimum 0ms and max 7200 * 1000ms (2 hours).
	 * Default value is 1000ms.                                           
	 */
	private int keepalive_connection_timeout;
	
	/**
	 * Program path and name for mctka program to start.
	 * Default is "/usr/local/bin/mctka"
	 */
	private String keepalive_program_path_and_name;
	
	
	/**
	 * The defaults lie inside the setter ranges: 30 within 5..7200 s and 1000 within 0..7200000
	 * ms.
	 */
	public final static int DEFAULT_KEEPALIVE_TIMEOUT_SEC = 30;
	public final static int DEFAULT_KEEPALIVE_CONNECTION_TIMEOUT_MS = 1000;
	public final static String DEFAULT_KEEPALIVE_PROGRAM_PATH_AND_NAME = "/usr/local/bin/mctka";
	
	/**
	 * These codes only select a message in throwTCP_TimeoutError. They must stay distinct
	 * constants to serve as case labels.
	 */
	private final int OK = 0;
	private final int INVALID_KEEPALIVE_TIMEOUT    = OK -10;
	private final int INVALID_KEEPALIVE_CONNECTION_TIMEOUT   = OK -20;
	
	/**
	 * Construct a default TCP_Timeout object.<br/>
	 * Default values set:<br/>
	 * 1) keepalive_timeout            = 30s<br/>
	 * 2) keepalive_connection_timeout = 1000ms<br/>
	 * 3) keepalive_program_path_and_name = "/usr/local/bin/mctka"
	 */
	public TCP_Timeout()
	{
		keepalive_timeout                  = DEFAULT_KEEPALIVE_TIMEOUT_SEC;
		keepalive_connection_timeout       = DEFAULT_KEEPALIVE_CONNECTION_TIMEOUT_MS;
		keepalive_program_path_and_name    = DEFAULT_KEEPALIVE_PROGRAM_PATH_AND_NAME;		
	}
	
	
	
	/**
	 * @return the keepalive_timeout
	 */
	public int getKeepaliveTimeout() {
		return keepalive_timeout;
	}



	/**
	 * @param keepaliveTimeout the keepalive_timeout to set
	 * @throws TCP_TimeoutException 
	 */
	public void setKeepaliveTimeout(int keepaliveTimeout) throws TCP_TimeoutException {
		// Both bounds are inclusive: 5 and 7200 are accepted, while 4 and 7201 are rejected.
		if (   keepaliveTimeout < 5
			|| keepaliveTimeout > 7200) // 7200s = 2h
			throwTCP_TimeoutError(INVALID_KEEPALIVE_TIMEOUT);
		else
			keepalive_timeout = keepaliveTimeout;
	}



	/**
	 * @return the keepalive_connection_timeout
	 */
	public int getKeepaliveConnectionTimeout() {
		return keepalive_connection_timeout;
	}



	/**
	 * @param keepaliveConnectionTimeout_ms the keepalive_connection_timeout to set
	 * @throws TCP_TimeoutException 
	 */
	public void setKeepaliveConnectionTimeout_ms(
			int keepaliveConnectionTimeout_ms) throws TCP_TimeoutException {
		// Unlike the keep-alive timeout, this value is in milliseconds. 0 is allowed, and 7200 *
		// 1000 = 7200000 fits easily in an int.
		if (   keepaliveConnectionTimeout_ms < 0
			|| keepaliveConnectionTimeout_ms > 7200 *1000) // 7200000ms = 2h
			throwTCP_TimeoutError(INVALID_KEEPALIVE_CONNECTION_TIMEOUT);
		else
			keepalive_connection_timeout = keepaliveConnectionTimeout_ms;
	}

	
	/**
	 * @param keepaliveProgramPathAndName the keepalive_program_path_and_name to set
	 */
	public void setKeepaliveProgramPathAndName(
			String keepaliveProgramPathAndName) {
			// Null restores the default path instead of being stored. Any other string, including
			// an empty one, is stored unchanged.
			if (keepaliveProgramPathAndName == null)
				keepalive_program_path_and_name = DEFAULT_KEEPALIVE_PROGRAM_PATH_AND_NAME;
			else
				keepalive_program_path_and_name = keepaliveProgramPathAndName;
	}



	/**
	 * @return the keepalive_program_path_and_name
	 */
	public String getKeepaliveProgramPathAndName() {
		return keepalive_program_path_and_name;
	}


	/**
	 * Throw a TCP_TimeoutException with the given errorCode.
	 * A new TCP_TimeoutException will be thrown with the matching error text
	 * for the given error code.
	 * 
	 * @param errorCode Error code which should be transformed to an error text
	 * @throws TCP_TimeoutException exception created with the matching error text
	 */
	private void throwTCP_TimeoutError (int errorCode) throws TCP_TimeoutException
	{
		// OK returns without throwing. Any other code throws, and unknown ones go through the
		// default branch.
		switch (errorCode)
			{
			case  OK                           : break;
			case  INVALID_KEEPALIVE_TIMEOUT    : throw new TCP_TimeoutException ( "Invalid keep alive timeout."); 
			case  INVALID_KEEPALIVE_CONNECTION_TIMEOUT   : throw new TCP_TimeoutException ( "Invalid keep alive connection timeout."); 
			default                            : throw new TCP_TimeoutException ( "Unknown TCP Timeout Error."); 
			}
	}

	
}
