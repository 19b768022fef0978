package com.obdatec.io.ct.jni.ctapi;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <code>JavaCTAPI</code> is a JNI wrapper which calls the functions of a
 * native CT-API library.
 */
public class JavaCTAPI {

	/**
	 * Set only by the static initializer. Once it is true, every constructor throws with the saved
	 * message, so a failed load is not retried within this class loader.
	 */
	private static boolean isLoadLibraryError = false;

	private static String missingLibraryName = null;
	/**
	 * Both constructors pass this message to CTAPIException when isLoadLibraryError is set.
	 */
	private static String errorMessage;
	private static String errorReason = null;

	/**
	 * Size of the response buffer.
	 */
	protected static int BUFSIZE = 1024;

	/**
	 * Host is a service requester.
	 */
	public static final byte HOST = 2;
	/**
	 * Remote Host is a remote service requester.
	 */
	public static final byte REMOTE_HOST = 5;

	/**
	 * ICC 01 - 1st ICC slot in the Card Terminal.
	 */
	public static final byte ICC1 = (byte)0x00;
	/**
	 * CT device.
	 */
	public static final byte CT = (byte)0x01;
	/**
	 * ICC 02 - 2nd ICC slot in the Card Terminal.
	 */
	public static final byte ICC2 = (byte)0x02;
	/**
	 * ICC 03 - 3rd ICC slot in the Card Terminal.
	 */
	public static final byte ICC3 = (byte)0x03;
	/**
	 * ICC 04 - 4th ICC slot in the Card Terminal.
	 */
	public static final byte ICC4 = (byte)0x04;
	/**
	 * ICC 05 - 5th ICC slot in the Card Terminal.
	 */
	public static final byte ICC5 = (byte)0x05;
	public static final byte ICC6 = (byte)0x06;
	public static final byte ICC7 = (byte)0x07;
	/**
	 * ICC 08 - 8th ICC slot in the Card Terminal.
	 */
	public static final byte ICC8 = (byte)0x08;
	public static final byte ICC9 = (byte)0x09;
	public static final byte ICC10 = (byte)0x0A;
	public static final byte ICC11 = (byte)0x0B;
	public static final byte ICC12 = (byte)0x0C;
	public static final byte ICC13 = (byte)0x0D;
	public static final byte ICC14 = (byte)0x0E;
	/**
	 * Shares the value 0x0E with ICC14.
	 */
	public static final byte MAX_SAD_DAD_SENDER  = (byte)0x0E;

	// CTAPI return codes
	/**
	 * Return CTAPI OK.
	 */
	public static final byte OK = 0;

	/**
	 * Return CTAPI invalid parameter.
	 */
	public static final byte ERR_INVALID = -1;

	/**
	 * Return CTAPI card terminal error.
	 */
	public static final byte ERR_CT = -8;

	/**
	 * Return CTAPI transmission error.
	 */
	public static final byte ERR_TRANS = -10;

	/**
	 * Return CTAPI memory allocation error.
	 */
	public static final byte ERR_MEMORY = -11;

	/**
	 * Return CTAPI function execution aborted by the Host.
	 */
	public static final byte ERR_HOST = -127;

	/**
	 * Return CTAPI HTSI error.
	 */
	public static final byte ERR_HTSI = -128;

	/**
	 * Serial or RS232 or USB port to which the Card Terminal is connected.<br>
	 * Same as <code>TTYS0</code> - serial port 0
	 */
	public static final int COM1 = 1;
	/**
	 * Serial or RS232 or USB port to which the Card Terminal is connected.<br>
	 * Same as <code>COM1</code> - serial port 0
	 */
	public static final int TTYS0 = 1;

	/**
	 * Serial or RS232 or USB port to which the Card Terminal is connected.<br>
	 * Same as <code>TTYS1</code> - serial port 1
	 */
	public static final int COM2 = 2;
	/**
	 * Serial or RS232 or USB port to which the Card Terminal is connected.<br>
	 * Same as <code>COM2</code> - serial port 1
	 */
	public static final int TTYS1 = 2;

	/**
	 * Serial or RS232 or USB port to which the Card Terminal is connected.<br>
	 * Same as <code>TTYS2</code> - serial port 2
	 */
	public static final int COM3 = 3;
	/**
	 * Serial or RS232 or USB port to which the Card Terminal is connected.<br>
	 * Same as <code>COM3</code> - serial port 2
	 */
	public static final int TTYS2 = 3;

	/**
	 * Serial or RS232 or USB port to which the Card Terminal is connected.<br>
	 * Same as <code>TTYS3</code> - serial port 3
	 */
	public static final int COM4 = 4;
	/**
	 * Serial or RS232 or USB port to which the Card Terminal is connected.<br>
	 * Same as <code>COM4</code> - serial port 3
	 */
	public static final int TTYS3 = 4;

	/**
	 * Maximum value for a CTAPI PN number.
	 */
	public static final int ORGA_CTAPI_PN_MAX = 65535;

	/**
	 * By default the CTORG64 library is used on a 64-bit JVM, else the CTORG32 library. The
	 * user can use another library if he specifies it when the constructor is called
	 */
	protected final String DEFAULT_LIBRARY_NAME = getLibraryName("default")[0];

	/**
	 * Name of the ctapi library that should be loaded.
	 */
	protected String libraryName;

