package com.obdatec.io.ct.jni.ctapi.test;

import com.obdatec.io.ct.jni.ctapi.CTAPIException;
import com.obdatec.io.ct.jni.ctapi.JavaCTAPI;

/**
 * Command-line check for one card terminal: init, reset, an invalid command, a request for ICC 1,
 * then close.
 */
public class HelloCTAPI_ECO5000 
	{
	private int comPort;
	
	
	/**
	 * Main method to run from command line.
	 * @param args Command line arguments (allowed 1 argument where the first should be the port int).
	 */
	public static void main (String[] args) throws CTAPIException
		{
		int port;
		try
			{
			// A missing or non-numeric argument falls back to port 1, because the catch covers
			// both the index failure and the parse failure.
			port = Integer.parseInt(args[0]);
			}
		catch (Exception e)
			{
			port = 1;
			}
		new HelloCTAPI_ECO5000(port).ecoCheck ();
		}
	
	
	/**
	 * Construct a new HelloCTAPI_ECO5000 class. Constructor allows to set the COM port number
	 * of the card terminal to connect each method of the class.
	 * @param comPort Com port number of the card terminal
	 */
	public HelloCTAPI_ECO5000 (int comPort) 
		{
		// Only ports 1 to 4 are kept. Any other value, e.g. 7 or 0, falls back to 1.
		if (comPort > 0 && comPort < 5)
			this.comPort  = comPort;
		else
			this.comPort = 1;
		}
	
	
	/**
	 * This is the main test method for the ECO5000 card terminal.
	 * It resets the card terminal, sends an invalid APDU, requests ICC 1
	 * and prints the results.
	 * 
	 * @throws CTAPIException Exception for any ctapi function which was not successful executed
	 */
	public void ecoCheck () throws CTAPIException
		{
		JavaCTAPI ctapi = new JavaCTAPI ( "ORGA_ECO5000Ctapi");
		// The same number is passed to ctInit both as the terminal number and as the port.
		int ct = comPort;   // The card terminal number equals the COM port

		
		// Hello to the CardTerminal
		//===========================
		System.out.println ( "\n\nSay Hello to the Card Terminal...\n");
		
    System.out.println( "Send CT_init (COM " + comPort + ")...");
    ctapi.ctInit ( ct, comPort);

    
    // send a CT reset: dad=1, sad=2, length 5, command 32 11 00 00 00
    System.out.println( "Send RESET CT...");
    int dad = JavaCTAPI.CT, sad = JavaCTAPI.HOST;
    byte[] cmd = new byte[5];
    cmd[0] = 32;
    cmd[1] = 17;
    cmd[2] = 0;
    cmd[3] = 0;
    cmd[4] = 0;
    ctapi.ctData ( ct, (byte) dad, (byte) sad, cmd);
    byte[] responseData = ctapi.getResponseData ();
    // The status is in the last two response bytes, and 90 00 means success. This assumes at least
    // two bytes were returned.
    if(!(responseData[responseData.length-2] == (byte) 0x90) || !(responseData[responseData.length-1] == 0x00))
    	System.out.println ( "RESET CT command failed.");
    
    msleep ( 1500);

    
    
    // send an invalid APDU: dad=1, sad=2, length 4, command 32 12 00 00
    System.out.println( "Send an invalid APDU...");
    
    dad = JavaCTAPI.CT; sad = JavaCTAPI.HOST;
    byte[] cmd2 = new byte[4];
    cmd2[0] = 32;
    cmd2[1] = 18;
    cmd2[2] = 0;
    cmd2[3] = 0;
    
    ctapi.ctData (ct, (byte) dad, (byte) sad, cmd2);

    responseData = ctapi.getResponseData();
		// This command is expected to be refused, so 6A 00 counts as the good outcome here.
		if (responseData[responseData.length - 2] == 0x6a && responseData[responseData.length - 1] == 0x00) 
			System.out.println ("Got expected error response, good.");
		else
			System.out.println ( "Wrong response 0x" + Integer.toHexString ( responseData[responseData.length-2]) + ":0x" +
													 Integer.toHexString ( responseData[responseData.length-1]));
    

    
		
		// send a request ICC: dad=1, sad=2, length 8, command 32 12 01 01 03 80 01 0A
    // This is the request for ICC 1.
    System.out.println( "Send REQUEST ICC1...");
    dad = JavaCTAPI.CT; sad = JavaCTAPI.HOST;
    byte[] cmd3 = new byte[8];
    cmd3[0] = 32;
    cmd3[1] = 18;
    cmd3[2] = 1;
    cmd3[3] = 1;
    cmd3[4] = 3;
    cmd3[5] = (byte) 0x80;
    cmd3[6] = 1;
    cmd3[7] = 0x0a;

    
    
    ctapi.ctData (ct, (byte) dad, (byte) sad, cmd3);

		responseData = ctapi.getResponseData();
		// The outcomes differ only in the two status bytes. printATR treats the bytes before them
		// as the ATR.
		if (responseData[responseData.length-2] == (byte)0x90 && responseData[responseData.length-1] == 0x00)
			{
			System.out.println ( "Synchronous ICC presented, reset succesful");
			printATR ( responseData);
			}
		else if (responseData[responseData.length-2] == (byte)0x90 && responseData[responseData.length-1] == 0x01)
			{
			System.out.println ( "Asynchronous ICC presented, reset succesful");
			printATR ( responseData);
			}
		else if (responseData[responseData.length-2] == 0x62 && responseData[responseData.length-1] == 0x01)
			{
			System.out.println ( "Warning: ICC already present and activated");
			printATR ( responseData);
			}
		else if (responseData[responseData.length-2] == 0x62 && responseData[responseData.length-1] == 0x00)
			System.out.println ( "Warning: no card presented within specified time");
		else
			System.out.println ( "Wrong response 0x" + Integer.toHexString ( responseData[responseData.length-2]) + ":0x" +
													 Integer.toHexString ( responseData[responseData.length-1]));



		// close the CT
    System.out.println( "Send CT_close...");
    ctapi.ctClose (ct);
    
    System.out.println( "done.");
		}
	
	
	/**
	 * Busy-wait delay.
	 * 
	 * @param time Time in milliseconds
	 */
	private void msleep (int time)	
		{
		// Spins on the wall clock instead of sleeping, which keeps a CPU busy. A zero or negative
		// time returns at once.
		long startTime = System.currentTimeMillis ();
		long targetTime = startTime + time;
		
		while ( startTime < targetTime)
			startTime = System.currentTimeMillis();
		}
	
	/**
	 * Gets the ATR out of the response bytes and prints it as hex numbers into a single line.
	 * @param responseData Array of byte where the ATR data is containing.  
	 */
	private void printATR ( byte[] responseData)
		{
		System.out.print ( "ATR: ");
		String s;
		// Skips the two status bytes. toHexString sign-extends negative bytes, so 0x9B gives
		// "ffffff9b" and only the last two digits are printed. 0x05 gives "5", which is padded to
		// "05".
		for ( int i = 0; i < responseData.length-2; ++i)
			{
			s = Integer.toHexString ( responseData[i]);
			if (s.length () < 2)
				System.out.print ( "0" + s + " ");
			else if ( s.length () == 2)
				System.out.print ( s + " ");
			else
				System.out.print ( s.substring ( s.length()-2) + " ");
			}
		System.out.println ();
		}
	}
