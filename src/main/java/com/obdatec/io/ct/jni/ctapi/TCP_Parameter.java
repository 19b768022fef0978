package com.obdatec.io.ct.jni.ctapi;

import java.util.StringTokenizer;

/**
 * Connection parameters for one card terminal. Each setter validates its input and throws
 * TCP_ParameterException on failure, leaving the previously stored value unchanged.
 */
public class TCP_Parameter {
	/**
	 * PN - Object<br/>
	 * The high byte (pn &gt;&gt; 8) must be in the range 0x40..0x7f.<br/>
	 * Bit7-0: Slave
	 */
	private int pn;
	
	/**
	 * IP address (4 fields)
	 */
	private String ipAddress;
	
	/**
	 * TCP port
	 */
	private int tcpPort;
	
	/**
	 * CT administrator user name
	 */
	private String userName;
	
	/**
	 * CT administrator password
	 */
	private String password;
	
	/**
	 * Specifies whether the given password is encrypted (when set <code>true</code>)
	 * or not (when set <code>false</code>)
	 */
	private boolean isEncrypted;
	
	/**
	 * These codes only select a message in tcpThrowError. They must stay distinct constant values
	 * so they remain valid case labels there.
	 */
	private final int OK = 0;
	private final int INVALID_PN   = OK -10;
	private final int INVALID_IP   = OK -20;
	private final int INVALID_TCP_PORT = OK -30;
	private final int INVALID_USER_NAME  = OK -40;
	private final int INVALID_PASSWORD = OK -50;
	private final int MAX_PASSWORD_LENGTH = 20;
	private final int MAX_USERNAME_LENGTH = 20;
	private final int MAX_TCP_PORT_NUMBER = 0x10000; // bigger than 0xffff!
	
	// PORT Constants for PN in TCP_Parameter.pn
	public static final int PORT_TCP1   = 0x4000;
	/**
	 * Each constant is 0x4000 plus 0x100 per step. So PORT_TCP1..PORT_TCP64 cover exactly the high
	 * bytes 0x40..0x7F that setPn accepts, with the low byte left zero.
	 */
	public static final int PORT_TCP2   = 0x4100;
	public static final int PORT_TCP3   = 0x4200;
	public static final int PORT_TCP4   = 0x4300;
	public static final int PORT_TCP5   = 0x4400;
	public static final int PORT_TCP6   = 0x4500;
	public static final int PORT_TCP7   = 0x4600;
	public static final int PORT_TCP8   = 0x4700;
	public static final int PORT_TCP9   = 0x4800;
	public static final int PORT_TCP10  = 0x4900;
	public static final int PORT_TCP11  = 0x4A00;
	public static final int PORT_TCP12  = 0x4B00;
	public static final int PORT_TCP13  = 0x4C00;
	public static final int PORT_TCP14  = 0x4D00;
	public static final int PORT_TCP15  = 0x4E00;
	public static final int PORT_TCP16  = 0x4F00;
	public static final int PORT_TCP17  = 0x5000;
	public static final int PORT_TCP18  = 0x5100;
	public static final int PORT_TCP19  = 0x5200;
	public static final int PORT_TCP20  = 0x5300;
	public static final int PORT_TCP21  = 0x5400;
	public static final int PORT_TCP22  = 0x5500;
	public static final int PORT_TCP23  = 0x5600;
	public static final int PORT_TCP24  = 0x5700;
	public static final int PORT_TCP25  = 0x5800;
	public static final int PORT_TCP26  = 0x5900;
	public static final int PORT_TCP27  = 0x5A00;
	public static final int PORT_TCP28  = 0x5B00;
	public static final int PORT_TCP29  = 0x5C00;
	public static final int PORT_TCP30  = 0x5D00;
	public static final int PORT_TCP31  = 0x5E00;
	public static final int PORT_TCP32  = 0x5F00;
	public static final int PORT_TCP33  = 0x6000;
	public static final int PORT_TCP34  = 0x6100;
	public static final int PORT_TCP35  = 0x6200;
	public static final int PORT_TCP36  = 0x6300;
	public static final int PORT_TCP37  = 0x6400;
	public static final int PORT_TCP38  = 0x6500;
	public static final int PORT_TCP39  = 0x6600;
	public static final int PORT_TCP40  = 0x6700;
	public static final int PORT_TCP41  = 0x6800;
	public static final int PORT_TCP42  = 0x6900;
	public static final int PORT_TCP43  = 0x6A00;
	public static final int PORT_TCP44  = 0x6B00;
	public static final int PORT_TCP45  = 0x6C00;
	public static final int PORT_TCP46  = 0x6D00;
	public static final int PORT_TCP47  = 0x6E00;
	public static final int PORT_TCP48  = 0x6F00;
	public static final int PORT_TCP49  = 0x7000;
	public static final int PORT_TCP50  = 0x7100;
	public static final int PORT_TCP51  = 0x7200;
	public static final int PORT_TCP52  = 0x7300;
	public static final int PORT_TCP53  = 0x7400;
	public static final int PORT_TCP54  = 0x7500;
	public static final int PORT_TCP55  = 0x7600;
	public static final int PORT_TCP56  = 0x7700;
	public static final int PORT_TCP57  = 0x7800;
	public static final int PORT_TCP58  = 0x7900;
	public static final int PORT_TCP59  = 0x7A00;
	public static final int PORT_TCP60  = 0x7B00;
	public static final int PORT_TCP61  = 0x7C00;
	public static final int PORT_TCP62  = 0x7D00;
	public static final int PORT_TCP63  = 0x7E00;
	public static final int PORT_TCP64  = 0x7F00;
	/**
	 * These are values for the low byte of pn. Each is a single bit below 0x100, so adding them
	 * never changes the high byte that setPn checks, e.g. 0x4200 | SCARD1 | ENCRYPTED = 0x4281.
	 */
	public static final int CARDTERMINAL = 0;   // addressing the card terminal
	public static final int SCARD1       = 1;   // addressing the icc 1
	public static final int SCARD2       = 2;   // addressing the icc 2
	public static final int SCARD3       = 4;   // addressing the icc 3
	public static final int SCARD4       = 8;   // addressing the icc 4
	public static final int SCARD5       = 16;  // addressing the icc 5
	public static final int SCARD6       = 32;  // addressing the icc 6
	public static final int CTADMIN      = 64;  // addressing the card terminals admin port
	public static final int ENCRYPTED    = 128; // use encrypted request

	
	