	/**
	 * By default the name of the ct-init function is <code>CT_init</code>. The user
	 * can use a new name if he specifies it when the constructor is called
	 */
	protected final String DEFAULT_CT_INIT_FUNCTION_NAME = "CT_init";

	/**
	 * Name of the ct_init fuction that should be used.
	 */
	protected String ct_initFunctionName;

	/**
	 * By default the name of the ct-data function is <code>CT_data</code>. The user
	 * can use a new name if he specifies it when the constructor is called
	 */
	protected final String DEFAULT_CT_DATA_FUNCTION_NAME = "CT_data";

	/**
	 * Name of the ct_data fuction that should be used.
	 */
	protected String ct_dataFunctionName;

	/**
	 * By default the name of the ct-close function is <code>CT_close</code>. The user
	 * can use a new name if he specifies it when the constructor is called
	 */
	protected final String DEFAULT_CT_CLOSE_FUNCTION_NAME = "CT_close";

	/**
	 * Name of the ct_close function that should be used.
	 */
	protected String ct_closeFunctionName;

	/**
	 * Contains all Card Terminal Numbers which have been initialized.
	 */
	protected Vector cardTerminalNumber = new Vector();

	/**
	 * Response data of the last CT-API function.
	 */
	protected byte[]  responseData = null;

	/**
	 * Source address of the last CT-API function.
	 */
	protected byte sad = (byte)-1;

	/**
	 * Destination address of the last CT-API function.
	 */
	protected byte dad = (byte)-1;

	/**
	 * Flag for debugging output to a file; only if the entry "debug" in the
	 * JavaCTAPI.properties file is "true".
	 */
	private boolean debug = false;

	/**
	 * If debugging information is written on a file the file name.
	 */
	private String debugFileName;

	/**
	 * This native method loads the native CT-API library and looks up
	 * the given functions.
	 *
	 * @return <code>true</code> if the library is loaded; else <code>false</code>
	 */
	private native static boolean InitIDs(String libraryName, String ct_initFunctionName,
		String ct_dataFunctionName, String ct_closeFunctionName);

	/**
	 * This native method closes the native CT-API library.
	 *
	 * @return <code>true</code> if the library is closed; else <code>false</code>
	 */
	private native boolean CloseIDs(String libraryName);

	/**
	 * This native method calls the ct_init function of the CT-API library.
	 *
	 * @param ctn	Card Terminal identification number
	 * @param com	Port to which the card terminal is connected
	 * @param libraryName	Name of the CT-API library
	 * @return	Return Code
	 */
	private native byte CtInitP(int ctn, int com, String libraryName);

	/**
	 * This native method calls the ct_close function of the CT-API library.
	 *
	 * @param ctn   Card Terminal identification number
	 * @param libraryName	Name of the CT-API library
	 * @return	Return Code
	 */
	private native byte CtCloseP(int ctn, String libraryName);

	/**
	 * This native method calls the ct_data function of the CT-API library.
	 *
	 * @param ctn	Card Terminal identification number
	 * @param dad	Destination address; on output the returned destination address
	 * @param sad	Source address; on output the returned source address
	 * @param lc	Length of the command message
	 * @param cmd 	Command message buffer, which contains the
	 * 				command to the terminal
	 * @param lr	On input, length of the response buffer.
	 *           	On output, length of the response message
	 * @param rsp 	Response message buffer
	 * @param libraryName	Name of the CT-API library
	 * @return	Return Code
	 */
	private native byte CtDataP(int ctn, byte[] dad, byte[] sad, int lc, byte[] cmd, int[] lr, byte[] rsp,
                                String libraryName);

	/**
	 * This native method reads the TCP parameters of a port number
	 * from the CT-API library into the given object.
	 *
	 * @param pn    		Port number
	 * @param parameter 	TCP_Parameter which receives the values
	 * @param libraryName 	Name of the CT-API library
	 *
	 * @return <code>OK</code> if successful;
	 * 		   otherwise a negative value is returned
	 *
	 * @see	TCP_Parameter
	 */
	private native int CtGetTcpP(int pn, TCP_Parameter parameter, String libraryName);

	/**
	 * This native method sets the TCP parameters of a port number
	 * in the CT-API library.
	 *
	 * @param pn    		Port number
	 * @param ipAddress     IP Address
	 * @param tcpPort   	Tcp Port
	 * @param userName   	User Name
	 * @param password  	Password
	 * @param encrypted		Flag for protocol use cryptography
	 * @param libraryName 	Name of the CT-API library
	 *
	 * @return <code>OK</code> if successful;
	 * 		   otherwise a negative value is returned
	 *
	 * @see	TCP_Parameter
	 */
	private native int CtSetTcpP(int pn, String ipAddress, int tcpPort,
								String userName, String password, boolean encrypted, String libraryName);

	/**
	 * This native method reads the TCP timeouts of a port number
	 * from the CT-API library into the given object.
	 *
	 * @param pn    		Port number
	 * @param timeout 	TCP_Timeout which receives the values
	 * @param libraryName 	Name of the CT-API library
	 *
	 * @return <code>OK</code> if successful;
	 * 		   otherwise a negative value is returned
	 *
	 * @see	TCP_Timeout
	 */
	private native int CtGetTcpTimeP(int pn, TCP_Timeout timeout, String libraryName);

