/*
 * Runs a fixed test session against a card terminal reached over TCP through the JavaCTAPI
 * binding, with all connection settings taken from six command-line arguments. main copies the
 * arguments into static fields, the constructor loads them into a TCP_Parameter and a TCP_Timeout,
 * and mctCheck hands both to JavaCTAPI for port pn and reads them back before opening terminal
 * ctn. mctCheck then sends five APDUs in turn, prints each command and response in hex, and judges
 * each response by its last two bytes. It ends by closing the terminal and releasing the native
 * library. Errors print a message; bad or missing arguments print the usage text.
 */
package com.obdatec.io.ct.jni.ctapi.test;

import com.obdatec.io.ct.jni.ctapi.CTAPIException;
import com.obdatec.io.ct.jni.ctapi.JavaCTAPI;
import com.obdatec.io.ct.jni.ctapi.TCP_Parameter;
import com.obdatec.io.ct.jni.ctapi.TCP_ParameterException;
import com.obdatec.io.ct.jni.ctapi.TCP_Timeout;
import com.obdatec.io.ct.jni.ctapi.TCP_TimeoutException;

public class HelloCTAPI_MCT5xxx_LAN {

    /**
     * Port number shared by every call below, so the parameters, the timeouts and ctInit all refer
     * to the same TCP port slot.
     */
    private static int pn = TCP_Parameter.PORT_TCP1;
    /**
     * These static fields are filled only by main, and the constructor reads them, so an instance
     * built without main having run sees null strings and zero numbers.
     */
    private static String ipAddress;
    private static int tcpPort;
    private static String userName;
    private static String password;
    /**
     * Filled by the constructor, then replaced in mctCheck by the object JavaCTAPI reports back
     * for pn.
     */
    private TCP_Parameter tcpParams = new TCP_Parameter();
    private static int tcpTimeout_sec;
    private static int tcpConnectionTimeout;
    /**
     * Filled by the constructor, then replaced in mctCheck by the object JavaCTAPI reports back
     * for pn.
     */
    private TCP_Timeout tcpTimeout = new TCP_Timeout();

    public static void main(String[] args) {

        try 
        {
            // Arguments are positional: IP address, port, user name, password, keepalive timeout,
            // connection timeout. With fewer than six, or a non-numeric port or timeout, an
            // exception is thrown here and main ends by printing the usage text.
            ipAddress = args[0];
            tcpPort = Integer.parseInt(args[1]);
            userName = args[2];
            password = args[3];
            tcpTimeout_sec = Integer.parseInt(args[4]);
            tcpConnectionTimeout = Integer.parseInt(args[5]);
            
            // The instance is built only after every static field is set, because the constructor
            // copies those fields into the parameter objects.
            HelloCTAPI_MCT5xxx_LAN my_HelloCTAPI_MCT5xxx_LAN = new HelloCTAPI_MCT5xxx_LAN();
            my_HelloCTAPI_MCT5xxx_LAN.mctCheck();
        }
        catch (CTAPIException e) {
            System.out.println("CTAPIException: " + e.getMessage());
        }
        catch (TCP_ParameterException e) {
            System.out.println("TCP_ParameterException: " + e.getMessage());
        }
        catch (TCP_TimeoutException e) {
            System.out.println("TCP_TimeoutException: " + e.getMessage());
        }
        catch (Exception e) {
            // Reached for any exception not caught above, such as a missing argument or a number
            // that does not parse, so a runtime failure inside mctCheck also ends in the usage
            // text rather than in its own message.
            printUsage();
        }        
    }

    /**
     * Constructor
     */
    public HelloCTAPI_MCT5xxx_LAN() throws TCP_ParameterException, TCP_TimeoutException
    {
        // set TCP parameters
        try {
            // A rejected value is printed as a stack trace and passed on to main, so no
            // terminal is configured with partial settings.
            tcpParams.setPn(pn);
            tcpParams.setIpAddress(ipAddress);
            tcpParams.setTcpPort(tcpPort);
            tcpParams.setUserName(userName);
            tcpParams.setPassword(password);
        } catch (TCP_ParameterException e) {e.printStackTrace(); throw e;}
        
        // set TCP Timeout parameters
        try {
            // Per the usage text, the first value is in seconds (5-7200) and the second in
            // milliseconds (0-7200000).
            tcpTimeout.setKeepaliveTimeout(tcpTimeout_sec);
            tcpTimeout.setKeepaliveConnectionTimeout_ms(tcpConnectionTimeout);
        } catch (TCP_TimeoutException e) {e.printStackTrace(); throw e;}
    }

