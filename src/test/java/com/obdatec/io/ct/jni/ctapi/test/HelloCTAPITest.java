/*
 * Runs each sample program's main with a port number or with connection arguments, captures what
 * it writes to System.out, and checks key lines against the card file set up through StubHome. The
 * capture swaps System.out for a UTF-8 buffer and restores it in a finally block, so a program
 * that throws does not leave later tests printing into the buffer.
 */
package com.obdatec.io.ct.jni.ctapi.test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.obdatec.io.ct.jni.ctapi.StubHome;

/**
 * Runs each program through its main against the stand-in terminal and reads what it prints.
 */
class HelloCTAPITest extends StubHome {

	/** A synchronous memory card: its ATR, then its data file ("Hello card"). */
	private static final String SYNCHRONOUS_CARD = "A2 13 10 91\n48 65 6C 6C 6F\n20 63 61 72 64\n";

	/** Runs the program and returns what it printed to System.out. */
	private static String output(Executable program) throws Throwable {
		// Kept so the finally block can put it back even when the program throws.
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With autoflush on, each println reaches the buffer at once, and the same charset decodes
		// the buffer at the end.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			program.execute();
		}
		finally {
			System.setOut(saved);
		}
		return out.toString("UTF-8");
	}

	@Test
	void eco5000WithoutCardReportsNoCard() throws Throwable {
		// No card file is written, so the program's wait for a card ends in a warning, and it
		// still closes the terminal.
		String out = output(() -> HelloCTAPI_ECO5000.main(new String[] {"2"}));

		assertTrue(out.contains("Send CT_init (COM 2)...\nSend RESET CT...\nSend an invalid APDU...\n"
			+ "Got expected error response, good.\n"));
		assertTrue(out.contains("Warning: no card presented within specified time\n"));
		assertTrue(out.endsWith("Send CT_close...\ndone.\n"));
	}

	@Test
	void mct50xxShowsTextAndReadsASynchronousCard() throws Throwable {
		insertCard(SYNCHRONOUS_CARD);
		String out = output(() -> HelloCTAPI_MCT50xx.main(new String[] {"3"}));

		assertFalse(out.contains("failed"));
		assertTrue(out.contains("Synchronous ICC presented, reset succesful\nATR: a2 13 10 91 \n"));
		assertTrue(out.endsWith("done.\n"));
	}

	@Test
	void hml8xxReadsTheCardData() throws Throwable {
		insertCard(SYNCHRONOUS_CARD);
		String out = output(() -> HelloCTAPI_HML8xx.main(new String[] {"4"}));

		assertTrue(out.contains("Send RESET CT...OK - PC Mode = KVK lesen\n"));
		assertTrue(out.contains("Send SELECT FILE...OK\n"));
		// The program prints lowercase hex, and these bytes are the card file's two data lines
		// joined together.
		assertTrue(out.contains("Response: 48 65 6c 6c 6f 20 63 61 72 64 \n"));
		assertFalse(out.contains("ERASE BINARY"));
		assertTrue(out.endsWith("Send EJECT ICC...OK\nSend CT_close...OK\ndone.\n"));
	}

	@Test
	void mct5xxxLanSetsAndReadsBackTheTcpSettings() throws Throwable {
		insertCard("3B 02 14 50\n");
		String out = output(() -> HelloCTAPI_MCT5xxx_LAN.main(
			new String[] {"127.0.0.1", "9700", "ctuser", "secret", "30", "1000"}));

		// The password is printed masked, and encryption shows as false with these six arguments.
		assertTrue(out.contains("User Name   : ctuser\nPassword    : ********\nIP Address  : 127.0.0.1\n"
			+ "TCP Port    : 9700\nIs Encrypted: false\n"));
		assertTrue(out.contains("Keepalive-Timeout           : 30\nKeepalive-ConnectionTimeout : 1000\n"));
		// 16384 is 0x4000, the lowest pn whose high byte lies in the 0x40 to 0x7F range that
		// TCP_Parameter accepts.
		assertTrue(out.contains("Send CT_init (ctn= 1 pn= 16384) ... OK\n"));
		assertTrue(out.contains("Asynchronous ICC presented, reset succesful\nATR: 3b 02 14 50 \n"));
		assertFalse(out.contains("failed"));
		assertTrue(out.endsWith("Send release native library ... OK\n\n===============================\n"));
	}

	@Test
	void mct5xxxLanPrintsTheUsageForWrongArguments() throws Throwable {
		// A port argument that is not a number makes the program print its usage text first.
		String out = output(() -> HelloCTAPI_MCT5xxx_LAN.main(new String[] {"127.0.0.1", "port"}));

		assertTrue(out.startsWith("Usage:\n"));
	}
}
