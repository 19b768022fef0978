/*
 * Runs a fixed command sequence against a card terminal through JavaCTAPI and prints each outcome
 * to standard output. main picks the port, the constructor checks it, and mctCheck opens the
 * terminal with ctInit, sends terminal and card commands through ctData, reads each reply with
 * getResponseData and closes with ctClose. Every step judges its reply only by the last two bytes,
 * the status word, and the sequence carries on whatever the outcome. The reset reply sets pc_Mode,
 * which later decides whether the erase step runs, and printResponse hex-dumps the reply data
 * without the status word.
 */
package com.obdatec.io.ct.jni.ctapi.test;

import com.obdatec.io.ct.jni.ctapi.CTAPIException;
import com.obdatec.io.ct.jni.ctapi.JavaCTAPI;

public class HelloCTAPI_HML8xx {

  /**
   * Terminal number and port for this run; the constructor keeps it between 1 and 4.
   */
  private int comPort;
  /**
   * Holds KVK_LESEN or HANDY_LESEN; it starts as HANDY_LESEN and only the RESET CT reply changes
   * it.
   */
  private int pc_Mode;

  /**
   * Values for pc_Mode; only HANDY_LESEN lets the ERASE BINARY step run.
   */
  public static final int KVK_LESEN = 0;
  public static final int HANDY_LESEN = 1;

  public static void main(String[] args) throws CTAPIException {
    int port = 1;
    // A missing argument, or one that is not a number, is swallowed here, so the port stays 1; a
    // CTAPIException from the run still ends main.
    try {
      port = Integer.parseInt(args[0]);
    } catch (Exception ex) {
    }
    HelloCTAPI_HML8xx mct = new HelloCTAPI_HML8xx(port);
    mct.mctCheck();
  }

  public HelloCTAPI_HML8xx(int com_port) {
    // Only 1 to 4 are kept, so for example 0 or 7 both become 1.
    if (com_port > 0 && com_port < 5) {
      comPort = com_port;
    } else {
      comPort = 1;
    }
    pc_Mode = HANDY_LESEN;
  }