	/**
	 * Construct a default TCP_Parameter object.<br/>
	 * Default values set for:<br/>
	 * 1) pn  = 0x4000<br/>
	 * 2) ipAddress = "0.0.0.0"<br/>
	 * 3) tcpPort = 0<br/>
	 * 4) User name = ""<br/>
	 * 5) Password = ""<br/>
	 * 6) isEncrypted = false;
	 *
	 */
	public TCP_Parameter()
	{
		pn = PORT_TCP1;
		ipAddress  = "0.0.0.0";
		tcpPort    = 0;
		userName   = "";
		password   = "";
		isEncrypted= false;
	}

	
	public String getIpAddress() {
		return ipAddress;
	}
	
	/**
	 * Set the card system's IP address.
	 * @param ipAddress IP address to set
	 * @throws TCP_ParameterException
	 */
	public void setIpAddress(String ipAddress) throws TCP_ParameterException {
		// Validation runs first because trimIP4Address re-parses every field and relies on four
		// numeric fields.
		if (isIP4Address(ipAddress))
			this.ipAddress = trimIP4Address (ipAddress);
		else
			tcpThrowError( INVALID_IP);
	}

	
	/**
	 * @return the isEncrypted
	 */
	public boolean isEncrypted() {
		return isEncrypted;
	}

	
	/**
	 * @param isEncrypted the isEncrypted to set
	 */
	public void setEncrypted(boolean isEncrypted) 
	{
		this.isEncrypted = isEncrypted;
	}

	
	/**
	 * @return the password
	 */
	public String getPassword() 
	{
		return password;
	}

	
	/**
	 * @param password the password to set
	 * @throws TCP_ParameterException 
	 */
	public void setPassword(String password) throws TCP_ParameterException 
	{
		// A null password is stored as "", never as null. Up to 20 characters inclusive are
		// accepted.
		if (password == null)
			this.password =  "";
		else
			if (password.length() <= MAX_PASSWORD_LENGTH)
				this.password = password;
			else
				tcpThrowError( INVALID_PASSWORD);
	}

	
	/**
	 * @return the pn
	 */
	public int getPn() 
	{
		return pn;
	}

	
	/**
	 * @param pn the pn to set
	 * @throws TCP_ParameterException 
	 */
	public void setPn(int pn) throws TCP_ParameterException 
	{
		// The high byte must lie within 0x40..0x7f
		if ((pn >> 8) < 0x40 || (pn >> 8) > 0x7f)
			tcpThrowError( INVALID_PN);
		else
			this.pn = pn;
		
	}

	
	/**
	 * @return the tcpPort
	 */
	public int getTcpPort() {
		return tcpPort;
	}

	
	/**
	 * @param tcpPort the tcpPort to set
	 * @throws TCP_ParameterException
	 */
	public void setTcpPort(int tcpPort) throws TCP_ParameterException {
		// Valid ports run from 0 up to 0xffff, below MAX_TCP_PORT_NUMBER; a negative port is rejected.
		if (tcpPort >= 0 && tcpPort < MAX_TCP_PORT_NUMBER)
			this.tcpPort = tcpPort;
		else
			tcpThrowError( INVALID_TCP_PORT);
	}

	
	
