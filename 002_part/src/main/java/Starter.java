/*
 * Launcher that exits unless the JVM is 32-bit and finds the install folder from an environment
 * variable. It runs the update check when that folder is writable. It then starts the core jar as
 * a separate javaw process with a larger heap.
 */
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Starter {
	
	/**
	 * Packed as major*100 + minor*10 + patch, so 401 is shown as 4.0.1 in Updates' messages.
	 */
	static final int version = 401;
	final static int i3s_type = 1;
	final static String icon = "images/i3ssicon.gif";
	final static String name = "I3S Spot";
	final static String core = "CoreI3SSpot.jar";
	final static String envvar = "I3SSPOT_INSTALL";
	final static String optionsTag = "I3SSPOT_Options";
	final static String updateFile = "http://updates.example/i3s/download/updates/I3SSpot_Version.txt";	

	public Starter() {
	}
			
	public static void main(String[] args) {
		try {
		    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e){
		}
		
		String arch = System.getProperty("sun.arch.data.model");
		// Any data model other than "32" shows the message and exits.
		if (arch.compareTo("32") != 0) {
			JOptionPane.showMessageDialog(null, "You are using the 64-bits Java Runtime Engine (JRE). Unfortunately, I3S only works with the 32-bits JRE.\nPlease install and/or use this version.");
			System.exit(0);
		}
		new Starter();
		
		try {
			String i3spot_home = System.getenv(envvar);
			if (i3spot_home == null || i3spot_home.isEmpty()) {
				JOptionPane.showMessageDialog(null, "Could not find the I3SSPOT_INSTALL environment variable. Possibly I3S Spot cannot be started.\nIf you just installed I3S Spot a restart may be required first.");
				// Falls back to the current directory so the launch can still be attempted.
				i3spot_home = "." + File.separator;
			}
			
			// do not run the updater if there is no write access in the installation directory
			File checkUpdateWritable = new File(i3spot_home);
			// Updates does all its work in its constructor, so the whole check, and any file
			// replacement, finishes before the core jar is started.
			if (checkUpdateWritable.canWrite()) new Updates();
			
			String[] cmdarray = new String[5];
			cmdarray[0] = System.getProperty("java.home") + "\\bin\\javaw.exe";
			cmdarray[1] = "-Xms256M";
			cmdarray[2] = "-Xmx1024M";
			cmdarray[3] = "-jar";
			cmdarray[4] = core;
			// The child process runs with the install folder as its working directory, so the
			// relative jar name resolves there.
			Runtime.getRuntime().exec(cmdarray, null, new File(i3spot_home));
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,"Error while starting I3S Spot: "+e.getMessage());
		}	
	}
}
