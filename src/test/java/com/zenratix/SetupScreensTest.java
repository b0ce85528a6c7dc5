/*
 * Runs the built suite on a German device through Phone, and checks what the welcome, learn more
 * and about screens show and where their commands lead. Install is expected to hand exactly one
 * URL to the platform, and then end the MIDlet so that the launcher takes over. Because the MIDlet
 * ends only after the command returns, the tests poll phone::ended through Phone.waitFor. The font
 * and about tests read values that the test cannot see on screen: the font through the MIDlet's
 * class loader, and the build number from the built JAD.
 */
package com.zenratix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.ImageItem;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The jobs of the welcome, learn more and about screens, on a German device. */
class SetupScreensTest {

	/**
	 * This is the URL that Install is expected to request with the built JAD's settings.
	 */
	private static final String PROVISION_URL = "http://localhost:8080/provision";

	@Test
	void germanDeviceShowsTheWelcome() throws Exception {
		Phone.start("de");
		assertEquals("Mobile E-Mail Pro", Phone.form().getTitle());
		assertTrue(Phone.text(0).startsWith("E-Mails sofort und automatisch auf Ihr Handy!"));
		assertEquals(Arrays.asList("Install.", "Mehr"), Phone.commands());
	}

	@Test
	void moreShowsTheOnlyLearnMorePageWithAboutAndExit() throws Exception {
		Phone.start("de");
		Phone.select("Mehr");
		assertEquals("E-Mail aufs Handy", Phone.form().getTitle());
		assertEquals(1, Phone.form().size());
		assertTrue(Phone.text(0).startsWith("Mit Mobile E-Mail Pro von Acme Telecom erhalten Sie..."));
		// The list is sorted, so its order is alphabetical rather than the order on the screen.
		assertEquals(Arrays.asList("Abbrec.", "Install.", "Über"), Phone.commands());
	}

	@Test
	void installHandsTheProvisionServerToThePhoneAndEnds() throws Exception {
		Phone phone = Phone.start("de");
		Phone.select("Install.");
		Phone.waitFor(phone::ended);
		assertEquals(Collections.singletonList(PROVISION_URL), phone.platformRequests);

		// Each new Phone has its own empty platformRequests, so this check counts only this run's
		// request.
		phone = Phone.start("de");
		Phone.select("Mehr");
		Phone.select("Install.");
		Phone.waitFor(phone::ended);
		assertEquals(Collections.singletonList(PROVISION_URL), phone.platformRequests);

		// With ProvisionServer removed from the JAD, Install must still end the MIDlet. Which URL
		// it requests is not checked.
		phone = Phone.start("de", Phone.jad("ProvisionServer", null));
		Phone.select("Install.");
		Phone.waitFor(phone::ended);
	}

	@Test
	void exitOnTheLastLearnMorePageEnds() throws Exception {
		Phone phone = Phone.start("de");
		Phone.select("Mehr");
		Phone.select("Abbrec.");
		Phone.waitFor(phone::ended);
		assertTrue(phone.platformRequests.isEmpty());
	}

	@Test
	void startAfterPauseShowsTheWelcomeAgain() throws Exception {
		Phone.start("de");
		Phone.select("Mehr");
		// Pausing and restarting through MIDletAccess stands in for the device, and settle waits
		// until the welcome is current again.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Phone.settle();
		assertEquals("Mobile E-Mail Pro", Phone.form().getTitle());
		assertEquals(Arrays.asList("Install.", "Mehr"), Phone.commands());
	}

	@Test
	void fontSizeSetsTheSizeOfTheWelcomeText() throws Exception {
		// "large" gives SIZE_LARGE, and without FontSize the welcome text falls back to
		// SIZE_MEDIUM.
		assertEquals(Font.SIZE_LARGE, welcomeFont(Phone.start("de", Phone.jad("FontSize", "large"))).getSize());
		assertEquals(Font.SIZE_MEDIUM, welcomeFont(Phone.start("de")).getSize());
	}

	/**
	 * The font that the welcome text is given. MicroEmulator's StringItem drops the font it is
	 * set, so it is read where the MIDlet keeps it.
	 */
	private static Font welcomeFont(Phone phone) throws Exception {
		// The class is loaded through the MIDlet's class loader because each Phone uses a fresh
		// one. A copy loaded by the test's own loader would have its own statics.
		Class<?> resources = phone.midlet.getClass().getClassLoader().loadClass("unnamed.UiResources");
		return (Font) resources.getMethod("getPrimaryFont").invoke(null);
	}

	@Test
	void aboutShowsBothLogosBrandVersionAndRightsThenGoesBack() throws Exception {
		Phone.start("de");
		Phone.select("Mehr");
		Phone.select("Über");
		assertEquals("Über", Phone.form().getTitle());
		// Items 0 and 3 are images. Item 2 is not checked.
		assertNotNull(((ImageItem) Phone.form().get(0)).getImage());
		assertEquals("Mobile E-Mail Pro", Phone.text(1));
		assertNotNull(((ImageItem) Phone.form().get(3)).getImage());
		// The expected version comes from the JAD's build number, so the test follows each build.
		assertEquals("Version " + buildNumber(), Phone.text(4));
		assertEquals("Copyright \u00A9 1996-2007", Phone.text(5));
		assertEquals("Example Corp. All rights reserved.", Phone.text(6));

		// Zurück returns to the learn more page with the same three commands.
		Phone.select("Zurück");
		assertEquals("E-Mail aufs Handy", Phone.form().getTitle());
		assertEquals(Arrays.asList("Abbrec.", "Install.", "Über"), Phone.commands());
	}

	private static String buildNumber() throws Exception {
		// The first line with this key wins, and the value is everything after the first colon,
		// trimmed.
		for (String line : Files.readAllLines(Phone.BUILT_JAD)) {
			if (line.startsWith("VistoBuildNumber:")) {
				return line.substring(line.indexOf(':') + 1).trim();
			}
		}
		throw new AssertionError("the JAD has no build number");
	}
}
