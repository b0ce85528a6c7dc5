/*
 * Checks how the suite, run headless in MicroEmulator through Phone, picks its strings: from the
 * device language, from a locale that the JAD enforces, and from a .loc file packed into a copied
 * jar. Each test starts a fresh phone with Phone.start. It then reads the current form's title,
 * its item texts and its command labels, which come back sorted. Phone.select runs a command and
 * waits for the display to settle before the next assertion. The nearest-locale test sets
 * microedition.locale directly, bypassing the language-derived value, and clears it when it is
 * done.
 */
package com.zenratix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.microemu.app.util.MIDletSystemProperties;

/** The device's language, the locale the JAD enforces, and a .loc file's strings. */
class LocaleTest {

	@Test
	void englishDeviceGetsTheEnglishWelcome() throws Exception {
		Phone.start("en");
		assertEquals("Mobile E-Mail Pro", Phone.form().getTitle());
		assertTrue(Phone.text(0).startsWith("E-mail instantly and automatically on your phone!"));
		assertEquals(Arrays.asList("Install", "More"), Phone.commands());
	}

	@Test
	void frenchDeviceFallsBackToGerman() throws Exception {
		// A French device is expected to show the same labels as a German device.
		Phone.start("fr");
		assertTrue(Phone.text(0).startsWith("E-Mails sofort"));
		assertEquals(Arrays.asList("Install.", "Mehr"), Phone.commands());
	}

	@Test
	void jadEnforcesItsLocaleOnlyWhenAllowedWithTrueAndSet() throws Exception {
		// Read together, the four starts give the rule: "True" with a set locale switches a German
		// device to English. "yes", or no AllowLocaleEnforce at all, leaves it German. "true"
		// without a locale leaves an English device English.
		Phone.start("de", Phone.jad("AllowLocaleEnforce", "True", "DefaultEnforcedLocale", "en_GB"));
		assertEquals(Arrays.asList("Install", "More"), Phone.commands());

		Phone.start("de", Phone.jad("AllowLocaleEnforce", "yes", "DefaultEnforcedLocale", "en_GB"));
		assertEquals(Arrays.asList("Install.", "Mehr"), Phone.commands());

		Phone.start("de", Phone.jad("DefaultEnforcedLocale", "en_GB"));
		assertEquals(Arrays.asList("Install.", "Mehr"), Phone.commands());

		Phone.start("en", Phone.jad("AllowLocaleEnforce", "true"));
		assertEquals(Arrays.asList("Install", "More"), Phone.commands());
	}

	@Test
	void nearestLocaleRules() throws Exception {
		Phone phone = Phone.start("de");
		// The method is looked up on the MIDlet's own class, and it is invoked with a null
		// receiver, so it must be public and static.
		Method nearest = phone.midlet.getClass().getMethod("getNearestLocale", String[].class);
		String[] list = {"de-DE", "en-GB", "ja-JP"};
		try {
			// Matching ignores case ("EN-gb"), and it falls back to the same language ("en-US" and
			// "ja"). An unknown locale, a one-letter string or null all yield the list's first
			// entry, "de-DE".
			assertEquals("en-GB", nearest(nearest, "EN-gb", list));
			assertEquals("en-GB", nearest(nearest, "en-US", list));
			assertEquals("ja-JP", nearest(nearest, "ja", list));
			assertEquals("de-DE", nearest(nearest, "ko-KR", list));
			assertEquals("de-DE", nearest(nearest, "e", list));
			assertEquals("de-DE", nearest(nearest, null, list));
		} finally {
			// Clearing the property in finally keeps the forced value from leaking into later
			// tests, even when an assertion fails.
			MIDletSystemProperties.clearProperty("microedition.locale");
		}
	}

	private static String nearest(Method nearest, String deviceLocale, String[] list) throws Exception {
		MIDletSystemProperties.setProperty("microedition.locale", deviceLocale);
		// The cast to Object passes the array as the single argument, rather than letting invoke
		// spread it as its own varargs array.
		return (String) nearest.invoke(null, (Object) list);
	}

