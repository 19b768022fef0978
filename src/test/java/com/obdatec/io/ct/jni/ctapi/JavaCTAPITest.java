/*
 * Drives JavaCTAPI end to end through its JNI library against the stub terminal library named in a
 * temporary user home. The tests cover loading by property key or by explicit names, a terminal
 * session, the TCP parameter and timeout round trips, the debug trace file and the error paths. A
 * terminal number has to be opened with ctInit before ctData can use it, and it is closed with
 * ctClose. Every JavaCTAPI that loads is released with releaseNativeLibrary, and StubHome restores
 * user.home and removes the card file after each test.
 */
package com.obdatec.io.ct.jni.ctapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Runs JavaCTAPI through the JNI library against the stand-in terminal, with a user home that
 * holds a copy of stubs/JavaCTAPI.properties.
 */
class JavaCTAPITest extends StubHome {

	/**
	 * Command bytes sent with ctData to the terminal (CT) or to the card (ICC1); the debug trace
	 * test shows that the terminal labels RESET_CT as RESET CT.
	 */
	private static final byte[] RESET_CT = {0x20, 0x11, 0x00, 0x00, 0x00};
	private static final byte[] REQUEST_ICC1 = {0x20, 0x12, 0x01, 0x01, 0x00};
	private static final byte[] SELECT_FILE = {0x00, (byte)0xA4, 0x04, 0x00};

	@Test
	void loadsByPropertyKeyAndFallsBackToTheBuiltInLibrary() throws Exception {
		// The no-argument constructor loads the library named under the key default of the copied
		// properties file; releaseNativeLibrary returns true once it has unloaded it.
		assertTrue(new JavaCTAPI().releaseNativeLibrary());
		// A named key picks another entry of the properties file, and that entry must resolve to a
		// loadable library for this line to pass.
		assertTrue(new JavaCTAPI("ORGA_ECO5000Ctapi").releaseNativeLibrary());

		// a missing key, then a missing file, fall back to CTORG64.dll, which is not here
		assertEquals("Failed to load native CT-API library: propertyKey = MCT_absent",
			assertThrows(CTAPIException.class, () -> new JavaCTAPI("MCT_absent")).getMessage());
		// With the properties file gone, even the default key cannot be looked up, so the
		// constructor falls back and fails again, naming the key default in its message.
		Files.delete(home.resolve("JavaCTAPI.properties"));
		assertEquals("Failed to load native CT-API library: propertyKey = default",
			assertThrows(CTAPIException.class, () -> new JavaCTAPI()).getMessage());
	}

	@Test
	void loadsByNamesWithDefaultsAndNamesAWrongFunction() throws Exception {
		// A null or empty function name takes the default name; the next message shows CT_data and
		// CT_close as the defaults for the last two names.
		assertTrue(new JavaCTAPI("libctapistub.so", null, "", null).releaseNativeLibrary());

		// A library that loads but lacks a named function still fails, and the message lists the
		// library and all three function names tried, with the defaults filled in.
		assertEquals("Failed to load native CT-API library: native library name = libctapistub.so, "
				+ "ct_init function name = CT_start, ct_data function name = CT_data, "
				+ "ct_close function name = CT_close",
			assertThrows(CTAPIException.class,
				() -> new JavaCTAPI("libctapistub.so", "CT_start", null, null)).getMessage());
		assertThrows(CTAPIException.class, () -> new JavaCTAPI("libabsent.so", null, null, null));

		// no library name: the default library of this JVM's bitness, which is not here
		String bits = System.getProperty("sun.arch.data.model");
		// With no library name, the default name is built from sun.arch.data.model, so a 64-bit
		// JVM asks for a name ending in 64.dll.
		assertTrue(assertThrows(CTAPIException.class, () -> new JavaCTAPI(null, null, null, null))
			.getMessage().contains("native library name = CTORG" + bits + ".dll,"));
	}

