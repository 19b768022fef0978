package com.obdatec.io.ct.jni.ctapi.test;

import com.obdatec.io.ct.jni.ctapi.CTAPIException;
import com.obdatec.io.ct.jni.ctapi.JavaCTAPI;

public class HelloCTAPI_MCT50xx {

  private int comPort;

  public static void main(String[] args) throws CTAPIException {
    int port = 1;
    try {
      port = Integer.parseInt(args[0]);
    } catch (Exception ex) {
    }
    HelloCTAPI_MCT50xx mct = new HelloCTAPI_MCT50xx(port);
    mct.mctCheck();
  }

  public HelloCTAPI_MCT50xx(int com_port) {
    // Unlike the HML8xx test, 0 is kept here. Only values outside 0 to 4 become 1.
    if (com_port >= 0 && com_port < 5) {
      comPort = com_port;
    } else {
      comPort = 1;
    }
  }

  public void mctCheck() throws CTAPIException {
    JavaCTAPI ct = new JavaCTAPI();
    int card_reader = comPort;
    int destination = JavaCTAPI.CT;
    int source = JavaCTAPI.HOST;

    System.out.println("\n\nSay Hello to the Card Terminal...\n");
    System.out.println("Send CT_init (COM "+comPort+")...");
    ct.ctInit(card_reader, comPort);

    System.out.println("Send RESET CT...");
    destination = JavaCTAPI.CT; // destination is terminal
    source = JavaCTAPI.HOST;    // source is pc
    byte[] reset_ct = new byte[5];
    reset_ct[0] = (byte)0x20;           // CLA (Class byte)
    reset_ct[1] = (byte)0x11;           // INS (Instruction byte)
    reset_ct[2] = (byte)0x00;           // P1  (Parameter byte 1)
    reset_ct[3] = (byte)0x00;           // P2  (Parameter byte 2)
    reset_ct[4] = (byte)0x00;           // Le  (expected length of response data)

    ct.ctData(card_reader, (byte)destination, (byte)source, reset_ct);
    byte[] response = ct.getResponseData();
    if (!((response[response.length-2] == (byte)0x90) && // check sw1 and sw2
      (response[response.length-1] == (byte)0x00))) {
      System.out.println("RESET CT command failed.");
    }
    // Pauses 1.5 s before the next command is sent.
    msleep(1500);

    System.out.println("Send a message to the display...");
    destination = JavaCTAPI.CT; // destination is terminal
    source = JavaCTAPI.HOST;    // source is pc
    String message = "Test the Java       CT-API binding...";
    // Seven header bytes precede the text, so the 37-character message needs a 44-byte buffer.
    byte[] output = new byte[message.length()+7];
    output[0] = (byte)0x20;            // CLA (Class byte)
    output[1] = (byte)0x17;            // INS (Instruction byte)
    output[2] = (byte)0x40;            // Ouput device 0x40 (display)
    output[3] = (byte)0x00;            // reserved
    // Counts the 'P' tag and the length byte along with the text, so 37 + 2 = 39. The cast keeps
    // only the low 8 bits, so the text must stay at 253 characters or fewer.
    output[4] = (byte)(message.length()+2);// length subsequent data
    output[5] = (byte)'P';             // text file type (ASCII)
    output[6] = (byte)message.length();// length of message
    for (int i= 0; i<message.length(); i++) { // copy message content to buffer
      // Each char is cut to its low 8 bits, so only single-byte characters arrive unchanged.
      output[i+7] = (byte)message.charAt(i);
    }

    ct.ctData(card_reader, (byte)destination, (byte)source, output);
    response = ct.getResponseData();
    if (!((response[response.length-2] == (byte)0x90) && // check sw1 and sw2
      (response[response.length-1] == (byte)0x00))) {
      System.out.println("OUTPUT command failed.");
    }
    msleep(1500);

    System.out.println("Send an invalid APDU...");
    destination = JavaCTAPI.CT; // destination is terminal
    source = JavaCTAPI.HOST;    // source is pc
    // REQUEST ICC with P1 and P2 of 0 and no further bytes. The terminal is expected to reject it
    // with 6A 00.
    byte[] request_icc_1 = new byte[4];
    request_icc_1[0] = (byte)0x20;           // CLA (Class byte)
    request_icc_1[1] = (byte)0x12;           // INS (Instruction byte)
    request_icc_1[2] = (byte)0x00;           // P1  (Parameter byte 1)
    request_icc_1[3] = (byte)0x00;           // P2 (Parameter byte 2)

    ct.ctData(card_reader, (byte)destination, (byte)source, request_icc_1);
    response = ct.getResponseData();
    if ((response[response.length-2] == (byte)0x6A) && // check sw1 and sw2
      (response[response.length-1] == (byte)0x00)) {
      System.out.println("Got expected error response, good.");
    } else { // unexpected response
      System.out.println("Wrong response 0x"+Integer.toHexString(response[response.length-2])+":0x"+Integer.toHexString(response[response.length-1]));
    }

    System.out.println("Send REQUEST ICC1...");
    destination = JavaCTAPI.CT; // destination is terminal
    source = JavaCTAPI.HOST;    // source is pc
    String prompt = "Please insert card  into ICC 1";
    byte[] request_icc_1_with_text = new byte[10+prompt.length()];
    request_icc_1_with_text[0] = (byte)0x20;     // CLA (Class byte)
    request_icc_1_with_text[1] = (byte)0x12;     // INS (Instruction byte)
    request_icc_1_with_text[2] = (byte)0x01;     // P1  (Parameter byte 1: ICC1)
    request_icc_1_with_text[3] = (byte)0x01;     // P2 (Parameter byte 2: show ATR)
    // Counts the five tag and length bytes at indices 5 to 9 plus the prompt. A 30-character
    // prompt gives 35, in a 40-byte buffer.
    request_icc_1_with_text[4] = (byte)(5+prompt.length());// length of subsequent data
    request_icc_1_with_text[5] = (byte)0x80;     // text file type (mandatory)
    request_icc_1_with_text[6] = (byte)0x01;     // length of subsequent data
    request_icc_1_with_text[7] = (byte)0x0A;     // mandatory text
    // 0x50 is 'P', the same text tag the display command uses.
    request_icc_1_with_text[8] = (byte)0x50;     // text file type (ASCII)
    request_icc_1_with_text[9] = (byte)prompt.length();// length of message
    for (int i= 0; i<prompt.length(); i++) {   // copy message content to buffer
      request_icc_1_with_text[i+10] = (byte)prompt.charAt(i);
    }

    ct.ctData(card_reader, (byte)destination, (byte)source, request_icc_1_with_text);
    response = ct.getResponseData();
    if ((response[response.length-2] == (byte)0x90) && // 0x90, 0x00: SYNC ICC
      (response[response.length-1] == (byte)0x00)) {
      System.out.println("Synchronous ICC presented, reset succesful");
      // The ATR is the response minus its trailing status word. It is printed for 90 00, 90 01 and
      // 62 01, but not for 62 00, where no card was presented.
      printATR(response);
    } else if ((response[response.length-2] == (byte)0x90) && // 0x90, 0x01: ASYNC ICC
      (response[response.length-1] == (byte)0x01)) {
      System.out.println("Asynchronous ICC presented, reset succesful");
      printATR(response);
    } else if ((response[response.length-2] == (byte)0x62) && // more than one card
      (response[response.length-1] == (byte)0x01)) {
      System.out.println("Warning: ICC already present and activated");
      printATR(response);
    } else if ((response[response.length-2] == (byte)0x62) && // no card presented
      (response[response.length-1] == (byte)0x00)) {
      System.out.println("Warning: no card presented within specified time");
    } else { // unexpected response
      System.out.println("Wrong response 0x"+Integer.toHexString(response[response.length-2])+":0x"+Integer.toHexString(response[response.length-1]));
    }

    destination = JavaCTAPI.CT; // destination is terminal
    source = JavaCTAPI.HOST;    // source is pc
    byte[] output_reset = new byte[7];
    output_reset[0] = (byte)0x20;            // CLA (Class byte)
    output_reset[1] = (byte)0x17;            // INS (Instruction byte)
    output_reset[2] = (byte)0x40;            // Ouput device 0x40 (display)
    output_reset[3] = (byte)0x00;            // reserved
    output_reset[4] = (byte)0x02;// length subsequent data
    output_reset[5] = (byte)'P';             // text file type (ASCII, one line)
    // Empty text: the two data bytes counted in byte 4 are only the 'P' tag and this length of 0.
    output_reset[6] = (byte)0x00;

    ct.ctData(card_reader, (byte)destination, (byte)source, output_reset);
    response = ct.getResponseData();
    if (!((response[response.length-2] == (byte)0x90) && // check sw1 and sw2
      (response[response.length-1] == (byte)0x00))) {
      System.out.println("Reset display text failed.");
    }
    System.out.println("Send CT_close...");
    ct.ctClose(card_reader);
    System.out.println("done.");
  }

  /**
   * Busy-waits on the wall clock and keeps a CPU busy for the whole period. Zero or negative msec
   * returns at once.
   */
  private void msleep(int msec) {
    long clock = System.currentTimeMillis();
    long stop = clock + msec;

    while (clock < stop) {
      clock = System.currentTimeMillis();
    }
  }

  private void printATR(byte[] atr) {
    String s;
    System.out.print("ATR: "); 
    for (int i= 0; i<atr.length-2; i++) {
      // Same sign-extension handling as in the HML8xx helper: (byte)0xC0 gives "ffffffc0" and
      // prints as "c0".
      s = Integer.toHexString(atr[i]);
      if (s.length() < 2) {
        System.out.print("0" + s + " ");
      } else if (s.length()==2) {
        System.out.print(s + " ");
      } else {
        System.out.print(s.substring(s.length()-2)+" ");
      }
    }
    System.out.println();
  }
}