  public void mctCheck() throws CTAPIException {
    JavaCTAPI ct = new JavaCTAPI();
    // The same value is the terminal number for every ctData call and for ctClose, and the port
    // for ctInit, so init must come first and close last with this number.
    int card_reader = comPort;
    int destination = JavaCTAPI.CT;
    int source = JavaCTAPI.HOST;

    System.out.println("\n\nSimple test to check the JNI connection...\n");
    System.out.print("Send CT_init (COM "+comPort+")...");
    ct.ctInit(card_reader, comPort);
    System.out.println("OK");
      
    System.out.print("Send RESET CT...");
    destination = JavaCTAPI.CT; // destination is terminal
    source = JavaCTAPI.HOST;    // source is pc
    byte[] reset_ct = new byte[5];
    reset_ct[0] = (byte)0x20;           // CLA (Class byte)
    reset_ct[1] = (byte)0x11;           // INS (Instruction byte)
    reset_ct[2] = (byte)0x00;           // P1  (Parameter byte 1)
    reset_ct[3] = (byte)0x00;           // P2  (Parameter byte 2)
    reset_ct[4] = (byte)0x00;           // Le  (expected length of response data)

    // The addresses are cast because ctData takes bytes; the destination decides whether the
    // terminal or the card in slot 1 handles the command.
    ct.ctData(card_reader, (byte)destination, (byte)source, reset_ct);
    byte[] response = ct.getResponseData();
    // The status word is the last two bytes, so the reply must hold at least two; the comparison
    // uses (byte)0x90 because Java bytes are signed and 0x90 is stored as -112.
    if ((response[response.length-2] == (byte)0x90) &&
      (response[response.length-1] == (byte)0x00)) {
      System.out.println("OK - PC Mode = KVK lesen");
      // A 0x90 0x00 reply switches to KVK_LESEN, which skips ERASE BINARY later; the failed and
      // unexpected branches leave pc_Mode at its initial HANDY_LESEN.
      pc_Mode = KVK_LESEN;
    } else if ((response[response.length-2] == (byte)0x95) &&
      (response[response.length-1] == (byte)0x00)) {
      System.out.println("OK - PC Mode = Handy lesen");
      pc_Mode = HANDY_LESEN;
    } else if ((response[response.length-2] == (byte)0x64) &&
      (response[response.length-1] == (byte)0x00)) {
      System.out.println("*** faild ****");
      System.out.println("Reset not successfull"); // no timeout
    } else { // unexpected response
      System.out.println("*** faild ****");
      // toHexString widens the signed byte to an int, so 0x90 prints as ffffff90 while 0x62 prints
      // as 62.
      System.out.println("Wrong response 0x"+Integer.toHexString(response[response.length-2])+":0x"+Integer.toHexString(response[response.length-1]));
    }

    System.out.print("Send REQUEST ICC 1...");
    destination = JavaCTAPI.CT; // destination is terminal
    source = JavaCTAPI.HOST;    // source is pc
    byte[] request_icc_1 = new byte[6];
    request_icc_1[0] = (byte)0x20;           // CLA (Class byte)
    request_icc_1[1] = (byte)0x12;           // INS (Instruction byte)
    request_icc_1[2] = (byte)0x01;           // P1  (Parameter byte 1)
    request_icc_1[3] = (byte)0x00;           // P2  (Parameter byte 2)
    request_icc_1[4] = (byte)0x01;           // FNr (Profilnummer)
    request_icc_1[5] = (byte)0x01;           // Le  (expected length of response data)

    // A failed or unexpected reply is only printed; the sequence goes on to SELECT FILE
    // regardless.
    ct.ctData(card_reader, (byte)destination, (byte)source, request_icc_1);
    response = ct.getResponseData();
    if ((response[response.length-2] == (byte)0x90) &&
      (response[response.length-1] == (byte)0x00)) {
      System.out.println("OK");
      System.out.println("Synchronous ICC presented, reset succesful");
    } else if ((response[response.length-2] == (byte)0x62) &&
      (response[response.length-1] == (byte)0x00)) {
      System.out.println("*** Warning ****");
      System.out.println("Warning: no card presented within specified time"); // card not presented
    } else if ((response[response.length-2] == (byte)0x64) &&
      (response[response.length-1] == (byte)0x00)) {
      System.out.println("*** faild ****");
      System.out.println("Request not successfull"); // no timeout
    } else { // unexpected response
      System.out.println("*** faild ****");
      System.out.println("Wrong response 0x"+Integer.toHexString(response[response.length-2])+":0x"+Integer.toHexString(response[response.length-1]));
    }

    System.out.print("Send SELECT FILE...");
    // From here on the commands go to the card in slot 1 instead of the terminal.
    destination = JavaCTAPI.ICC1; // destination is card
    source = JavaCTAPI.HOST;      // source is pc
    byte[] select_file = new byte[11];
    select_file[0] = (byte)0x00;           // CLA (Class byte)
    select_file[1] = (byte)0xA4;           // INS (Instruction byte)
    select_file[2] = (byte)0x04;           // P1  (Parameter byte 1)
    select_file[3] = (byte)0x00;           // P2  (Parameter byte 2)
    select_file[4] = (byte)0x06;           // Lc
    select_file[5] = (byte)0xD2;           // RID
    select_file[6] = (byte)0x76;           // RID
    select_file[7] = (byte)0x00;           // RID
    select_file[8] = (byte)0x00;           // RID
    select_file[9] = (byte)0x01;           // AID
    select_file[10] = (byte)0x01;          // Le  (expected length of response data)

    ct.ctData(card_reader, (byte)destination, (byte)source, select_file);
    response = ct.getResponseData();
    if ((response[response.length-2] == (byte)0x90) &&
      (response[response.length-1] == (byte)0x00)) {
      System.out.println("OK");
    } else if ((response[response.length-2] == (byte)0x6A) &&
      (response[response.length-1] == (byte)0x82)) {
      System.out.println("*** faild ****");
      System.out.println("Application not found or ATR/DIR data incorrect"); // File not found
    } else { // unexpected response
      System.out.println("*** faild ****");
      System.out.println("Wrong response 0x"+Integer.toHexString(response[response.length-2])+":0x"+Integer.toHexString(response[response.length-1]));
    }

    System.out.print("Send READ BINARY...");
    destination = JavaCTAPI.ICC1; // destination is card
    source = JavaCTAPI.HOST;      // source is pc
    byte[] read_binary = new byte[5];
    read_binary[0] = (byte)0x00;           // CLA (Class byte)
    read_binary[1] = (byte)0xB0;           // INS (Instruction byte)
    read_binary[2] = (byte)0x00;           // P1  (Parameter byte 1): Offset hi, wenn b7 = 0, b6-b0 sind Bit 14-8
    read_binary[3] = (byte)0x00;           // P2  (Parameter byte 2): Offset li, wenn bit 7 oben = 0, b7-b0 sind Bit 7-0
    // In the short ISO 7816 form an Le of 0x00 asks for up to 256 bytes, read from offset 0 of the
    // selected file.
    read_binary[4] = (byte)0x00;           // Expected length of response data

    ct.ctData(card_reader, (byte)destination, (byte)source, read_binary);
    response = ct.getResponseData();
    if ((response[response.length-2] == (byte)0x90) &&
      (response[response.length-1] == (byte)0x00)) {
      System.out.println("OK");
      // Data bytes are printed only on success and on the 0x62 0x82 end-of-file warning, because
      // in that case a shorter read still returns data.
      printResponse(response);
    } else if ((response[response.length-2] == (byte)0x62) &&
      (response[response.length-1] == (byte)0x82)) {
      System.out.println("*** Warning ****");
      System.out.println("Warning: end of file reached before reading Le bytes");
      printResponse(response);
    } else if ((response[response.length-2] == (byte)0x65) &&
      (response[response.length-1] == (byte)0x01)) {
      System.out.println("*** faild ****");
      System.out.println("Memory failure or data corrupted"); // memory access failed
    } else if ((response[response.length-2] == (byte)0x6B) &&
      (response[response.length-1] == (byte)0x00)) {
      System.out.println("*** faild ****");
      System.out.println("Wrong offset");               // wrong parameter
    } else { // unexpected response
      System.out.println("*** faild ****");
      System.out.println("Wrong response 0x"+Integer.toHexString(response[response.length-2])+":0x"+Integer.toHexString(response[response.length-1]));
    }

    // Runs unless the reset reply was 0x90 0x00, including when the reset failed, because pc_Mode
    // then keeps its initial value.
    if (pc_Mode == HANDY_LESEN) {
      System.out.print("Send ERASE BINARY...");
      destination = JavaCTAPI.ICC1; // destination is card
      source = JavaCTAPI.HOST;      // source is pc
      // Four bytes only, with no Lc, data or Le.
      byte[] erase_binary = new byte[4];
      erase_binary[0] = (byte)0x00;           // CLA (Class byte)
      erase_binary[1] = (byte)0x0E;           // INS (Instruction byte)
      erase_binary[2] = (byte)0x00;           // P1  (Parameter byte 1)
      erase_binary[3] = (byte)0x00;           // P2  (Parameter byte 2)

      ct.ctData(card_reader, (byte)destination, (byte)source, erase_binary);
      response = ct.getResponseData();
      if ((response[response.length-2] == (byte)0x90) &&
        (response[response.length-1] == (byte)0x00)) {
        System.out.println("OK");
      } else if ((response[response.length-2] == (byte)0x69) &&
        (response[response.length-1] == (byte)0x86)) {
        System.out.println("*** faild ****");
        System.out.println("No data selected"); // no EF selected
      } else if ((response[response.length-2] == (byte)0x65) &&
        (response[response.length-1] == (byte)0x00)) {
        System.out.println("*** faild ****");
        System.out.println("Erasure failed"); // memory access failed
      } else if ((response[response.length-2] == (byte)0x6B) &&
        (response[response.length-1] == (byte)0x00)) {
        System.out.println("*** faild ****");
        System.out.println("Wrong parameter");  // wrong parameters
      } else { // unexpected response
        System.out.println("*** faild ****");
        System.out.println("Wrong response 0x"+Integer.toHexString(response[response.length-2])+":0x"+Integer.toHexString(response[response.length-1]));
      }
    }
    
    System.out.print("Send EJECT ICC...");
    destination = JavaCTAPI.CT; // destination is terminal
    source = JavaCTAPI.HOST;    // source is pc
    byte[] eject_icc = new byte[6];
    eject_icc[0] = (byte)0x20;           // CLA (Class byte)
    eject_icc[1] = (byte)0x15;           // INS (Instruction byte)
    eject_icc[2] = (byte)0x01;           // P1  (Parameter byte 1)
    eject_icc[3] = (byte)0x01;           // P2  (Parameter byte 2)
    eject_icc[4] = (byte)0x01;           // FNr (Profilnummer)
    eject_icc[5] = (byte)0x01;           // Le  (expected length of response data)

    // Both 0x90 0x00 and 0x90 0x01 count as success; the second is reported as the card having
    // been removed.
    ct.ctData(card_reader, (byte)destination, (byte)source, eject_icc);
    response = ct.getResponseData();
    if ((response[response.length-2] == (byte)0x90) &&
      (response[response.length-1] == (byte)0x00)) {
      System.out.println("OK");
    } else if ((response[response.length-2] == (byte)0x90) &&
      (response[response.length-1] == (byte)0x01)) {
      System.out.println("OK");
      System.out.println("Card removed"); // with user interaction
    } else if ((response[response.length-2] == (byte)0x62) &&
      (response[response.length-1] == (byte)0x00)) {
      System.out.println("*** Warning ****");
      System.out.println("Warning: card not removed within specified time"); // no response from user
    } else { // unexpected response
      System.out.println("*** faild ****");
      System.out.println("Wrong response 0x"+Integer.toHexString(response[response.length-2])+":0x"+Integer.toHexString(response[response.length-1]));
    }
    
    System.out.print("Send CT_close...");
    // Reached even when earlier steps failed, but not if any JavaCTAPI call has thrown a
    // CTAPIException.
    ct.ctClose(card_reader); 
    System.out.println("OK");
    System.out.println("done.");
  }

  private void printResponse(byte[] response) {
    
    String s;
    System.out.print("Response: "); 
    // Stops two bytes short of the end so the status word is not printed; a reply that holds only
    // the status word prints an empty list.
    for (int i= 0; i<response.length-2; i++) {
      // toHexString works on the sign-extended int and gives one to eight digits, so the branches
      // pad or trim to exactly two: 5 gives 05, 0x4A gives 4a, and (byte)0xD2 gives ffffffd2,
      // which is cut to d2.
      s = Integer.toHexString(response[i]);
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
