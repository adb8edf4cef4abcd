/*
 * Tests the launcher and its update check against a local update site. startSite serves
 * target/site on a free port and points Java's HTTP proxy at it, so requests to updates.example
 * are answered locally. Each test publishes a version file, runs Updates or the Starter on its own
 * thread, answers the dialogs through Gui, then waits with finish for the thread to end.
 * Preferences, windows and I3SSPOT_INSTALL are JVM-wide state, so reset restores all three after
 * every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The launcher's jobs (start, update check, minor and major update, launch) with the update site
 * replacement on loopback, reached through Java's proxy settings as the README's start does.
 */
public class LauncherTest {

	/**
	 * Read once when the class loads, so reset can put the variable back after tests that change
	 * it.
	 */
	static final String install = System.getenv("I3SSPOT_INSTALL");
	static final File updates = new File("target/site/i3s/download/updates");
	/**
	 * The launcher's preference node. It is cleared after each test, so every test starts without
	 * a stored timestamp or check option.
	 */
	static final Preferences prefs = Preferences.userRoot().node(Starter.optionsTag);
	static String port;

	@BeforeClass
	public static void startSite() throws Exception {
		new File(install).mkdirs();
		updates.mkdirs();
		// ReadXMe.txt is published encrypted. Bad.txt.enc holds plain text under an encrypted
		// file's name, so decrypting it fails.
		Files.write(new File(updates, "ReadXMe.txt").toPath(), "new".getBytes());
		UpdateSite.encrypt(new File(updates, "ReadXMe.txt"));
		Files.write(new File(updates, "Bad.txt.enc").toPath(), "not encrypted".getBytes());
		// Port 0 lets the system pick a free port. The socket is closed again so the site can bind
		// that port.
		ServerSocket socket = new ServerSocket(0);
		port = String.valueOf(socket.getLocalPort());
		socket.close();
		UpdateSite.serve(Integer.parseInt(port), new File("target/site"));
		// With these properties set, this JVM's HTTP requests go to the loopback site whatever
		// host the URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	@After
	public void reset() throws Exception {
		Gui.closeAll();
		setenv("I3SSPOT_INSTALL", install);
		prefs.clear();
	}

	/**
	 * Sets a variable of this JVM's environment, as a user would before the start.
	 */
	@SuppressWarnings("unchecked")
	static void setenv(String name, String value) throws Exception {
		Map<String, String> env = System.getenv();
		// System.getenv returns a read-only view, and its field m is the map behind that view.
		// Changing that map changes what later getenv calls in this JVM return; a null value
		// removes the variable.
		Field m = env.getClass().getDeclaredField("m");
		m.setAccessible(true);
		if (value == null) ((Map<String, String>) m.get(env)).remove(name);
		else ((Map<String, String>) m.get(env)).put(name, value);
	}

	/**
	 * Publishes the version file, makes the update check due and sets how to ask.
	 */
	static void publish(int checkOption, String... lines) throws Exception {
		Files.write(new File(updates, "I3SSpot_Version.txt").toPath(), String.join("\n", lines).getBytes());
		// A timestamp of 0 makes the last check look long past, so the check is due. The tests
		// show that option 0 checks without asking, 1 asks first and 2 never checks.
		prefs.putLong("LastUpdateCheckTimeStamp", 0);
		prefs.putInt("UpdateCheckOption", checkOption);
	}

	static Thread run(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}

	static Thread starter() {
		return run(() -> {
			// Checked exceptions from main are rethrown unchecked, so they end the thread.
			try { Jre32.main(new String[] { "Starter" }); } catch (Exception e) { throw new RuntimeException(e); }
		});
	}

	/**
	 * Waits for the program to end; a failed start of the main jar is answered.
	 */
	static void finish(Thread t) throws Exception {
		// Waits up to 100 × 200 ms, that is 20 seconds. In each round any option pane still
		// showing is answered with OK, which lets a start that failed to run the main jar come to
		// an end.
		for (int i = 0; i < 100 && t.isAlive(); i++) {
			t.join(200);
			if (t.isAlive() && Gui.showing(JOptionPane.class, null) != null) Gui.click("OK");
		}
		assertFalse(t.isAlive());
	}

	@Test
	public void startsInInstallFolderOrCurrentFolder() throws Exception {
		publish(1, "VERSION=401");
		setenv("I3SSPOT_INSTALL", new File(install, "missing").getPath());
		Thread t = starter();
		assertTrue(Gui.answer("OK").startsWith("Error while starting I3S Spot: "));
		finish(t);
		// A start that fails before the update check leaves the timestamp at 0.
		assertEquals(0, prefs.getLong("LastUpdateCheckTimeStamp", -1));

		setenv("I3SSPOT_INSTALL", null);
		t = starter();
		assertTrue(Gui.answer("OK").startsWith("Could not find the I3SSPOT_INSTALL environment variable."));
		// Without the variable the launcher goes on, and since the check is due it asks about
		// updates; No declines.
		assertTrue(Gui.answer("No").startsWith("Last check for updates was more than a month ago."));
		finish(t);
	}

	@Test
	public void checksForUpdatesWhenDue() throws Exception {
		publish(1, "VERSION=401", "MAJOR=400");
		Thread t = run(Updates::new);
		Gui.answer("Yes");
		assertEquals("You have the latest version of I3S Spot.", Gui.answer("OK"));
		finish(t);
		assertTrue(prefs.getLong("LastUpdateCheckTimeStamp", 0) > 0);
		// The timestamp is now recent, so a second run ends without any dialog.
		finish(run(Updates::new));

		publish(1, "VERSION=401");
		t = run(Updates::new);
		Gui.answer("Never check for updates");
		Gui.answer("OK");
		finish(t);
		// Never check for updates stores option 2, and with that option a due check shows nothing.
		assertEquals(2, prefs.getInt("UpdateCheckOption", -1));
		publish(2, "VERSION=401");
		finish(run(Updates::new));

		publish(1, "VERSION=401");
		t = run(Updates::new);
		Gui.answer("Check without asking");
		Gui.answer("OK");
		finish(t);
		assertEquals(0, prefs.getInt("UpdateCheckOption", -1));

		publish(1, "VERSION=401");
		// Nothing listens on proxy port 1, so the connection is refused and reported. The real
		// port is put back before finishing.
		System.setProperty("http.proxyPort", "1");
		t = run(Updates::new);
		Gui.answer("Yes");
		assertTrue(Gui.answer("OK").startsWith("Update check failed.\nIO exception: java.net.ConnectException"));
		System.setProperty("http.proxyPort", port);
		finish(t);
	}

	@Test
	public void installsMinorUpdate() throws Exception {
		Files.write(Paths.get(install, "Read Me.txt"), "old".getBytes());
		// Option 0 skips the question whether to check. FILE names the encrypted file and the
		// folder it goes to, here the install folder given through its variable.
		publish(0, "VERSION=402", "MAJOR=400", "SIZE=100", "HTTP=http://updates.example/i3s/changes.html",
				"FILE=http://updates.example/i3s/download/updates/ReadXMe.txt.enc $I3SSPOT_INSTALL");
		Thread t = run(Updates::new);
		assertEquals("Version 4.0.2 of I3S Spot is available. Do you want to update?", Gui.answer("Yes"));
		assertTrue(Gui.answer("Ok").startsWith("Update completed."));
		finish(t);
		assertEquals("new", new String(Files.readAllBytes(Paths.get(install, "Read Me.txt"))));
		// "Downloading updates" is MonitorProgress's default title, so the download window must
		// have been created.
		assertTrue(Arrays.stream(JDialog.getWindows()).anyMatch(w -> w instanceof JDialog && "Downloading updates".equals(((JDialog) w).getTitle())));
	}

	@Test
	public void failedUpdateLeavesInstalledFiles() throws Exception {
		Files.write(Paths.get(install, "Bad.txt"), "old".getBytes());
		Files.write(Paths.get(install, "Read Me.txt"), "old".getBytes());
		publish(0, "VERSION=402", "MAJOR=400", "SIZE=100", "HTTP=http://updates.example/i3s/changes.html",
				"FILE=http://updates.example/i3s/download/updates/Bad.txt.enc $I3SSPOT_INSTALL");
		Thread t = run(Updates::new);
		Gui.answer("Yes");
		// The plain text in Bad.txt.enc fails decryption, and the update stops while downloading.
		assertTrue(Gui.answer("Ok").startsWith("Update failed while downloading. Decryption of "));
		finish(t);

		// an unknown variable, and one that names a missing folder
		setenv("I3SSPOT_PLUGINS", new File(install, "missing").getPath());
		// An unknown variable and a variable naming a missing folder both make the install step
		// fail.
		for (String location : new String[] { "$NO_SUCH_FOLDER", "$I3SSPOT_PLUGINS" }) {
			publish(0, "VERSION=402", "MAJOR=400", "SIZE=100", "HTTP=http://updates.example/i3s/changes.html",
					"FILE=http://updates.example/i3s/download/updates/ReadXMe.txt.enc " + location);
			t = run(Updates::new);
			Gui.answer("Yes");
			assertTrue(Gui.answer("Ok").startsWith("Update failed while installing."));
			finish(t);
		}
		// After all three failed updates, the installed files still hold their old content.
		assertEquals("old", new String(Files.readAllBytes(Paths.get(install, "Bad.txt"))));
		assertEquals("old", new String(Files.readAllBytes(Paths.get(install, "Read Me.txt"))));
	}

	@Test
	public void refersMajorUpdateToWebsite() throws Exception {
		publish(0, "VERSION=500", "MAJOR=500", "HTTP=http://updates.example/i3s/v5.html");
		Thread t = run(Updates::new);
		// A higher MAJOR number is not installed; the message points the user to the website
		// instead.
		assertTrue(Gui.answer("Ok").startsWith("A major update (version 5.0.0) is available which cannot be installed automatically."));
		finish(t);
	}

	@Test
	public void launchesMainJarInInstallFolder() throws Exception {
		File folder = new File(install, "l5");
		folder.mkdirs();
		// A current timestamp keeps the launcher from checking for updates. flush stores it so
		// that the launched JVM can read it.
		prefs.putLong("LastUpdateCheckTimeStamp", System.currentTimeMillis());
		prefs.flush();
		ProcessBuilder pb = new ProcessBuilder("bash", "../stubs/start-launcher.sh", port).inheritIO();
		pb.environment().put("I3SSPOT_INSTALL", folder.getAbsolutePath());
		// JAVA_TOOL_OPTIONS passes this JVM's preferences root on to the launched JVMs, so they
		// read the same preferences.
		pb.environment().put("JAVA_TOOL_OPTIONS", "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"));
		assertEquals(0, pb.start().waitFor());
		Optional<ProcessHandle> app = Optional.empty();
		for (int i = 0; i < 100 && !app.isPresent(); i++, Gui.sleep(100)) {
			// Polls for up to 10 seconds for a process whose command line ends with the main jar's
			// start arguments.
			app = ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").endsWith("-Xms256M -Xmx1024M -jar CoreI3SSpot.jar")).findFirst();
		}
		// On Linux, /proc/<pid>/cwd links to a process's working folder, which must be the install
		// folder.
		assertEquals(folder.getAbsoluteFile().toPath(), Files.readSymbolicLink(Paths.get("/proc/" + app.get().pid() + "/cwd")));
		app.get().destroy();
	}
}