    /**
     * Check a generic CardTerminal
     */
    public void mctCheck() throws CTAPIException, TCP_ParameterException, TCP_TimeoutException  
    {
        JavaCTAPI         ctapi;
        // Terminal number used for ctInit, every ctData and ctClose, so all commands go to the one
        // terminal opened here.
        int               ctn = 1;
       
        System.out.println();
        System.out.println("Say Hello to the Card Terminal!");
        System.out.println("===============================");
        System.out.println();

        // create the CT-API object
        ctapi = new JavaCTAPI();

        /**************************************************/
        /*        Set TCP Parameter                       */
        /**************************************************/
        System.out.print("Send setTCP_Parameter ... ");
        // The parameters are stored for port pn before ctInit opens a terminal on that port. An
        // exception from this or any later call skips every remaining step, including ctClose and
        // releaseNativeLibrary.
        ctapi.setTCP_Parameter(tcpParams);
        System.out.println("OK");
        
        System.out.print("Send getTCP_Parameter ... ");
        // What is printed is what JavaCTAPI returns for pn, not the values passed in, so the
        // output shows what the library kept.
        tcpParams = ctapi.getTCP_Parameter(pn);
        System.out.println("OK");
        System.out.println();
        printTCP_Parameter(tcpParams);
        
        /**************************************************/
        /*        Set TCP Timeout Parameter               */
        /**************************************************/
        System.out.print("Send setTCP_Timeout ..... ");
        // Like the TCP parameters, the timeouts are set and read back for pn before ctInit.
        ctapi.setTCP_Timeout(pn, tcpTimeout);
        System.out.println("OK");
        
        System.out.print("Send getTCP_Timeout ..... ");
        tcpTimeout = ctapi.getTCP_Timeout(pn);
        System.out.println("OK");
        System.out.println();
        printTCP_Timeout_Parameter(tcpTimeout);

        // open a CardTerminal
        System.out.print("Send CT_init (ctn= " + ctn + " pn= " + pn + ") ... ");
        // Opens terminal ctn on port pn; it must precede every ctData call below, which all pass
        // ctn.
        ctapi.ctInit(ctn, pn);
        System.out.println("OK");

        System.out.println();

        // RESET CT
        // ~~~~~~~~
        System.out.println("Send RESET CT:");
        System.out.println("--------------");

        // Each command in this method is addressed to the terminal itself (CT) from the host
        // (HOST), not to a card slot.
        int resetDad = JavaCTAPI.CT;
        int resetSad = JavaCTAPI.HOST;
        byte[] resetResponse = null;
        // Five bytes: four header bytes and a trailing zero byte, with no data field.
        byte[] resetApdu = {(byte) 0x20, (byte) 0x11, (byte) 0x00,
                (byte) 0x00, (byte) 0x00
        };
        printAPDU(resetApdu, true);

        ctapi.ctData(ctn, (byte) resetDad, (byte) resetSad, resetApdu);

        resetResponse = ctapi.getResponseData();
        printAPDU(resetResponse, false);

        // The status is the last two bytes of the response, and 90 00 is taken as success; a
        // response shorter than two bytes would make this indexing throw.
        if (resetResponse[resetResponse.length - 2] != (byte) 0x90
          || resetResponse[resetResponse.length - 1] != (byte) 0x00) {
            System.out.println("RESET CT command failed.");
        }

        // Gives the terminal 1.5 seconds before the next command.
        msleep (1500);

        // OUTPUT
        // ~~~~~~
        System.out.println();
        System.out.println("Send a message to the display:");
        System.out.println("------------------------------");

        int outputDad = JavaCTAPI.CT;
        int outputSad = JavaCTAPI.HOST;
        byte[] outputResponse = null;

        String testMessage = "Test the Java       CT-API binding...";
        // Five header bytes, the 0x50 tag and a length byte precede the text. The 37-character
        // message gives a 44-byte array with 39 in byte 4 (text plus tag and length byte) and 37
        // in byte 6.
        byte[] outputApdu = new byte[testMessage.length() + 7];
        outputApdu[0] = (byte) 0x20;
        outputApdu[1] = (byte) 0x17;
        outputApdu[2] = (byte) 0x40;
        outputApdu[3] = (byte) 0x00;
        outputApdu[4] = (byte) (testMessage.length() + 2);
        outputApdu[5] = (byte) 0x50;
        outputApdu[6] = (byte) testMessage.length();

        // Each char is cast to a byte, keeping only its low 8 bits, which matches the text only
        // for characters up to 0xFF.
        for (int i = 0; i < testMessage.length(); i++) {
            outputApdu[i + 7] = (byte) testMessage.charAt(i);
        }

        printAPDU(outputApdu, true);

        ctapi.ctData(ctn, (byte) outputDad, (byte) outputSad, outputApdu);

        outputResponse = ctapi.getResponseData();
        printAPDU(outputResponse, false);

        if (outputResponse[outputResponse.length - 2] != (byte) 0x90
          || outputResponse[outputResponse.length - 1] != (byte) 0x00) {
            System.out.println("OUTPUT command failed.");
        }

        msleep (1500);

        // invalid command
        // ~~~~~~~~~~~~~~~
        System.out.println();
        System.out.println("Send an invalid APDU:");
        System.out.println("---------------------");

        int invCmdDad = JavaCTAPI.CT;
        int invCmdSad = JavaCTAPI.HOST;
        byte[] invCmdResponse = null;

        // Same first two bytes as the REQUEST ICC command below, but only the four header bytes
        // with no length or data, so the terminal is expected to reject it.
        byte[] invalidApdu = new byte[4];
        invalidApdu[0] = (byte) 0x20;
        invalidApdu[1] = (byte) 0x12;
        invalidApdu[2] = (byte) 0x00;
        invalidApdu[3] = (byte) 0x00;

        printAPDU(invalidApdu, true);

        ctapi.ctData(ctn, (byte) invCmdDad, (byte) invCmdSad, invalidApdu);

        invCmdResponse = ctapi.getResponseData();
        printAPDU(invCmdResponse, false);

        // Only the status 6A 00 counts as the expected rejection; any other status, including 90
        // 00, is printed as a wrong response.
        if ( invCmdResponse[invCmdResponse.length - 2] == (byte) 0x6A
          && invCmdResponse[invCmdResponse.length - 1] == (byte) 0x00) {
            System.out.println("Got expected error response, good.");
        }
        else {
            System.out.println("Wrong response 0x"
              + Integer.toHexString(invCmdResponse[invCmdResponse.length - 2])
              + ":0x"
              + Integer.toHexString(invCmdResponse[invCmdResponse.length - 1])
            );
        }

        // REQUEST ICC
        // ~~~~~~~~~~~
        System.out.println();
        System.out.println("Send REQUEST ICC1:");
        System.out.println("------------------");

        int requestIccDad = JavaCTAPI.CT;
        int requestIccSad = JavaCTAPI.HOST;
        byte[] requestIccResponse = null;

        String messageOnDisplay = "Please insert card  into ICC 1";
        // Five header bytes, then five bytes for the 0x80 field (tag, length 1, timeout) and the
        // 0x50 tag with its length byte, then the text. The 30-character message gives a 40-byte
        // array.
        byte[] requestIccApdu = new byte[5 + 5 + messageOnDisplay.length()];
        requestIccApdu[0] = (byte) 0x20;
        requestIccApdu[1] = (byte) 0x12;
        requestIccApdu[2] = (byte) 0x01;
        requestIccApdu[3] = (byte) 0x01;
        // The length byte counts everything after the header: 5 + 30 = 35 for the message used
        // here.
        requestIccApdu[4] = (byte) (5 + messageOnDisplay.length());
        requestIccApdu[5] = (byte) 0x80;
        requestIccApdu[6] = (byte) 0x01;
        requestIccApdu[7] = (byte) 10; // timeout
        requestIccApdu[8] = (byte) 0x50;
        requestIccApdu[9] = (byte) messageOnDisplay.length();

        for (int i = 0; i < messageOnDisplay.length(); i++) {
            requestIccApdu[i + 10] = (byte) messageOnDisplay.charAt(i);
        }

        printAPDU(requestIccApdu, true);

        ctapi.ctData(ctn, (byte) requestIccDad, (byte) requestIccSad, requestIccApdu);

        requestIccResponse = ctapi.getResponseData();
        printAPDU(requestIccResponse, false);

        // The four known status words are checked in turn; the three that report an activated card
        // also print the returned data as the ATR, while 62 00 (no card in time) prints none.
        if ( requestIccResponse[requestIccResponse.length - 2] == (byte) 0x90
          && requestIccResponse[requestIccResponse.length - 1] == (byte) 0x00) {
            System.out.println("Synchronous ICC presented, reset succesful");
            printATR(requestIccResponse);
        }
        else if ( requestIccResponse[requestIccResponse.length - 2] == (byte) 0x90
          && requestIccResponse[requestIccResponse.length - 1] == (byte) 0x01) {
            System.out.println("Asynchronous ICC presented, reset succesful");
            printATR(requestIccResponse);
        }
        else if ( requestIccResponse[requestIccResponse.length - 2] == (byte) 0x62
          && requestIccResponse[requestIccResponse.length - 1] == (byte) 0x01) {
            System.out.println("Warning: ICC already present and activated");
            printATR(requestIccResponse);
        }
        else if ( requestIccResponse[requestIccResponse.length - 2] == (byte) 0x62
          && requestIccResponse[requestIccResponse.length - 1] == (byte) 0x00) {
            System.out.println("Warning: no card presented within specified time");
        }
        else {
            System.out.println("Wrong response 0x"
              + Integer.toHexString(requestIccResponse[requestIccResponse.length - 2])
              + ":0x"
              + Integer.toHexString(requestIccResponse[requestIccResponse.length - 1])
            );
        }

        // Reset Display Text
        // ~~~~~~~~~~~~~~~~~~
        System.out.println();
        System.out.println("Clear the card terminal display:");
        System.out.println("--------------------------------");

        int clearDisplayDad = JavaCTAPI.CT;
        int clearDisplaySad = JavaCTAPI.HOST;
        byte[] clearDisplayResponse = null;

        // The display command again, now with the 0x50 tag and a text length of zero, so no text
        // follows and the array ends after seven bytes.
        byte[] clearDisplayApdu = new byte[7];
        clearDisplayApdu[0] = (byte) 0x20;
        clearDisplayApdu[1] = (byte) 0x17;
        clearDisplayApdu[2] = (byte) 0x40;
        clearDisplayApdu[3] = (byte) 0x00;
        clearDisplayApdu[4] = (byte) 0x02;
        clearDisplayApdu[5] = (byte) 0x50;
        clearDisplayApdu[6] = (byte) 0x00;

        printAPDU(clearDisplayApdu, true);

        ctapi.ctData(ctn, (byte) clearDisplayDad, (byte) clearDisplaySad, clearDisplayApdu);

        clearDisplayResponse = ctapi.getResponseData();
        printAPDU(clearDisplayResponse, false);

        if (clearDisplayResponse[clearDisplayResponse.length - 2] != (byte) 0x90
          || clearDisplayResponse[clearDisplayResponse.length - 1] != (byte) 0x00) {
          System.out.println("Reset display text failed.");
        }


        // close the CardTerminal
        System.out.println();
        System.out.print("Send CT_close ( ctn = " + ctn + " ) ..... ");
        // Closes terminal ctn before the native library is released, the last two calls on ctapi.
        ctapi.ctClose(ctn);
        System.out.println("OK");

        // all calls are done
        System.out.println();
        System.out.print("Send release native library ... ");
        ctapi.releaseNativeLibrary();
        System.out.println("OK");

        System.out.println();
        System.out.println("===============================");
    }