	@Test
	void terminalSessionReadsTheCard() throws Exception {
		// The first line of the card file is the ATR that REQUEST ICC returns, and the following
		// lines are the card data that READ BINARY reads from.
		insertCard("3B 02 14 50\n01 02 03\n");
		JavaCTAPI ctapi = new JavaCTAPI();
		// Opens ctn 1 on pn 1; ctData fails for a ctn that was never opened, as the error test
		// shows with ctn 9.
		ctapi.ctInit(1, 1);

		ctapi.ctData(1, JavaCTAPI.CT, JavaCTAPI.HOST, RESET_CT);
		// getResponseData holds the whole answer, and an answer made only of the two status bytes
		// leaves getData null.
		assertArrayEquals(new byte[] {(byte)0x90, 0x00}, ctapi.getResponseData());
		assertNull(ctapi.getData());
		// The call passed dad = CT and sad = HOST; afterwards getSad returns CT and getDad returns
		// HOST, which are the addresses of the answer.
		assertEquals(JavaCTAPI.CT, ctapi.getSad());
		assertEquals(JavaCTAPI.HOST, ctapi.getDad());

		ctapi.ctData(1, JavaCTAPI.CT, JavaCTAPI.HOST, REQUEST_ICC1);
		// getData drops the trailing status pair, leaving exactly the first line of the card file,
		// and getStateBytes returns that pair.
		assertArrayEquals(new byte[] {0x3B, 0x02, 0x14, 0x50}, ctapi.getData());
		assertArrayEquals(new byte[] {(byte)0x90, 0x01}, ctapi.getStateBytes());

		// READ BINARY of two bytes from offset 1
		ctapi.ctData(1, JavaCTAPI.ICC1, JavaCTAPI.HOST, SELECT_FILE);
		// P1 P2 = 00 01 sets offset 1 and Le = 02 asks for two bytes, so the card data 01 02 03
		// yields 02 03 followed by the status 90 00.
		ctapi.ctData(1, JavaCTAPI.ICC1, JavaCTAPI.HOST, new byte[] {0x00, (byte)0xB0, 0x00, 0x01, 0x02});
		assertArrayEquals(new byte[] {0x02, 0x03, (byte)0x90, 0x00}, ctapi.getResponseData());
		assertEquals(JavaCTAPI.ICC1, ctapi.getSad());

		ctapi.ctClose(1);
		ctapi.releaseNativeLibrary();
	}

	@Test
	void releaseNativeLibraryClosesOpenTerminals() throws Exception {
		// other is created before ctapi opens ctn 3 and is used only after ctapi has released the
		// library, so its ctInit succeeds only if the release closed ctn 3 and left the library
		// usable for other.
		JavaCTAPI other = new JavaCTAPI();
		JavaCTAPI ctapi = new JavaCTAPI();
		ctapi.ctInit(3, 3);

		assertTrue(ctapi.releaseNativeLibrary());
		// ctn 3 is free again: a second ctInit of an open ctn is refused
		other.ctInit(3, 3);
		other.ctClose(3);
		other.releaseNativeLibrary();
	}

	@Test
	void tcpParameterRoundTrip() throws Exception {
		JavaCTAPI ctapi = new JavaCTAPI();
		// Before any set, getTCP_Parameter returns null for a pn, whereas getTCP_Timeout throws
		// for a pn that was never set.
		assertNull(ctapi.getTCP_Parameter(TCP_Parameter.PORT_TCP64));

		TCP_Parameter parameter = new TCP_Parameter();
		parameter.setPn(TCP_Parameter.PORT_TCP2);
		parameter.setIpAddress("127.0.0.1");
		parameter.setTcpPort(9700);
		parameter.setUserName("ctuser");
		parameter.setPassword("secret");
		parameter.setEncrypted(true);
		// setTCP_Parameter takes the pn from the parameter object itself, and the getter below is
		// keyed by that same pn.
		ctapi.setTCP_Parameter(parameter);

		TCP_Parameter read = ctapi.getTCP_Parameter(TCP_Parameter.PORT_TCP2);
		assertEquals(TCP_Parameter.PORT_TCP2, read.getPn());
		assertEquals("127.0.0.1", read.getIpAddress());
		assertEquals(9700, read.getTcpPort());
		assertEquals("ctuser", read.getUserName());
		assertEquals("secret", read.getPassword());
		assertTrue(read.isEncrypted());
		ctapi.releaseNativeLibrary();
	}

	@Test
	void tcpTimeoutRoundTrip() throws Exception {
		JavaCTAPI ctapi = new JavaCTAPI();
		TCP_Timeout timeout = new TCP_Timeout();
		timeout.setKeepaliveTimeout(60);
		timeout.setKeepaliveConnectionTimeout_ms(2500);
		timeout.setKeepaliveProgramPathAndName("/opt/ct/keepalive");
		// A timeout is stored under a pn passed separately, since TCP_Timeout holds no pn of its
		// own.
		ctapi.setTCP_Timeout(TCP_Parameter.PORT_TCP2, timeout);

		TCP_Timeout read = ctapi.getTCP_Timeout(TCP_Parameter.PORT_TCP2);
		assertEquals(60, read.getKeepaliveTimeout());
		// The setter name carries _ms and the getter name does not, but both work with the same
		// millisecond value.
		assertEquals(2500, read.getKeepaliveConnectionTimeout());
		assertEquals("/opt/ct/keepalive", read.getKeepaliveProgramPathAndName());
		ctapi.releaseNativeLibrary();
	}

