/*
 * Checks that each validating TCP_Parameter setter accepts a value at the edge of its range and
 * rejects one just past it with a TCP_ParameterException carrying a fixed message. After a
 * rejection, the value stored earlier is still returned.
 */
package com.obdatec.io.ct.jni.ctapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The validating setters of TCP_Parameter: a rejected value throws and leaves the stored one.
 */
class TCP_ParameterTest {

	/**
	 * JUnit creates a new test instance for each method, so every test starts from a fresh
	 * parameter object.
	 */
	private final TCP_Parameter parameter = new TCP_Parameter();

	/**
	 * Checks both the exception type and its exact message.
	 */
	private void assertRejected(String message, Executable set) {
		assertEquals(message, assertThrows(TCP_ParameterException.class, set).getMessage());
	}

	@Test
	void ipAddressIsValidatedAndTrimmed() throws Exception {
		// Leading zeros in each of the four dotted parts are dropped when the value is stored.
		parameter.setIpAddress("010.000.001.002");
		assertEquals("10.0.1.2", parameter.getIpAddress());

		// Three parts, five parts, a non-digit or a part above 255 are each refused.
		assertRejected("Invalid IP address.", () -> parameter.setIpAddress("10.0.1"));
		assertRejected("Invalid IP address.", () -> parameter.setIpAddress("10.0.1.2.3"));
		assertRejected("Invalid IP address.", () -> parameter.setIpAddress("10.a.1.2"));
		assertRejected("Invalid IP address.", () -> parameter.setIpAddress("10.0.1.256"));
		assertEquals("10.0.1.2", parameter.getIpAddress());
	}

	@Test
	void tcpPortLiesBelow65536() throws Exception {
		parameter.setTcpPort(65535);
		assertEquals(65535, parameter.getTcpPort());

		// 65536 is one past the 16-bit maximum and -1 lies below zero.
		assertRejected("Invalid TCP port.", () -> parameter.setTcpPort(65536));
		assertRejected("Invalid TCP port.", () -> parameter.setTcpPort(-1));
		assertEquals(65535, parameter.getTcpPort());
	}

	@Test
	void userNameAndPasswordHoldUpTo20CharactersAndNullIsEmpty() throws Exception {
		// Twenty characters is the longest length accepted, and twenty-one is refused for both
		// fields.
		String twenty = "abcdefghijklmnopqrst";
		parameter.setUserName(twenty);
		parameter.setPassword(twenty);
		assertEquals(twenty, parameter.getUserName());
		assertEquals(twenty, parameter.getPassword());

		assertRejected("Invalid user name.", () -> parameter.setUserName(twenty + "u"));
		assertRejected("Invalid password.", () -> parameter.setPassword(twenty + "u"));
		assertEquals(twenty, parameter.getUserName());

		// null is stored as an empty string, not kept as null.
		parameter.setUserName(null);
		parameter.setPassword(null);
		assertEquals("", parameter.getUserName());
		assertEquals("", parameter.getPassword());
	}

	@Test
	void pnHighByteLiesIn0x40To0x7F() throws Exception {
		// The flags are ORed into the port number, and together they give 0x4281, whose high byte
		// 0x42 lies in the allowed range.
		parameter.setPn(TCP_Parameter.PORT_TCP3 | TCP_Parameter.SCARD1 | TCP_Parameter.ENCRYPTED);
		assertEquals(0x4281, parameter.getPn());

		// 0x3FFF has the high byte 0x3F and 0x8000 has 0x80, one on each side of 0x40 to 0x7F.
		assertRejected("Invalid port number (pn).", () -> parameter.setPn(0x3FFF));
		assertRejected("Invalid port number (pn).", () -> parameter.setPn(0x8000));
		assertEquals(0x4281, parameter.getPn());
	}
}