	/**
	 * This native method sets the TCP timeouts of a port number
	 * in the CT-API library.
	 *
	 * @param pn    		Port number
	 * @param keepaliveTimeout	Time before sending the first keepalive message.
	 * @param keepaliveConnectionTimeout	Time between two keepalive messages.
	 * @param keepaliveProgramPathAndName	Path and name of a programm
	 * @param libraryName 	Name of the CT-API library
	 *
	 * @return <code>OK</code> if successful;
	 * 		   otherwise a negative value is returned
	 *
	 * @see	TCP_Timeout
	 */
	private native int CtSetTcpTimeP(int pn, int keepaliveTimeout, int keepaliveConnectionTimeout,
									String keepaliveProgramPathAndName, String libraryName);

	/**
	 * Creates a new CTAPI object and loads a native CT-API
	 * library using the property key <code>default</code>.
	 *
	 * @throws CTAPIException if library load fails.
	 */
	public JavaCTAPI() throws CTAPIException {

		// Same as passing null to JavaCTAPI(String), which maps null to "default".
		this("default");
	}

	/**
	 * Creates a new CTAPI object and load a native CT-API
	 * library with the given <code>propertyKey</code>.<br>
	 * The load procedure looks for library settings in the
	 * file <code>JavaCTAPI.properties</code> in the user home directory,
	 * where the value of the given <code>propertyKey</code> has the form<br><br>
	 * <code>library|ct_init function|ct_data function|ct_close function</code><br>
	 * <br>
	 * If the library does not implement the CTAPI JNI interface, then
	 * the load will fail.
	 *
 	 * @param propertyKey The property key which contains
	 * JNI library and CTAPI function name definitions.
	 *
	 * @throws CTAPIException if library load fails.
	 */
	public JavaCTAPI(String propertyKey) throws CTAPIException {

		// The JNI glue library is loaded once per class. If that failed, no instance can reach
		// native code, so construction stops here.
		if (isLoadLibraryError) {
			throw new CTAPIException(errorMessage);
		}

		if (propertyKey == null) {
			propertyKey = "default";
		}
		// Must run before initDebugOutput, because the debug file name and header are built from
		// the library and function names set here.
		loadCtapiLibrary(propertyKey);

		initDebugOutput();
	}

	/**
	 * Creates a new CTAPI object and loads the given native CT-API library.
	 * The given parameters define which library shall be loaded and which
	 * CTAPI functions shall be used. Empty or <code>null</code> values are
	 * replaced by the defaults.<br>
	 * If the library does not implement the CTAPI JNI interface, then
	 * the load will fail.
	 *
	 * @param libraryName The name of the CT-API library.
	 * @param ct_initFunctionName The name of the <code>ct_init</code> function inside the
	 * library.
	 * @param ct_dataFunctionName The name of the <code>ct_data</code> function inside the
	 * library.
	 * @param ct_closeFunctionName The name of the <code>ct_close</code> function inside the
	 * library.
	 *
	 * @throws CTAPIException if library load fails.
	 */
	public JavaCTAPI(String libraryName, String ct_initFunctionName,
					String ct_dataFunctionName, String ct_closeFunctionName)
		throws CTAPIException {

		if (isLoadLibraryError) {
			throw new CTAPIException(errorMessage);
		}

		// Null or empty names fall back to the defaults inside loadCtapiLibrary. Whitespace-only
		// names are passed on unchanged.
		loadCtapiLibrary(libraryName, ct_initFunctionName,
			ct_dataFunctionName, ct_closeFunctionName);

		initDebugOutput();
	}

