/*
 * Checks for a newer release at most once every 30 days, using a key=value file fetched over HTTP,
 * and can install minor updates in place. The constructor runs the whole flow: it applies the
 * stored update preference, reads the remote file into an UpdateFile and compares versions. For a
 * minor update it downloads each listed file into the install folder and has FileDecryptor turn it
 * into a .tmp file. It then renames the .tmp files into their target folders. Major updates only
 * point the user to a web page. Errors gather in one StringBuffer passed down the calls and are
 * shown in dialogs.
 */
import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class Updates {

 	/**
 	 * Shared by downloadFiles and downloadSingleFile; the byte count runs across all files, so
 	 * progress reflects the whole update measured against SIZE.
 	 */
 	MonitorProgress mon = null;
 	int bytesread = 0;
	
	/**
	 * Parsed remote update file; files and locations are parallel lists, so the i-th file is
	 * installed in the folder named by the i-th environment variable.
	 */
	private class UpdateFile {
		public ArrayList<String> files;
		public ArrayList<String> locations;
		public String http;
		public int size = 0;
		public int major = 0;
		public int version = 0;

		public UpdateFile() {
			files = new ArrayList<String>(10);
			locations = new ArrayList<String>(10);
			http = null;
		}
	};

	static {
		// Load the native library that provides getUAC()
		try {
			// If the library is missing, the static initializer exits the JVM, so the launcher
			// stops before the core jar is started.
			System.loadLibrary("i3sp_compare");
		}
		catch (UnsatisfiedLinkError e) {
			System.err.println("Could not load library i3sp_compare.dll.\n");
			JOptionPane.showMessageDialog(null, "Could not load library i3sp_compare.dll. Sometimes Norton Anti-virus falsely detects it as malware.\nPlease see the manual for more details. If this file is not present in the install directory, tell\nthe Norton application to restore the file and to ignore this file in future scans.");
   
			System.exit(0);	
		}
	}
	/**
	 * Implemented in the native library; any nonzero value is treated as UAC being on, and exactly
	 * 1 selects the UAC-specific failure message.
	 */
	public native int getUAC();

	public Updates() {
		
		// see if an update check is due
		if (isCheckDue() == false) return;
		
		// Stored before any dialog, so declining or a failed check still postpones the next check
		// by 30 days.
		setCheckTimeStamp();
		
		// check the preferences for any conditions where the update check can be skipped
		int updateCheckOption = Preferences.userRoot().node(Starter.optionsTag).getInt("UpdateCheckOption", 1);
		if (updateCheckOption == 2) return;
		if (updateCheckOption == 1) {
			Object[] params = {"Yes", "No", "Check without asking", "Never check for updates"};
			int n = JOptionPane.showOptionDialog(null, "Last check for updates was more than a month ago. Do you want to check now? (Next check in 30 days)", "I3S Spot update check", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, params, params[0]);
			// Only "No" returns; closing the dialog (-1) proceeds like "Yes".
			if (n == 1) return;
			if (n == 2) Preferences.userRoot().node(Starter.optionsTag).putInt("UpdateCheckOption", 0);
			if (n == 3) {
				Preferences.userRoot().node(Starter.optionsTag).putInt("UpdateCheckOption", 2);
				JOptionPane.showMessageDialog(null, "You can reverse this decision later via the Tools->Options menu.");
				return;
			}
		}
	    if (updateCheckOption == 3) Preferences.userRoot().node(Starter.optionsTag).putInt("UpdateCheckOption", 2);

	    // read the file from the website on what the current version and required files are
	    StringBuffer errorbuffer = new StringBuffer();
	    UpdateFile uf = new UpdateFile();
	    if (readUpdateFile(uf, errorbuffer) == false) {
			JOptionPane.showMessageDialog(null, "Update check failed.\n" + errorbuffer.toString());
	    	return;
	    }

	    // see if the update is relevant
	    int webVersion = uf.version;
	    int myVersion = getCurrentVersion();
	    if (webVersion <= myVersion) {
	    	if (updateCheckOption != 0) JOptionPane.showMessageDialog(null,"You have the latest version of I3S Spot.");
	    	return;
	    }
	    
	    // there is an update. Is it a minor or a major update?
	    int answer;
	    // MAJOR is a version boundary: an installed version above it is updated automatically,
	    // otherwise the user is only referred to a page. Example: MAJOR=400 with VERSION=402
	    // installs on 401 but not on 400.
	    if (uf.major < myVersion) {
	    	// Formats the packed version, e.g. 402 gives "4.0.2".
	    	if (getUAC() != 0) answer = JOptionPane.showConfirmDialog(null,"Version "+(webVersion/100)+"."+((webVersion%100)/10)+"."+((webVersion%10))+" of "+Starter.name+" is available. However you have User Account Control turned on.\nThe update might fail because of this. Do you want to try anyway?","I3S Spot update available", JOptionPane.YES_NO_OPTION);
	    	else                 answer = JOptionPane.showConfirmDialog(null,"Version "+(webVersion/100)+"."+((webVersion%100)/10)+"."+((webVersion%10))+" of "+Starter.name+" is available. Do you want to update?","I3S Spot update available", JOptionPane.YES_NO_OPTION);
		    if (answer == JOptionPane.NO_OPTION) return;
		    if (downloadFiles(uf.files, uf.size, errorbuffer) == false) {
		    	if (getUAC() == 1 && uf.http != null) {
		    		// The help link is the HTTP page with ".html" replaced by "_DIY.html".
		    		showMessageWithBrowserOption("Update failed while downloading. User Account Control (UAC) is turned on and, in combination with Java, this makes\nautomatic updates impossible. Turn UAC off or download and install the updates manually from the I3S website.\nThe existing version was not changed.","Update failed", uf.http.replace(".html","_DIY.html"));
		    	}
		    	else {
		    		if (uf.http != null) showMessageWithBrowserOption("Update failed while downloading. " + errorbuffer.toString() + "\nYou can download and install the updates manually from the I3S website.\nThe existing version was not changed.","Update failed", uf.http.replace(".html","_DIY.html"));
		    		else JOptionPane.showMessageDialog(null,"Update failed while downloading. The existing version was not changed.");
		    	}
		    	return;
		    }
		    if (moveDownloadedFiles(uf.files, uf.locations, errorbuffer) == false) {
		    	if (uf.http != null) showMessageWithBrowserOption("Update failed while installing. You can download and install the updates manually from the I3S website.\nThe existing version was not changed.","Update failed", uf.http.replace(".html","_DIY.html"));
		    	else JOptionPane.showMessageDialog(null,"Update failed while installing. The existing version was not changed.");
		    	return;
		    }
		    if (uf.http != null) showMessageWithBrowserOption("Update completed. You are referred to the web page below for an overview of the changes:\n\n"+uf.http+"\n","Update completed", uf.http);
		    else JOptionPane.showMessageDialog(null, "Update completed");
	    }
	    else {
	    	if (uf.http != null) showMessageWithBrowserOption("A major update (version "+webVersion/100+"."+((webVersion%100)/10)+"."+(webVersion%10)+") is available which cannot be installed automatically.\nYou are referred to the web page below for further instructions:\n\n"+uf.http+"\n","Major update",uf.http);
	    	else showMessageWithBrowserOption("A major update (version "+webVersion/100+"."+((webVersion%100)/10)+"."+(webVersion%10)+") is available which cannot be installed automatically.\nYou are referred to the I3S website for further instructions.","Major update","http://updates.example/i3s/download/I3S_download.html");
	    }
	}

	/**
	 * The first loop checks every target's environment variable and write access before any file
	 * is replaced, so those failures leave the installation unchanged.
	 */
	private boolean moveDownloadedFiles(ArrayList<String> files, ArrayList<String> locations, StringBuffer errorbuffer) {
		// loop through all the files once to make sure all are writeable, before executing any replacement
		String i3spot_home = installFolder();
		for (int i = 0; i < files.size(); i++) {
			String base_dir = System.getenv(locations.get(i));
			if (base_dir == null) {
				errorbuffer.append("Unknown environment variable " + locations.get(i));
				return false;
			}
			// An 'X' in the URL file name becomes a space in the installed name, and ".enc" is
			// dropped; e.g. ".../myXfile.jar.enc" installs as "my file.jar".
			String name = files.get(i).replace('X',' ');
			name = name.replace(".enc", "");
			File finalfile = new File(base_dir + "//" + name.substring(name.lastIndexOf('/') + 1));

			if (finalfile.exists()) {
				if (finalfile.canWrite() == false) {
					errorbuffer.append("File " + finalfile.toString() + " is not writable. Check your privileges.");
					return false;
				}
			}
		}

		// now install all the downloaded files
		for (int i = 0; i < files.size(); i++) {
			String base_dir = System.getenv(locations.get(i));
			String name = files.get(i).replace(".enc", "");
			// The temp name keeps its 'X' characters because FileDecryptor named it from the
			// downloaded file (home//myXfile.jar.tmp); only the final name gets spaces.
			File tempfile = new File(i3spot_home + "//" + name.substring(name.lastIndexOf('/') + 1) + ".tmp");

			name = name.replace('X',' ');
			File finalfile = new File(base_dir + "//" + name.substring(name.lastIndexOf('/') + 1));

			if (finalfile.exists()) {
				// Removed first because renameTo can fail when the destination already exists.
				finalfile.delete();
			}
			if (tempfile.renameTo(finalfile) == false) {
				errorbuffer.append("Could not install " + finalfile.toString() + ".");
				return false;
			}
		}
		return true;
	}

	private boolean downloadFiles(ArrayList<String> files, int size, StringBuffer errorbuffer) {
		
		bytesread = 0;
		// Each call opens a new progress monitor, and every path out of this method closes it.
		mon = new MonitorProgress();
		// loop through all files to download them
		for (int i = 0; i < files.size(); i++) {
			if (downloadSingleFile(files.get(i), size, errorbuffer) == false) {
				mon.exit();
				return false;
			}
		}
		// close the progress bar.
	    try {Thread.sleep(500);} catch (Exception e) {}
	    mon.exit();
	    
		return true;
	}

	private boolean downloadSingleFile(String url, int size, StringBuffer errorbuffer) {
		
		boolean success = true;
		byte buffer[] = new byte[100000];
		
		// create filename and target directory
		String i3spot_home = installFolder();
		// Saved under its URL file name in the install folder, e.g. ".../a/myXfile.jar.enc" goes
		// to home//myXfile.jar.enc.
		String target = i3spot_home + "//" + url.substring(url.lastIndexOf('/') + 1);
		
		if (url.endsWith(".enc") == false) {
			errorbuffer.append("Input file " + url + " is not properly encrypted.");
			return false;
		}
		
		BufferedInputStream in = null;
		FileOutputStream out = null;
		try {
			URL filein = new URL(url);
			URLConnection inurl = filein.openConnection();
			inurl.setDoInput(true);
			inurl.setUseCaches(false );

			in = new BufferedInputStream(inurl.getInputStream());
			out = new FileOutputStream(target);

			int newbytes = 0;
			while (true) {
				newbytes = in.read(buffer, 0, 100000);
				if (newbytes == -1) break;
				bytesread += newbytes;
				// Percentage of SIZE across all files: 250000 bytes read with SIZE=1000000 gives
				// 25.
				mon.setValue(bytesread * 100 / size);
				out.write(buffer, 0, newbytes);
			}
			in.close();
			out.close();
		}
		catch (MalformedURLException e) {
			errorbuffer.append("URL exception while downloading " + url + "\n" + e.toString());
			// A malformed URL returns at once; an IO error instead continues to decryption and
			// cleanup below, with success already false.
			return false;
		}
		catch (IOException e) {
			errorbuffer.append("IO exception while downloading " + url + "\n" + e.toString());
			success = false;
		}
		finally {
			try { if (in != null) in.close(); } catch (IOException e) {}
			try { if (out != null) out.close(); } catch (IOException e) {}
		}
		
		// decrypt the file
		if (FileDecryptor.decrypt(target, errorbuffer) == false) {
			errorbuffer.insert(0, "Decryption of " + target + " failed.\n");
			success = false;
		}

		// the encrypted file can be removed now
		File file = new File(target);
		// Only the encrypted download is removed; the .tmp stays for moveDownloadedFiles.
		if (file.exists()) file.delete();

		return success;		
	}
	
	private boolean readUpdateFile(UpdateFile uf, StringBuffer errorbuffer) {

		BufferedReader in = null;
		String line;
		
	    try {
	    	URL versionFile = new URL(Starter.updateFile);
	    	URLConnection con = versionFile.openConnection();
	    	con.setDoInput(true);
	    	con.setUseCaches(false );
	    	in = new BufferedReader(new InputStreamReader(con.getInputStream() ));

	    	while (true) {
	    		line = in.readLine();
	    		if (line == null) break;
	    		int equal_pos = line.indexOf('=');
	    		if (equal_pos == -1) { break; }
	    		if      (line.substring(0, equal_pos).compareTo("VERSION") == 0) uf.version = new Integer(line.substring(equal_pos + 1));
	    		else if (line.substring(0, equal_pos).compareTo("MAJOR") == 0) uf.major = new Integer(line.substring(equal_pos + 1));
	    		else if (line.substring(0, equal_pos).compareTo("SIZE") == 0) uf.size = new Integer(line.substring(equal_pos + 1));
	    		
	    		if      (line.substring(0, equal_pos).compareTo("HTTP") == 0) uf.http = line.substring(equal_pos + 1);
	    		else if (line.substring(0, equal_pos).compareTo("FILE") == 0) {
	    			int loc_pos = line.indexOf(" $");
	    			uf.files.add(  line.substring(equal_pos + 1, loc_pos));
	    			uf.locations.add(line.substring(loc_pos + 2));
	    		}
	    	}
	    	in.close();
	    	return true;
	    }
	    catch (MalformedURLException e) {
	    	errorbuffer.append("URL exception while reading the update file:\n" + e.toString());	    	
		}
		catch (FileNotFoundException e) {
			// A missing update file counts as success; version keeps whatever was read so far, 0
			// if nothing, so the caller finds no newer version.
			return true;
	    }
		catch (UnknownHostException e) {
	    	errorbuffer.append("Cannot set up the connection. Either the I3S website is down or your network is not available.");
	    }
		catch (IOException e) {
			errorbuffer.append("IO exception: " + e.toString());
	    }
		finally {
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
		return false;
	}
	
	private String installFolder() {
		String i3spot_home = System.getenv(Starter.envvar);
		if (i3spot_home == null || i3spot_home.isEmpty()) i3spot_home = ".";	// as Starter does
		return i3spot_home;
	}

	private int getCurrentVersion() {
	    // The stored version is raised to at least the built-in one, so an older preference value
	    // cannot trigger an update to the running version.
	    int myVersion = Preferences.userRoot().node(Starter.optionsTag).getInt("CurrentVersion", Starter.version);
	    if (myVersion < Starter.version) myVersion = Starter.version;
	    return myVersion;
	}

	private boolean isCheckDue() {
		// calculate the time since last check
	    long timestamp = new Date().getTime() / 1000;
		long timestampLastCheck = Preferences.userRoot().node(Starter.optionsTag).getLong("LastUpdateCheckTimeStamp", 0) / 1000;
		// 2,592,000 seconds is 30 days.
		if (timestamp - timestampLastCheck > 30*24*60*60) return true;
		else return false;
	}

	private void setCheckTimeStamp() {
		Date d = new Date();
	    Preferences.userRoot().node(Starter.optionsTag).putLong("LastUpdateCheckTimeStamp",d.getTime());	
	}
	
	private void showMessageWithBrowserOption(String text, String title, String address) {
		try {
			Object[] params = {"Ok", "Go to website"};
			int n = JOptionPane.showOptionDialog(null, text, title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, params, params[0]);
			// Index 1 is "Go to website"; if the browser cannot be opened, the text is shown again
			// in a plain dialog.
			if (n == 1) Desktop.getDesktop().browse(new URI(address));
		} catch (IOException | URISyntaxException e) {
			JOptionPane.showMessageDialog(null, text);
		}
	}
	

}