    /**
     * Waits by spinning on the clock instead of sleeping, so the CPU stays busy until millis have
     * passed; zero or a negative value returns at once.
     */
    private void msleep (int millis) {

        long t = System.currentTimeMillis();
        long goal = t + millis;
        while (t < goal) {
            t = System.currentTimeMillis();
        }
    }

    private void printATR (byte[] responseApdu) {
        System.out.print("ATR: ");

        // Prints every byte except the last two, which hold the status, so only the data before
        // the status is shown.
        for (int i=0; i < responseApdu.length -2; i++) {
            // Integer.toHexString works on the sign-extended int, so a byte 0x05 gives "5" and is
            // padded to "05", while 0x90 gives "ffffff90" and is cut to its last two characters
            // "90".
            String byteval = Integer.toHexString(responseApdu[i]);
            if (byteval.length() < 2) {
                System.out.print("0" +byteval + " ");
            }
            else if (byteval.length() == 2) {
                System.out.print(byteval + " ");
            }
            else {
                System.out.print(byteval.substring(byteval.length() -2) + " ");
            }
        }

        System.out.println();
    }


    /**
     * outbound true marks a command sent (=>), false a response received (<=). The hex formatting
     * is the same as in printATR.
     */
    private void printAPDU (byte[] apdu, boolean outbound) {
        if (outbound) {
            System.out.print(" => ");
        }
        else {
            System.out.print(" <= ");
        }

        // All bytes are printed, including the two status bytes of a response, each as two hex
        // digits and a space.
        for (int i=0; i<apdu.length; i++) {
            String byteval = Integer.toHexString(apdu[i]);
            if (byteval.length() < 2) {
                System.out.print("0" +byteval + " ");
            }
            else if (byteval.length() == 2) {
                System.out.print(byteval + " ");
            }
            else {
                System.out.print(byteval.substring(byteval.length() -2) + " ");
            }
        }
        System.out.println();
    }