	/**
	 * @return the userName
	 */
	public String getUserName() 
	{
		return userName;
	}

	
	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) throws TCP_ParameterException 
	{
		// As with the password, null becomes "" and at most 20 characters are accepted.
		if (userName == null)
			this.userName =  "";
		else
			if (userName.length() <= MAX_USERNAME_LENGTH)
				this.userName = userName;
			else
				tcpThrowError( INVALID_USER_NAME);
	}


	/**
	 * Check if a given IP address is valid or invalid.
	 * @param s given IP address
	 *
	 * @return true if s is an IP address, false otherwise
	 */
	private boolean isIP4Address (String s) {
 		try{
			// A field may carry leading zeros such as "010". It parses to 10, and trimIP4Address
			// later removes the zeros.
			StringTokenizer st = new StringTokenizer(s, ".");
			
			int cnt = 0;
			
			while(st.hasMoreTokens()){
				cnt++;
				// Returns as soon as a fifth field appears, without parsing it.
				if(cnt > 4)
					return false;
				
 				// throws a NumberFormatException if no number string is given
				int token = Integer.parseInt(st.nextToken());
				if(token < 0 || token > 255) 
					return false;
			}
			// Fewer than four fields, e.g. "10.0.0", fail here.
			if(cnt != 4) 
				return false;
		}
		
		catch(NumberFormatException nfe){
			// A non-numeric field such as "10.a.0.1" yields false instead of propagating the
			// exception.
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Trim a given IP address by eliminating leading "0" digits from each field.
	 * @param s Given IP address
	 * @return Trimmed IP address
	 */
	private String trimIP4Address (String s)
	{
		String tmp = "";
		StringTokenizer st = new StringTokenizer (s, ".");
		while (st.hasMoreTokens ()) {
			int token = Integer.parseInt (st.nextToken ());
			tmp = tmp + String.valueOf (token) + ".";
		}
		// Removes the dot appended after the last field. Input with no fields would give an end
		// index of -1, which cannot happen once isIP4Address has accepted four fields.
		return tmp.substring (0, tmp.length() - 1);
	}
	
	/**
	 * Throw a TCP_ParameterException with the given errorCode.
	 * A new TCP_ParameterException will be thrown with the matching error text
	 * for the given error code.
	 * 
	 * @param errorCode Error code which should be transformed to an error text
	 * @throws TCP_ParameterException exception created with the matching error text
	 */
	private void tcpThrowError (int errorCode) throws TCP_ParameterException
	{
		// OK returns without throwing. Every other code throws, including unknown ones through the
		// default branch.
		switch (errorCode)
			{
			case  OK                 : break;
			case  INVALID_USER_NAME  : throw new TCP_ParameterException ( "Invalid user name."); 
			case  INVALID_PASSWORD   : throw new TCP_ParameterException ( "Invalid password."); 
			case  INVALID_PN         : throw new TCP_ParameterException ( "Invalid port number (pn)."); 
			case  INVALID_IP         : throw new TCP_ParameterException ( "Invalid IP address."); 
			case  INVALID_TCP_PORT   : throw new TCP_ParameterException ( "Invalid TCP port."); 
			
			default                  : throw new TCP_ParameterException ( "Unknown TCP Parameter Error."); 
			}
	}


}
