/*
 * Checks the range limits of TCP_Timeout. Both keepalive values accept their end points, reject a
 * value one past either end with a TCP_TimeoutException, and keep the last accepted value. A null
 * program path brings back the class default.
 */
package com.obdatec.io.ct.jni.ctapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The validating setters of TCP_Timeout: a rejected value throws and leaves the stored one.
 */
class TCP_TimeoutTest {

	private final TCP_Timeout timeout = new TCP_Timeout();

	@Test
	void keepaliveTimeoutLiesIn5To7200Seconds() throws Exception {
		// Both end points are accepted, and the second call leaves 7200 stored.
		timeout.setKeepaliveTimeout(5);
		timeout.setKeepaliveTimeout(7200);
		assertEquals(7200, timeout.getKeepaliveTimeout());

		assertEquals("Invalid keep alive timeout.",
			assertThrows(TCP_TimeoutException.class, () -> timeout.setKeepaliveTimeout(4)).getMessage());
		assertThrows(TCP_TimeoutException.class, () -> timeout.setKeepaliveTimeout(7201));
		assertEquals(7200, timeout.getKeepaliveTimeout());
	}

	@Test
	void keepaliveConnectionTimeoutLiesIn0To7200000Milliseconds() throws Exception {
		// This value is in milliseconds, so its upper bound 7200000 equals the 7200 seconds
		// allowed for the keepalive timeout.
		timeout.setKeepaliveConnectionTimeout_ms(0);
		timeout.setKeepaliveConnectionTimeout_ms(7200000);
		assertEquals(7200000, timeout.getKeepaliveConnectionTimeout());

		assertEquals("Invalid keep alive connection timeout.",
			assertThrows(TCP_TimeoutException.class,
				() -> timeout.setKeepaliveConnectionTimeout_ms(-1)).getMessage());
		assertThrows(TCP_TimeoutException.class, () -> timeout.setKeepaliveConnectionTimeout_ms(7200001));
		assertEquals(7200000, timeout.getKeepaliveConnectionTimeout());
	}

	@Test
	void nullProgramPathRestoresTheDefault() {
		timeout.setKeepaliveProgramPathAndName("/opt/ct/keepalive");
		// null resets the path to DEFAULT_KEEPALIVE_PROGRAM_PATH_AND_NAME rather than storing
		// null.
		timeout.setKeepaliveProgramPathAndName(null);
		assertEquals(TCP_Timeout.DEFAULT_KEEPALIVE_PROGRAM_PATH_AND_NAME,
			timeout.getKeepaliveProgramPathAndName());
	}
}