    private static void printUsage() {
        System.out.println("Usage:");
        System.out.println("java ... com.obdatec.io.ct.jni.ctapi.test.HelloCTAPI_MCT5xxx_LAN <IP-Address> <TCP-Port> <Username> <Password> <Keepalive-Timeout> <Keepalive-ConnectionTimeout>");
        System.out.println();
        System.out.println("<IP-Address>                  - e.g. 192.168.1.1");
        System.out.println("<TCP-Port>                    - e.g. 9700");
        System.out.println("<Username>                    - e.g. ctuser");
        System.out.println("<Password>                    - e.g. changeme");
        System.out.println("<Keepalive-Timeout>           - e.g. 30   (5-7200 sec)");
        System.out.println("<Keepalive-ConnectionTimeout> - e.g. 1000 (0-7200000 ms)");
        System.out.println();
    }
    
    private void printTCP_Parameter(TCP_Parameter tcpParams)
    {
        // A null object is reported instead of dereferenced, so a read-back that returns null
        // still lets the run continue.
        if (tcpParams == null)
        {
            System.out.println("TCP Parameter = null");
        }
        else
        {
            System.out.println("User Name   : " + tcpParams.getUserName());
            // the password is masked so it does not appear in the output
            System.out.println("Password    : " + (tcpParams.getPassword() == null ? "null" : "********"));
            System.out.println("IP Address  : " + tcpParams.getIpAddress());
            System.out.println("TCP Port    : " + tcpParams.getTcpPort());
            System.out.println("Is Encrypted: " + tcpParams.isEncrypted());
            System.out.println();
        }
    }
    
    private void printTCP_Timeout_Parameter(TCP_Timeout tcpTimeoutParams)
    {
        if (tcpTimeoutParams == null)
        {
            System.out.println("TCP Timeout Parameter = null");
        }
        else
        {
            System.out.println("Keepalive-Timeout           : " + tcpTimeoutParams.getKeepaliveTimeout());
            System.out.println("Keepalive-ConnectionTimeout : " + tcpTimeoutParams.getKeepaliveConnectionTimeout());
            System.out.println("IP Address                  : " + tcpParams.getIpAddress());
            System.out.println();
        }
    }
}
