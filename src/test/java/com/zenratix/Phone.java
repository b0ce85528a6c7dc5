package com.zenratix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;

/**
 * Test helper: starts the built MIDlet suite in MicroEmulator, in-process and headless, with a
 * fresh MIDlet class loader, and drives it through the current screen and its commands.
 */
final class Phone implements EmulatorContext {

	/** The JAD that the build leaves beside the jar. */
	static final Path BUILT_JAD = Paths.get(System.getProperty("jad", "target/mobile-email-pro.jad"));

	/** The URLs that the MIDlet handed to the platform. */
	final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

	private final DisplayComponent displayComponent = new NoUiDisplayComponent();
	private final InputMethod inputMethod = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();
	final MIDlet midlet;

	static {
		Logger.removeAllAppenders();
	}

	/** MicroEmulator answers microedition.locale with the default Locale's language. */
	private Phone(Locale language, Path jad) {
		Locale.setDefault(language);
		Common common = new Common(this);
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", jad.toString())),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		settle();
	}

	/** Starts the built suite on a device of the given language. */
	static Phone start(String language) {
		return start(language, BUILT_JAD);
	}

	static Phone start(String language, Path jad) {
		return new Phone(new Locale(language), jad);
	}

	/**
	 * A copy of the built JAD with its jar named by absolute URL. Each pair of arguments sets a
	 * property, or removes it where the value is null.
	 */
	static Path jad(String... properties) throws IOException {
		Path jar = BUILT_JAD.resolveSibling("mobile-email-pro.jar").toAbsolutePath();
		return jad(jar, properties);
	}

	static Path jad(Path jar, String... properties) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(BUILT_JAD, StandardCharsets.UTF_8)) {
			String key = line.substring(0, line.indexOf(':'));
			if (!isSet(key, properties)) {
				lines.add(line);
			}
		}
		lines.add("MIDlet-Jar-URL: " + jar.toUri());
		for (int i = 0; i < properties.length; i += 2) {
			if (properties[i + 1] != null) {
				lines.add(properties[i] + ": " + properties[i + 1]);
			}
		}
		Path file = Files.createTempFile("suite", ".jad");
		Files.write(file, lines, StandardCharsets.UTF_8);
		return file;
	}

	private static boolean isSet(String key, String[] properties) {
		if (key.equals("MIDlet-Jar-URL")) {
			return true;
		}
		for (int i = 0; i < properties.length; i += 2) {
			if (properties[i].equals(key)) {
				return true;
			}
		}
		return false;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static Form form() {
		return (Form) current();
	}

	/** The text of the current form's item. */
	static String text(int item) {
		return ((StringItem) form().get(item)).getText();
	}

	/** The labels of the current screen's commands, as the device shows them. */
	static List<String> commands() {
		List<String> labels = new ArrayList<String>();
		for (Command command : commandsOf()) {
			labels.add(command.getLabel());
		}
		Collections.sort(labels);
		return labels;
	}

	private static List<Command> commandsOf() {
		List<Command> commands = new ArrayList<Command>();
		Vector<?> ui = display().getCurrentUI().getCommandsUI();
		for (Object each : ui) {
			commands.add(((org.microemu.device.ui.CommandUI) each).getCommand());
		}
		return commands;
	}

	/** Selects the current screen's command with the given label. */
	static void select(String label) {
		Displayable screen = current();
		for (Command command : commandsOf()) {
			if (command.getLabel().equals(label)) {
				display().commandAction(command, screen);
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label + " among " + commands());
	}

	/** Whether the MIDlet has ended and the emulator's launcher has taken over. */
	boolean ended() {
		return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
	}

	/** Waits until the display has handled all that is queued, such as a new current screen. */
	static void settle() {
		CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(done::countDown);
		try {
			assertTrue(done.await(5, TimeUnit.SECONDS), "the display is stuck");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	public DisplayComponent getDisplayComponent() {
		return displayComponent;
	}

	public InputMethod getDeviceInputMethod() {
		return inputMethod;
	}

	public DeviceDisplay getDeviceDisplay() {
		return deviceDisplay;
	}

	public FontManager getDeviceFontManager() {
		return fontManager;
	}

	public InputStream getResourceAsStream(String name) {
		return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
	}

	public boolean platformRequest(String url) {
		platformRequests.add(url);
		return false;
	}
}
