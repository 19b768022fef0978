package com.obdatec.io.ct.jni.ctapi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the tests that run against the stand-in terminal: the user home is a temporary folder
 * holding a copy of stubs/JavaCTAPI.properties, and the card file that CTAPI_STUB_CARD names is
 * removed after each test.
 */
public abstract class StubHome {

	@TempDir
	protected Path home;

	private String savedHome;

	private final Path card = Paths.get(System.getenv("CTAPI_STUB_CARD"));

	@BeforeEach
	protected void useStubHome() throws IOException {
		Files.copy(Paths.get("stubs/JavaCTAPI.properties"), home.resolve("JavaCTAPI.properties"));
		savedHome = System.setProperty("user.home", home.toString());
	}

	@AfterEach
	protected void restoreHome() throws IOException {
		System.setProperty("user.home", savedHome);
		Files.deleteIfExists(card);
	}

	/** Puts a card into the stand-in's slot: the ATR line, then the data lines. */
	protected void insertCard(String content) throws IOException {
		Files.write(card, content.getBytes(StandardCharsets.US_ASCII));
	}
}