	@Test
	void learnMorePagesThroughEachTextThenOffersAboutAndExit() throws Exception {
		// The labels Next, Go, Info, Quit and Done come from loc's fields, because enforced()
		// makes fr_FR the locale.
		Phone.start("de", enforced(loc("First", "Second", "Third")));
		Phone.select("Next");
		// Each page has three items: the "Page n / total" header at index 0 and the text at index
		// 2.
		assertEquals(3, Phone.form().size());
		assertEquals("Page 1 / 3", Phone.text(0));
		assertEquals("First", Phone.text(2));
		assertEquals(Arrays.asList("Go", "Next"), Phone.commands());

		Phone.select("Next");
		assertEquals("Page 2 / 3", Phone.text(0));
		assertEquals("Second", Phone.text(2));
		Phone.select("Next");
		assertEquals("Page 3 / 3", Phone.text(0));
		assertEquals("Third", Phone.text(2));
		// Only the last page trades Next for Info and Quit.
		assertEquals(Arrays.asList("Go", "Info", "Quit"), Phone.commands());

		Phone.select("Info");
		assertEquals("Credits", Phone.form().getTitle());
		// Done on Credits returns to the page it came from, with its number and text intact.
		Phone.select("Done");
		assertEquals("Page 3 / 3", Phone.text(0));
		assertEquals("Third", Phone.text(2));
		assertEquals(Arrays.asList("Go", "Info", "Quit"), Phone.commands());
	}

	@Test
	void withoutTextsTheWelcomeOffersAboutAndDoneReturnsToIt() throws Exception {
		Phone.start("de", enforced(loc()));
		// With every text slot empty, the welcome offers Info where it would otherwise offer Next.
		assertEquals(Arrays.asList("Go", "Info"), Phone.commands());
		Phone.select("Info");
		assertEquals("Credits", Phone.form().getTitle());
		Phone.select("Done");
		assertEquals("Welcome", Phone.form().getTitle());
		assertEquals("Hello", Phone.text(0));
	}

	/** A .loc file with the given learn more texts; every field ends with a tab. */
	private static String loc(String... texts) {
		// The file holds nineteen fixed fields in this order, then exactly ten text slots, for 29
		// tab-ended fields. Texts past the tenth are dropped.
		String[] fields = {"fr_FR", "Brand", "(c)", "Rights", "Quit", "Info", "Done", "OK", "Version ",
				"Welcome", "Hello", "Learn", "Next", "Next page", "Go", "Go now", "Page", "/", "Credits"};
		StringBuilder file = new StringBuilder();
		for (String field : fields) {
			file.append(field).append('\t');
		}
		// For example, loc("First", "Second", "Third") writes those three texts, then seven empty
		// fields.
		for (int i = 0; i < 10; i++) {
			file.append(i < texts.length ? texts[i] : "").append('\t');
		}
		return file.toString();
	}

	/** A copy of the built suite that holds the given .loc as fr_FR and enforces that locale. */
	private static Path enforced(String loc) throws IOException {
		Path jar = Files.createTempFile("suite", ".jar");
		Path built = Phone.BUILT_JAD.resolveSibling("mobile-email-pro.jar");
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(built));
				ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				// Only the name is carried over from the old entry, so sizes and checksums are
				// computed as each entry is rewritten.
				out.putNextEntry(new ZipEntry(entry.getName()));
				in.transferTo(out);
			}
			// The .loc entry is appended after every copied entry, and the try-with-resources
			// closes the zip so its directory is written.
			out.putNextEntry(new ZipEntry("str_fr_fr.loc"));
			out.write(loc.getBytes(StandardCharsets.UTF_8));
		}
		// The JAD points at the temporary jar and enforces fr_FR, so the test's strings show even
		// on a German device.
		return Phone.jad(jar, "AllowLocaleEnforce", "true", "DefaultEnforcedLocale", "fr_FR");
	}
}