	@Test
	void debugTraceIsWrittenToTheUserHome() throws Exception {
		// Replaces the copied properties with the stub library as default plus debug=true, which
		// makes the library write a trace file into user.home.
		Files.write(home.resolve("JavaCTAPI.properties"),
			"default=libctapistub.so\ndebug=true\n".getBytes(StandardCharsets.US_ASCII));
		JavaCTAPI ctapi = new JavaCTAPI();
		ctapi.ctInit(4, 4);
		ctapi.ctData(4, JavaCTAPI.CT, JavaCTAPI.HOST, RESET_CT);
		ctapi.ctClose(4);
		ctapi.releaseNativeLibrary();

		List<Path> traces;
		try (Stream<Path> files = Files.list(home)) {
			// The trace file name is the library name, an underscore, digits and JniCTorg.debug;
			// exactly one such file must appear.
			traces = files.filter(f -> f.getFileName().toString().matches("libctapistub\\.so_\\d+JniCTorg\\.debug"))
				.collect(Collectors.toList());
		}
		assertEquals(1, traces.size());
		String trace = new String(Files.readAllBytes(traces.get(0)), StandardCharsets.US_ASCII);
		assertTrue(trace.contains("CT-API Library        : libctapistub.so\n"));
		assertTrue(trace.contains("*** CT INIT ***\nctn = 4, pn = 4"));
		// The first address argument of ctData is logged as dad and the second as sad, so CT is 1
		// and HOST is 2; commands are written in hex followed by a label.
		assertTrue(trace.contains("*** CT DATA ***\nctn = 4, dad = 1, sad = 2\n=> 20 11 00 00 00 \tCT-BCS: RESET CT"));
		assertTrue(trace.contains("<= 90 00 \n"));
		assertTrue(trace.contains("*** CT CLOSE ***\nctn = 4"));
	}

	@Test
	void failedCallsThrowTheirMessageAndClearTheResponse() throws Exception {
		JavaCTAPI ctapi = new JavaCTAPI();
		// A ctn of 65536, and next a ctn that was never opened, both give the same parameter
		// error.
		assertEquals("Invalid parameter or value.",
			assertThrows(CTAPIException.class, () -> ctapi.ctInit(65536, 1)).getMessage());
		assertEquals("Invalid parameter or value.",
			assertThrows(CTAPIException.class,
				() -> ctapi.ctData(9, JavaCTAPI.CT, JavaCTAPI.HOST, RESET_CT)).getMessage());
		// a LAN pn whose TCP parameters were never set
		assertEquals("Communication Error.",
			assertThrows(CTAPIException.class, () -> ctapi.ctInit(5, TCP_Parameter.PORT_TCP63)).getMessage());

		// ctn 5 is opened and answers RESET CT successfully first, so the null fields and -1
		// addresses checked below come from the failed call clearing them, not from never being
		// set.
		ctapi.ctInit(5, 5);
		ctapi.ctData(5, JavaCTAPI.CT, JavaCTAPI.HOST, RESET_CT);
		// no card in the slot
		assertEquals("Card Terminal Error.",
			assertThrows(CTAPIException.class,
				() -> ctapi.ctData(5, JavaCTAPI.ICC1, JavaCTAPI.HOST, SELECT_FILE)).getMessage());
		assertNull(ctapi.getResponseData());
		assertNull(ctapi.getStateBytes());
		assertEquals(-1, ctapi.getSad());
		assertEquals(-1, ctapi.getDad());
		ctapi.ctClose(5);
		ctapi.releaseNativeLibrary();
	}

	@Test
	void tcpCallsRejectBadPortNumbersAndReportWhatTheLibraryLacks() throws Exception {
		JavaCTAPI ctapi = new JavaCTAPI();
		// Parameter calls throw TCP_ParameterException and timeout calls throw
		// TCP_TimeoutException, each carrying the same message for a refused pn.
		assertEquals("Invalid port number (pn).",
			assertThrows(TCP_ParameterException.class, () -> ctapi.getTCP_Parameter(0x4001)).getMessage());
		assertEquals("Invalid port number (pn).",
			assertThrows(TCP_ParameterException.class, () -> ctapi.getTCP_Parameter(0x8000)).getMessage());
		assertEquals("Invalid port number (pn).",
			assertThrows(TCP_TimeoutException.class,
				() -> ctapi.setTCP_Timeout(0x3F00, new TCP_Timeout())).getMessage());
		assertEquals("Invalid port number (pn).",
			assertThrows(TCP_TimeoutException.class, () -> ctapi.getTCP_Timeout(0x4001)).getMessage());
		// timeouts never set for this pn
		assertEquals("Unknown TCP Parameter Error.",
			assertThrows(TCP_TimeoutException.class,
				() -> ctapi.getTCP_Timeout(TCP_Parameter.PORT_TCP64)).getMessage());
		ctapi.releaseNativeLibrary();

		// a library without the LAN functions; its CT functions are never called
		JavaCTAPI plain = new JavaCTAPI("libm.so.6", "sin", "cos", "tan");
		// Loading succeeds because sin, cos and tan are found as the three CT function names, but
		// the TCP calls find no function of their own in that library.
		assertEquals("Function not available.",
			assertThrows(TCP_ParameterException.class,
				() -> plain.setTCP_Parameter(new TCP_Parameter())).getMessage());
		assertEquals("Function not available.",
			assertThrows(TCP_TimeoutException.class,
				() -> plain.getTCP_Timeout(TCP_Parameter.PORT_TCP1)).getMessage());
		plain.releaseNativeLibrary();
	}
}