	@Override
	protected void finalize() throws Throwable {
		if (debug) {
			writeDebugOut("*** FINALIZE ***\n");
		}
		// iterate over a copy, ctClose removes the closed numbers from the vector
		Enumeration openCt_elements = ((Vector)cardTerminalNumber.clone()).elements();
		try {
			while (openCt_elements.hasMoreElements()) {
				int ctn = ((Integer)openCt_elements.nextElement()).intValue();
				// If a ctClose throws, the remaining numbers stay open and the exception leaves
				// finalize after super.finalize has run.
				ctClose(ctn);

				if (debug) {
					writeDebugOut("*** CT CLOSE ***\n");
					writeDebugOut("ctn = " + ctn + "\n\n");
				}
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * This function releases the JNI framework resources.
	 * It closes all the Card Terminal Numbers which have been initialized and calls
	 * the <code>CloseIDs</code> function to free the JNI resources.
	 *
	 * @return
	 * <code>true</code> if the native library was closed; otherwise <code>false</code>
	 */
	public boolean releaseNativeLibrary() {

		if (debug) {
			writeDebugOut("*** RELEASE NATIVE LIBRARY ***\n");
		}
		boolean closed;
		// iterate over a copy, ctClose removes the closed numbers from the vector
		Enumeration elements = ((Vector)cardTerminalNumber.clone()).elements();
		// A failing ctClose ends the loop early and leaves later numbers open, but CloseIDs still
		// runs in finally.
		try {
			while (elements.hasMoreElements()) {
				int ctn = ((Integer)elements.nextElement()).intValue();
				ctClose(ctn);

				if (debug) {
					writeDebugOut("*** CT CLOSE ***\n");
					writeDebugOut("ctn = " + ctn + "\n\n");
				}
			}
		} catch (CTAPIException e) {
			// the library is closed nevertheless
		} finally {
			// The result comes only from CloseIDs. Failed ctClose calls do not affect it.
			closed = CloseIDs(libraryName);
		}
		return closed;
	}

	/**
	 * Returns the value of the selected property within JavaCTAPI.properties file.
	 *
	 * @param propertyKey The property.
	 * @throws java.io.IOException If an I/O error occurs.
	 * @return The value of the selected property.
	 */
	private String getProperty(String propertyKey) throws IOException,
												FileNotFoundException {

		// The file is read from the user home on every call. Callers treat a missing file and a
		// read error alike and fall back to defaults. An absent key returns null.
		String userDir = System.getProperty("user.home");
		String fileName = "JavaCTAPI.properties";

		Properties prop = new Properties();
		try (FileInputStream propFileStream = new FileInputStream(userDir +
				File.separator + fileName)) {
			prop.load(propFileStream);
		}

		return prop.getProperty(propertyKey);
	}

	/**
	 * Splits the String and returns the tokens in an array of String.
	 *
	 * @param ctapiParams String which contains the tokens - separated by '|'.
	 */
	private String[] propertyToStringArray(String ctapiParams) {

		// StringTokenizer drops empty fields, so positions shift: "lib||CT_data" yields two
		// tokens, and CT_data is then taken as the ct_init name. An empty value yields no tokens
		// and leaves all defaults.
		StringTokenizer tokens = new StringTokenizer(ctapiParams, "|");
		// countTokens is called before any token is consumed, so it sizes the array exactly.
		String[] result = new String[tokens.countTokens()];
		int i = 0;
		while (tokens.hasMoreElements()) {
			result[i] = (String)tokens.nextElement();
			i++;
		}
		return result;
	}

	/**
	 * Returns the name of an in this modul hard coded CTAPI library.
	 *
	 * @param ctapiType The identifier of an CTAPI library.
	 */
	protected String[] getLibraryName(String ctapiType) {

		// Only the library name is supplied, so the three function names keep their defaults in
		// loadCtapiLibrary.
		String[] libName = new String[1];

		// The match is case-insensitive. Every other key, including "default", selects CTORG64 or
		// CTORG32 by JVM bitness.
		if (ctapiType.equalsIgnoreCase("ORGA_ECO5000Ctapi")) {
			libName[0] = "SCP32ECO.dll";
		}
		else {
			// Only the value "64" selects the 64-bit library; any other value selects the 32-bit
			// one.
			if (System.getProperty("sun.arch.data.model").equals("64")) {
				libName[0] = "CTORG64.dll";
			}
			else {
				libName[0] = "CTORG32.dll";
			}
		}
		return libName;
	}

	static {
		// Runs once when the class is initialized, before any constructor.
		loadNativeLibrary();
	}

	/**
	 * Errors are recorded instead of thrown, so class initialization succeeds and the constructors
	 * can report the failure as a CTAPIException.
	 */
	private static void loadNativeLibrary() {

		String dataModel = System.getProperty("sun.arch.data.model");
		try {
			if (dataModel.equals("64")) {
				// The glue library must match the JVM bitness, since a 32-bit native library
				// cannot be loaded into a 64-bit process.
				System.loadLibrary("JCTORG64");
			}
			else {
				System.loadLibrary("JCTORG32");
			}
		} catch(SecurityException e1) {
			isLoadLibraryError = true;
			errorReason = "SecurityException";
			errorMessage = e1.getMessage();
			if (dataModel.equals("64")) {
				missingLibraryName = "JCTORG64";
			}
			else {
				missingLibraryName = "JCTORG32";
			}
		} catch(UnsatisfiedLinkError e2) {
			isLoadLibraryError = true;
			errorReason = "UnsatisfiedLinkError";
			errorMessage = e2.getMessage();
			if (dataModel.equals("64")) {
				missingLibraryName = "JCTORG64";
			}
			else {
				missingLibraryName = "JCTORG32";
			}
		}
	}

	/**
	 * Load a native CT-API library, which implements the CTAPI JNI.
	 * The load procedure looks in the file JavaCTAPI.properties for
	 * the CTAPI library name.
	 *
	 * @param ctapiType Optional String containing an identifier for
	 * a CTAPI library. If the CTAPI library is part of the JavaCTAPI.properties file,
	 * it shall be loaded from this file. If such CTAPI library name could not be found
	 * in this file, then a default CTAPI library will be used for the load.
	 *
	 * @throws CTAPIException If CTAPI error occurs.
	 */
	private void loadCtapiLibrary(String ctapiType) throws CTAPIException {

		// Defaults are set first, so a property with fewer than four fields overrides only the
		// leading names.
		libraryName = DEFAULT_LIBRARY_NAME;
		ct_initFunctionName = DEFAULT_CT_INIT_FUNCTION_NAME;
		ct_dataFunctionName = DEFAULT_CT_DATA_FUNCTION_NAME;
		ct_closeFunctionName = DEFAULT_CT_CLOSE_FUNCTION_NAME;

		String[] propertyItem = null;
		try {
			String property = getProperty(ctapiType);
			// A missing key falls back to the hard-coded library for ctapiType, the same as a
			// missing or unreadable file.
			propertyItem = (property != null) ? propertyToStringArray(property)
					: getLibraryName(ctapiType);
		} catch (FileNotFoundException e) {
			propertyItem = getLibraryName(ctapiType);
		} catch (IOException e) {
			propertyItem = getLibraryName(ctapiType);
		}

		// Fields beyond the fourth are ignored. For example, "my.dll|A_init" overrides the library
		// and ct_init names, and CT_data and CT_close stay.
		if (propertyItem.length >= 1) {
			libraryName = propertyItem[0];
		}

		if (propertyItem.length >= 2) {
			ct_initFunctionName = propertyItem[1];
		}

		if (propertyItem.length >= 3) {
			ct_dataFunctionName = propertyItem[2];
		}

		if (propertyItem.length >= 4) {
			ct_closeFunctionName = propertyItem[3];
		}

		// A false result aborts the constructor through this exception.
		if (! InitIDs(libraryName, ct_initFunctionName, ct_dataFunctionName, ct_closeFunctionName) ) {
			throw new CTAPIException("Failed to load native CT-API library: propertyKey = " +
									ctapiType);
		}
	}

	/**
	 * Each null or empty argument is replaced by its default independently, so any subset of names
	 * can be given.
	 */
	private void loadCtapiLibrary(String libraryName, String ct_initFunctionName,
                        String ct_dataFunctionName, String ct_closeFunctionName)
		throws CTAPIException {

		// equalsIgnoreCase("") matches only the empty string, so " " is kept as a name.
		if ( (libraryName == null) || (libraryName.equalsIgnoreCase("")) ) {
			this.libraryName = DEFAULT_LIBRARY_NAME;
		}
		else {
			this.libraryName = libraryName;
		}

		if ( (ct_initFunctionName == null) || (ct_initFunctionName.equalsIgnoreCase("")) ) {
			this.ct_initFunctionName = DEFAULT_CT_INIT_FUNCTION_NAME;
		}
		else {
			this.ct_initFunctionName = ct_initFunctionName;
		}

		if ( (ct_dataFunctionName == null) || (ct_dataFunctionName.equalsIgnoreCase("")) ) {
			this.ct_dataFunctionName = DEFAULT_CT_DATA_FUNCTION_NAME;
		}
		else {
			this.ct_dataFunctionName = ct_dataFunctionName;
		}

		if ( (ct_closeFunctionName == null) || (ct_closeFunctionName.equalsIgnoreCase("")) ) {
			this.ct_closeFunctionName = DEFAULT_CT_CLOSE_FUNCTION_NAME;
		}
		else {
			this.ct_closeFunctionName = ct_closeFunctionName;
		}

		// The message lists all four resolved names, so a wrong function name can be told apart
		// from a missing library.
		if (! InitIDs(this.libraryName, this.ct_initFunctionName, this.ct_dataFunctionName,
						this.ct_closeFunctionName) ) {

			throw new CTAPIException(
					"Failed to load native CT-API library: native library name = " +
					this.libraryName + ", ct_init function name = " + this.ct_initFunctionName +
					", ct_data function name = " + this.ct_dataFunctionName + ", ct_close function name = " +
					this.ct_closeFunctionName);
		}
	}

	/**
	 * Call the library's ct_init function.
	 * <p>
	 * Both <code>ctn</code> and <code>com</code> must belong to the
	 * interval [0...65535].
	 *
	 * @param ctn	Card Terminal identification number
	 * @param com	Port to which the card terminal is connected
	 * @throws CTAPIException	CT-API exception
	 */
	public synchronized void ctInit(int ctn, int com) throws CTAPIException {

		if (debug) {
			writeDebugOut("*** CT INIT ***\n");
			writeDebugOut("ctn = " + ctn + ", pn = " + com + "\n\n");
		}

		// Checked before the native call. ctThrowError(ERR_INVALID) always throws, so out-of-range
		// values never reach ct_init; for example, ctn 65536 or com -1 is rejected.
		if ( (ctn < 0) || (ctn > ORGA_CTAPI_PN_MAX) || (com < 0) || (com > ORGA_CTAPI_PN_MAX) ) {
			ctThrowError(ERR_INVALID);
		}

		byte ctapiRC = CtInitP(ctn, com, libraryName);
		if (ctapiRC == OK) {
			// Only terminals whose init succeeded are tracked, so release and finalize close
			// exactly these. A ctn initialized twice is listed twice, and each successful ctClose
			// removes one entry.
			cardTerminalNumber.addElement(new Integer(ctn));
		}
		else {
			ctThrowError(ctapiRC);
		}
	}

	/**
	 * Call the library's ct_data function.
	 * <p>
	 * The response buffer length is set by <code>BUFSIZE</code>.
	 * The response data and the returned addresses can be retrieved
	 * afterwards.
	 *
	 * @param ctn	Card Terminal identification number
	 * @param dad	Destination address
	 * @param sad	Source address
	 * @param command 	The command message to the terminal
	 * @throws CTAPIException	CT-API exception
	 */
	public synchronized void ctData(int ctn, byte dad, byte sad, byte[] command)
					throws CTAPIException {

		long startTime = 0;
		long  stopTime = 0;

		if (debug) {
			writeDebugOut("*** CT DATA ***\n");
			writeDebugOut("ctn = " + ctn + ", dad = " + dad +
								", sad = " + sad + "\n");
			writeDebugOut(getCommandAsString(command));
		}

		// One-element arrays act as in/out parameters: the native call writes the returned
		// addresses back into them.
		byte[] destinationAddress = new byte[1];
		destinationAddress[0] = dad;
		byte[] sourceAddress = new byte[1];
		sourceAddress[0] = sad;

		// A fresh buffer is used per call. lr[0] tells the library its capacity and on return
		// holds the response length.
		byte[] rsp = new byte[BUFSIZE];
		int[] lr = new int[1];
		lr[0] = BUFSIZE;
		if (debug) {	// debugging?
			startTime = System.currentTimeMillis();
		}
		// Unlike the debug formatting, this line needs a non-null command, because command.length
		// is read before the native call.
		byte ctapiRC = CtDataP(ctn,	destinationAddress, sourceAddress,
			command.length, command, lr, rsp, libraryName);

		if (debug) {	// debugging?
			stopTime = System.currentTimeMillis();
			writeDebugOut("ctapiRC = " + ctapiRC + "\n");
		}

		// responseData, dad and sad take the new values only on success; a failure clears them.
		if (ctapiRC == OK) {
			this.dad = destinationAddress[0];
			this.sad = sourceAddress[0];
			// Copying trims the buffer to the returned length. For example, lr[0] = 2 gives a
			// two-byte array holding only the status bytes.
			responseData = new byte[lr[0]];
			System.arraycopy(rsp, 0, responseData, 0, lr[0]);
		}
		else {
			// Clearing before throwing makes getResponseData, getData and getStateBytes return
			// null after a failed call.
			responseData = null;	// discard any response data
			this.dad = this.sad = (byte)-1;
			ctThrowError(ctapiRC);	// throws a CTAPIException if ctapiRC != OK
		}
		// Reached only on success, because ctThrowError always throws for non-OK codes.
		if (debug) {
			writeDebugOut("ctn = " + ctn + ", dad = " + this.dad +
								", sad = " + this.sad + "\n");
			writeDebugOut("<= " + toHexString(responseData) + "\n");
			writeDebugOut("Time: " + (stopTime - startTime) +
								" ms\n\n ");
		}
	}

	/**
	 * Call the library's ct_close function.
	 *
	 * @param ctn   Card Terminal identification number
	 * @throws CTAPIException	CT-API exception
	 */
	public synchronized void ctClose(int ctn) throws CTAPIException {

		if (debug) {
			writeDebugOut("*** CT CLOSE ***\n");
			writeDebugOut("ctn = " + ctn + "\n\n");
		}

		// The ctn is not checked against the tracked list; the library decides whether it is
		// known.
		byte ctapiRC = CtCloseP(ctn, libraryName);
		if (ctapiRC == OK) {
			// removeElement compares with equals, so a new Integer with the same value finds the
			// tracked entry.
			cardTerminalNumber.removeElement(new Integer(ctn));
		}
		else {
			ctThrowError(ctapiRC);
		}
	}

	/**
	 * Retrieves the response data.
	 *
	 * @return The response data.
	 */
	public synchronized byte[] getResponseData() {

		// The array is returned without copying, so callers share it with this object until the
		// next ctData.
		return responseData;
	}

	/**
	 * Retrieves the response data without response's last two state bytes.
	 *
	 * @return The response data without response's last two state bytes.
	 */
	public synchronized byte[] getData() {

		if (responseData == null) {
			return null;
		}

		// A response of exactly two bytes holds only status, so there is no data to return.
		if (responseData.length == 2) {
			return null;
		}
		else {
			// For example, a 5-byte response gives a 3-byte array, and the last two bytes are left
			// for getStateBytes.
			byte[] data = new byte[responseData.length - 2];
			System.arraycopy(responseData, 0, data, 0, responseData.length - 2);
			return data;
		}
	}

	/**
	 * Retrieves the last two state bytes of the response data.
	 *
	 * @return The last two state bytes of the response data.
	 */
	public synchronized byte[] getStateBytes() {

		if (responseData == null) {
			return null;
		}

		byte[] stateBytes = new byte[2];
		// Takes the final two bytes, for example bytes 3 and 4 of a 5-byte response.
		System.arraycopy(responseData, responseData.length - 2, stateBytes, 0, 2);

		return stateBytes;
	}

	/**
	 * Retrieves the source address of the last CT-API function CtData
	 * call.
	 *
	 * @return The source address.
	 */
	public synchronized byte getSad() {

		// Stays -1 until the first successful ctData.
		return sad;
	}

	/**
	 * Retrieves the destination address of the last CT-API function CtData
	 * call.
	 *
	 * @return The destination address.
	 */
	public synchronized byte getDad() {

		return dad;
	}

	/**
     * Set Tcp Parameter
     *
     * @param parameter The Tcp Paremter.
	 * @throws TCP_ParameterException	TCP_Parameter exception
     */
	public synchronized void setTCP_Parameter(TCP_Parameter parameter)
	throws TCP_ParameterException{

		// parameter must not be null. Its port number is passed on without the range check that
		// the other TCP methods apply.
		int ret = CtSetTcpP(parameter.getPn(), parameter.getIpAddress(), parameter.getTcpPort(),
								parameter.getUserName(), parameter.getPassword(), parameter.isEncrypted(),
								libraryName);

		// -5 is reported as "Function not available."; every other non-OK value maps to a generic
		// error.
		if (ret == OK) { return; }
		else if (ret == -5) {
			throw new TCP_ParameterException("Function not available.");
		}
		else {
			throw new TCP_ParameterException("Unknown TCP Parameter Error.");
		}
	}

	/**
     * Get information about the Tcp Parameter by Port Number
     *
     * @param pn The Port Number.
     * @return Tcp Paremter, or <code>null</code> if the library returns -66.
	 * @throws TCP_ParameterException	TCP_Parameter exception
     */
	public synchronized TCP_Parameter getTCP_Parameter(int pn)
	throws TCP_ParameterException {

		TCP_Parameter parameter = new TCP_Parameter();

		// pn >> 8 must lie in 64..127 and the low byte must be zero, so the valid values are
		// 0x4000, 0x4100 up to 0x7F00. For example, 0x4000 (16384) gives 64 and is accepted, while
		// 0x4001 and 0x8000 are rejected. A negative pn shifts to a negative value and is
		// rejected.
		int pnHighByte = pn >> 8;
		if ( (pnHighByte < 64) || (pnHighByte > 127) || ((pn & 0xff) != 0) ) {
			throw new TCP_ParameterException("Invalid port number (pn).");
		}

		int ret = CtGetTcpP(pn, parameter, libraryName);

		// -66 is not treated as an error here; the method returns null instead of throwing.
		if (ret  == OK) { return parameter; }
		else if (ret == -66) { return null; }
		else if (ret == -5) {
			throw new TCP_ParameterException("Function not available.");
		}
		else {
			throw new TCP_ParameterException("Unknown TCP Parameter Error.");
		}
	}

	/**
     * Set Tcp Timeout
     *
     * @param pn The Port Number.
     * @param timeout The Timeout.
	 * @throws TCP_TimeoutException	TCP_Timeout exception
     */
	public synchronized void setTCP_Timeout(int pn, TCP_Timeout timeout)
	throws TCP_TimeoutException {

		// Same port number rule as in getTCP_Parameter.
		int pnHighByte = pn >> 8;
		if ( (pnHighByte < 64) || (pnHighByte > 127) || ((pn & 0xff) != 0) ) {
			throw new TCP_TimeoutException("Invalid port number (pn).");
		}

		// timeout must not be null, and its three fields are passed to the native side as they
		// are.
		int ret = CtSetTcpTimeP(pn, timeout.getKeepaliveTimeout(), timeout.getKeepaliveConnectionTimeout(),
							timeout.getKeepaliveProgramPathAndName(), libraryName);

		if (ret == OK) { return; }
		else if (ret == -5) {
			throw new TCP_TimeoutException("Function not available.");
		}
		else {
			throw new TCP_TimeoutException("Unknown TCP Parameter Error.");
		}
	}

	/**
     * Get Tcp Timeout by Port Number
     *
     * @param pn The Port Number.
     * @return Tcp Timeout
	 * @throws TCP_TimeoutException	TCP_Timeout exception
     */
	public synchronized TCP_Timeout getTCP_Timeout(int pn)
	throws TCP_TimeoutException {
		TCP_Timeout timeoutparam = new TCP_Timeout();

		int pnHighByte = pn >> 8;
		if ( (pnHighByte < 64) || (pnHighByte > 127) || ((pn & 0xff) != 0) ) {
			throw new TCP_TimeoutException("Invalid port number (pn).");
		}

		// timeoutparam is filled in by the native call and is returned only when that call reports
		// OK.
		int ret = CtGetTcpTimeP(pn, timeoutparam, libraryName);
		if (ret == OK) { return timeoutparam; }
		else if (ret == -5) {
			throw new TCP_TimeoutException("Function not available.");
		}
		else {
			throw new TCP_TimeoutException("Unknown TCP Parameter Error.");
		}
	}

	/**
	 * Check the return code of a CTAPI function and
	 * throws a corresponding <code>CTAPIException</code>
	 * for the return code.
	 *
	 * @param ctapiRC The return code.
	 * @throws CTAPIException If <code>ctapiRC</code> contains
	 * a CTAPI error code.
	 */
	private void ctThrowError(byte ctapiRC) throws CTAPIException {

		// Every value except OK throws, so callers can rely on control not returning after a
		// non-OK code.
		switch (ctapiRC) {

			case ERR_HTSI:
				if (debug) {
					writeDebugOut("### CT-API Exception: HTSI Error. ###\n");
				}
				throw new CTAPIException("HTSI Error.");
			case ERR_HOST:
				if (debug) {
					writeDebugOut("### CT-API Exception: Function aborted by Host. ###\n");
				}
				throw new CTAPIException("Function aborted by Host.");
			case ERR_MEMORY:
				if (debug) {
					writeDebugOut("### CT-API Exception: Memory allocation error. ###\n");
				}
				throw new CTAPIException("Memory allocation error.");
			case ERR_TRANS:
				if (debug) {
					writeDebugOut("### CT-API Exception: Communication Error. ###\n");
				}
				throw new CTAPIException("Communication Error.");
			case ERR_CT:
				if (debug) {
					writeDebugOut("### CT-API Exception: Card Terminal Error. ###\n");
				}
				throw new CTAPIException("Card Terminal Error.");
			case ERR_INVALID:
				if (debug) {
					writeDebugOut("### CT-API Exception: Invalid parameter or value. ###\n");
				}
				throw new CTAPIException("Invalid parameter or value.");
			case OK:
				return;
			// Codes other than the six named ones, including positive values, become "Unknown
			// CT-API Error.".
			default:
				if (debug) {
					writeDebugOut("### CT-API Exception: Unknown CT-API Error. ###\n");
				}
				throw new CTAPIException("Unknown CT-API Error.");
		}
	}

	/**
	 * Initialize the debug output. Depending the settings of the
	 * JavaCTAPI.properties file debugging is done or not.
	 *
	 */
	private void initDebugOutput() {

		debug = withDebugOutput();
		if (debug) {
			// If the file cannot be created, debugging is turned off, so writeDebugOut is never
			// called with a null name.
			debugFileName = createDebugOutputFile();
			if (debugFileName == null) {
				debug = false;
				System.out.println("*** Debug output not possible!");
			}
		}
	}

	/**
	 * Debugging is only selected if the entry "debug" in the
	 * JavaCTAPI.properties file has been set to "true".
	 *
     * @return	<code>true</code> if debugging is selected,
     * 			otherwise false.
	 */
	private boolean withDebugOutput() {

		boolean debugging;
		try {
			String debugEntry = getProperty("debug");
			if (debugEntry != null) {
				// "true" in any letter case enables debugging. A missing key, a missing file or a
				// read error disables it.
				debugging = debugEntry.equalsIgnoreCase("true");
			}
			else {
				debugging = false;
			}
		}
		catch (FileNotFoundException e) {
			debugging = false;
		}
		catch (IOException e) {
			debugging = false;
		}
		return debugging;
	}

	/**
	 * Create the debug output file. The output file will be
	 * located in the user home directory.
	 *
     * @return	the file name; otherwise null, if the file could not be created.
	 */
	private String createDebugOutputFile() {

		Date date = new Date();
		// The name is relative: libraryName + "_" + milliseconds + "JniCTorg.debug", for example
		// "CTORG32.dll_<millis>JniCTorg.debug". writeDebugOut rebuilds the full path from
		// user.home.
		String outputFileName = libraryName + "_" +
			date.getTime() + "JniCTorg.debug";
		String userHome = System.getProperty("user.home");

		try {
			// Opened without append, so a new file starts with this header.
			FileOutputStream fos =
				new FileOutputStream(userHome + File.separatorChar + outputFileName);
				DataOutputStream dos = new DataOutputStream(fos);
				dos.writeBytes("*** JniCTorg.dll debug output - " + date.toString() + " ***\n\n");
				dos.writeBytes("CT-API Library        : " + libraryName + "\n");
				dos.writeBytes("CT-INIT function Name : " + ct_initFunctionName + "\n");
				dos.writeBytes("CT-DATA function Name : " + ct_dataFunctionName + "\n");
				dos.writeBytes("CT-CLOSE function Name: " + ct_closeFunctionName + "\n\n");
				dos.close();
				fos.close();
		}
		catch (FileNotFoundException e) {
			outputFileName = null;
		}
		catch (IOException e) {
			outputFileName = null;
		}
		return outputFileName;
	}

	/**
	 * Debug String to the debug file.
	 *
	 * @param s The string to write to the debug file.
	 */
	private void writeDebugOut(String s) {

		String userHome = System.getProperty("user.home");
		try {
			// Reopened in append mode for every message, so each write is closed at once. Write
			// failures are skipped without notice.
			FileOutputStream fos =
				new FileOutputStream(userHome + File.separatorChar + debugFileName, true);
				DataOutputStream dos = new DataOutputStream(fos);
				dos.writeBytes(s);
				dos.close();
				fos.close();
		}
		catch (FileNotFoundException e) {
			// debug output is skipped
		}
		catch (IOException e) {
			// debug output is skipped
		}
	}

	/**
	 * Get the command byte array as String.
	 *
	 * @param command The command Byte array.
	 */
	private String getCommandAsString(byte[] command) {

		String debugString = "";

		if (command == null) {
			debugString += "=> null";
		}
		else {
			debugString += "=> " + toHexString(command);

			// A first byte of 0x20 marks a CT-BCS command, and the second byte names it. Other
			// commands are printed as hex only.
			if (command[0] == (byte)0x20) {
				debugString += "\tCT-BCS: ";
				switch(command[1]) {

					case 0x10: debugString += "Reserved for B1 command";
						break;
					case 0x11: debugString += "RESET CT";
						break;
					case 0x12: debugString += "REQUEST ICC";
						break;
					case 0x13: debugString += "GET STATUS";
						break;
					case 0x14: debugString += "Reserved for B1 command";
						break;
					case 0x15: debugString += "EJECT ICC";
						break;
					case 0x16: debugString += "INPUT";
						break;
					case 0x17: debugString += "OUTPUT";
						break;
					case 0x18: debugString += "PERFORM VERIFICATION";
						break;
					case 0x19: debugString += "MODIFY VERIFICATION DATA";
						break;
					default: debugString += "RFU";
				}
			}
		}

		debugString += "\n";
		return debugString;
	}

	/**
	 * Convert a command byte array in a String.
	 *
	 * @param data The command Byte array.
	 */
	private String toHexString(byte[] data) {

		String hexString = "";

		// Null yields an empty string, so a null response is logged as "<= ".
		if (data == null) {
			return hexString;
		}

		for (int i = 0; i < data.length; i++) {
			// Each byte is followed by a space, including the last one.
			hexString += toHexString(data[i]);
			hexString += " ";
		}
		return hexString;
	}

	/**
	 * Helper method to print a byte value as 2-digit hexadecimal string.
	 * If the value is less than 0x10 a zero will be inserted before the digit.
	 *
	 * @param b The byte value to print.
	 */
	private String toHexString(byte b) {

		String hexString = "";

		// Maps the signed byte to 0..255. For b = -1, b & 0x7F is 127 and adding 128 gives 255,
		// printed as "FF"; b = 5 gives "05".
		int i = b & 0x7F;
		i += ((b < 0) ? 128 : 0);
		if (i < 0x10) {
			hexString = "0";
		}
		hexString = hexString + Integer.toHexString(i).toUpperCase();
		return hexString;
	}
}
