/*
 * Builds a Swing form that converts a fingerprint database directory from an older file naming
 * scheme into a new layout, and runs the conversion on a background worker. The constructor lays
 * out the text fields, and actionPerformed fills them through directory choosers and checks them.
 * convert then starts MonitoredProcessor, whose background thread calls convertOldVersion. That
 * method reads metadata.xml and every fingerprint through Database, PathAnalysis, FingerPrint and
 * ImageFilePair, writes the results below the target directory and collects per-file errors into a
 * log. Progress flows from the worker through propertyChange into the shared monitor field, which
 * finishedProcessing closes.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class I3S extends JPanel implements PropertyChangeListener, ActionListener {

	/**
	 * optionsTag is the preferences node name that I3S_Prefs reads and writes, so the convertor
	 * and the rest of the program share the same settings.
	 */
	static final int i3s_type = 1;
	static final String icon = "images/convertor.jpg";
	static final String name = "I3S Spot";
	static final String shortName = "Spot";
	static final String optionsTag = "I3SSPOT_Options";
	static final String errorDir = "_ErrorLogs";

	/**
	 * Parent for every dialog. It stays null until buildUI runs, so a dialog shown earlier, such
	 * as the 32-bit check in main, has no owner.
	 */
	static JFrame frame = null;

	JTextField dirCur = null, dirConv = null, ref1 = null, ref2 = null, ref3 = null, dbName = null;
	/**
	 * Set by convert and cleared by finishedProcessing; propertyChange only forwards progress
	 * while it is non-null.
	 */
	private MonitorProgress monitor = null;

	/**
	 * Uses absolute positioning with fixed bounds, so the 510 by 260 frame size in buildUI must
	 * grow if rows are added. The initial texts "Choose a directory", "Same as original" and
	 * "Database name" are markers that actionPerformed and convertOldVersion test for, so changing
	 * them here means changing those checks too.
	 */
	public I3S(String dbDir) {
		setLayout(null);

		JLabel label;
		JButton button;
		String dir;

		label = new JLabel("Directory:");
		label.setBounds(10, 10, 140, 20);
		add(label);
		// Without an argument, the start directory comes from I3SM_DATA, but only when
		// I3SM_INSTALL is set; otherwise the marker text forces the user to choose a directory.
		if (dbDir == null) {
			if (System.getenv("I3SM_INSTALL") == null) {
				dir = "Choose a directory";
			}
			else {
				dir = System.getenv("I3SM_DATA");
			}
		}
		else {
			dir = dbDir;					
		}
		dirCur = new JTextField(dir, 30);
		dirCur.setEditable(false);
		dirCur.setBounds(150, 10, 200, 20);
		add(dirCur);

		button = new JButton("Choose cur directory");
		button.setBounds(360, 10, 140, 20);
		button.addActionListener(this);
		add(button);

		label = new JLabel("Directory new database:");
		label.setBounds(10, 40, 140, 20);
		add(label);
		dirConv = new JTextField("Same as original", 30);
		dirConv.setEditable(false);
		dirConv.setBounds(150, 40, 200, 20);
		add(dirConv);

		button = new JButton("Choose new directory");
		button.setBounds(360, 40, 140, 20);
		button.addActionListener(this);
		add(button);

		label = new JLabel("Database name:");
		label.setBounds(10, 70, 140, 20);
		add(label);
		dbName = new JTextField("Database name", 30);
		dbName.setBounds(150, 70, 200, 20);
		add(dbName);

		label = new JLabel("Name reference point #1");
		label.setBounds(10, 100, 140, 20);
		add(label);
		ref1 = new JTextField("Ref #1", 30);
		ref1.setBounds(150, 100, 200, 20);
		add(ref1);

		label = new JLabel("Name reference point #2");
		label.setBounds(10, 130, 140, 20);
		add(label);
		ref2 = new JTextField("Ref #2", 30);
		ref2.setBounds(150, 130, 200, 20);
		add(ref2);

		label = new JLabel("Name reference point #3");
		label.setBounds(10, 160, 140, 20);
		add(label);
		ref3 = new JTextField("Ref #3", 30);
		ref3.setBounds(150, 160, 200, 20);
		add(ref3);

		button = new JButton("Convert database");
		button.setBounds(100, 200, 140, 20);
		button.addActionListener(this);
		add(button);

		button = new JButton("Close");
		button.setBounds(250, 200, 140, 20);
		button.addActionListener(this);
		add(button);
	}

	/**
	 * Dispatches on the text of the pressed button, so each branch must match the label given in
	 * the constructor exactly.
	 */
	public void actionPerformed(ActionEvent ae) {

		JFileChooser fc;
		JButton button = (JButton) ae.getSource();

		if (button.getText() == "Choose cur directory") {

			File f = null;
			fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setDialogTitle("Choose the directory for conversion.");
			fc.setSelectedFile(f);
			// Cancelling the chooser leaves the field unchanged.
			if (fc.showDialog(frame, "Database to convert") != JFileChooser.APPROVE_OPTION) return;
			f = fc.getSelectedFile();			
			dirCur.setText(f.getAbsolutePath());
		}

		if (button.getText() == "Choose new directory") {

			File f = null;
			fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setDialogTitle("Choose new location converted database.");				
			fc.setSelectedFile(f);
			if (fc.showDialog(frame, "Location new database") != JFileChooser.APPROVE_OPTION) return;
			f = fc.getSelectedFile();
			// A non-empty target gets a free subfolder instead: SpotData, then SpotData1,
			// SpotData2 and so on. For example, if SpotData and SpotData1 exist, the loop stops at
			// SpotData2 with count at 3.
			if (f.exists() && f.list().length > 0) {
				int count = 1;
				File f2 = new File(f.getAbsolutePath() + File.separator + "SpotData");
				while (f2.exists()) {
					f2 = new File(f.getAbsolutePath() + File.separator + "SpotData" + count);
					count++;
				}
				int reply = JOptionPane.showConfirmDialog(frame, "This directory is not empty. Is it OK to use " + f2.getPath() + " instead?",
						"Directory is not empty", JOptionPane.YES_NO_OPTION);
				// Declining keeps whatever target was shown before.
				if (reply == JOptionPane.NO_OPTION) { return; }
				dirConv.setText(f2.getAbsolutePath());
			}
			else {
				dirConv.setText(f.getAbsolutePath());
			}
		}

		if (button.getText() == "Convert database") {
			// Only the marker texts are rejected; the reference point fields are passed on exactly
			// as typed.
			if (dirCur.getText().equals("Choose a directory")) {
				JOptionPane.showMessageDialog(frame, "Please select a proper directory first.");
				return;
			}

			if (dbName.getText().equals("Database name")) {
				JOptionPane.showMessageDialog(frame, "Please use a proper name to describe the database contents.");
				return;
			}

			convert();
		} // convert

		if (button.getText() == "Close") {
			System.exit(0);
		}
	}

	// ----------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------
	// code for the monitor
	// ----------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------

	public void propertyChange(PropertyChangeEvent evt) {

		// Only "progress" events are forwarded, carrying the percentage that SwingWorker keeps
		// between 0 and 100.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();	// get new progress
			if (monitor != null)
				monitor.setValue(progress);		// set new progress in monitor.
		}
	}
	/**
	 * Called from MonitoredProcessor when the background task is done.
	 */
	protected void finishedProcessing() {

		// Once monitor has been cleared, a repeated call does nothing but sleep.
		if (monitor != null) { monitor.setValue(100); }
		// Holds the full bar in view for 350 ms before the window closes.
		try { Thread.sleep(350); } catch (Exception e) { }
		if (monitor != null) {
			monitor.exit();
			monitor = null;
		}
	}  

	// ----------------------------------------------------------------------------------

	public void convert() {

		// instantiate monitor
		monitor = new MonitorProgress(name + ": Converting I3S Manta database", null, false); 
		// start program independent from monitor, the latter can even be closed.

		//Instances of javax.swing.SwingWorker are not reusuable, so we create new instances as needed.
		MonitoredProcessor processor = new MonitoredProcessor();
		// The listener is registered before execute, so no progress event from the worker is
		// missed.
		processor.addPropertyChangeListener(this);
		processor.execute();

	}

	/**
	 * Call convertOldVersion with progress indicator
	 */
	protected class MonitoredProcessor extends MySwingWorker {

		public MonitoredProcessor() {
		}

		@Override
		public Void doInBackground() {

			// Runs the whole conversion on the worker thread and passes this worker along, so the
			// loop can set the total and advance the progress.
			convertOldVersion(this);
			return null;
		}

		/**
		 * Called after the background task has finished.
		 */
		@Override
		public void done() {

			// Sets progress to 100 before closing the monitor, so the bar shows completion even
			// when some files were skipped.
			setProgress(100);
			finishedProcessing();	// close the monitor
		}
	} // processor

	// ----------------------------------------------------------------------------------
	/**
	 * Convert an old version of the Manta database to the new one.
	 * Read the old metadata.xml and write a new metadata.xml in the new location.
	 * Read all fingerprint files and their images (with old naming scheme),
	 * and write them under the new naming scheme.
	 * Log all errors, and continue.
	 */
	public void convertOldVersion(MySwingWorker spw) {

		// Stops before anything is read or renamed when both the source and the target lie under a
		// Program Files path; the "as original" mode counts as the same location.
		if ((dirCur.getText().contains("Program Files")) && (dirConv.getText().contains("as original") || dirConv.getText().contains("Program Files")) ) {
			JOptionPane.showMessageDialog(frame, 
					"Your database is located in a Program Files directory and you want keep the converted directory in the same or similar location. Due to Windows functionality since Windows NT,\n" + 

							"it is not a good idea to keep the database in this directory as both the convertor and I3S will not work properly if User Account Control (UAC) is turned on. Please select\n" + 
					" another new directory for the new database (e.g. C:\\" + "Data), and try again."); 
			return;
		}

		// A missing or unreadable metadata.xml is not fatal: an empty MetaDataList is used instead
		// and filled with the new fields further down.
		MetaDataXML xmlFile = new MetaDataXML(dirCur.getText() + File.separator + "metadata.xml");
		MetaDataList mdl = xmlFile.read();
		if (mdl == null) { 
			JOptionPane.showMessageDialog(frame, "No metadata.xml found. Continuing without assumptions about metadata."); 
			mdl = new MetaDataList();
		}

		File newLoc;
		String curLoc = null;

		// In "as original" mode the source is first moved aside to an _Old name, the fingerprints
		// are read from there, and the new database is built at the original path. Otherwise the
		// source stays untouched.
		if (dirConv.getText().contains("as original")) {
			curLoc = renameDatabase(dirCur.getText());	
			if (curLoc == null) return;				// renameDatabase told why
		} 
		else {
			curLoc = dirCur.getText();
		}
		Database db = new Database( curLoc, true); 
		if (db.size() == 0) {
			JOptionPane.showMessageDialog(frame, "The selected directory does not contain any fingerprint files.");
			// nothing was converted, so the renamed original takes its place again
			if (dirConv.getText().contains("as original")) new File(curLoc).renameTo(new File(dirCur.getText()));
			return; 
		}					

		ArrayList<String> fails = new ArrayList<String>();
		PathAnalysis pa = null;
		FingerPrint fp = null;
		StringBuffer strBuf = null;		// contains possible error message
		// In "as original" mode the target is the path just vacated by the rename.
		if (dirConv.getText().contains("as original")) {
			newLoc = new File(dirCur.getText());		// recreated after the rename
		} 
		else {
			newLoc = new File(dirConv.getText());		// might not exist yet	
		}
		try {
			newLoc.mkdir();
			// mkdir signals failure by returning false, so a missing directory turns into the error path
			if (!newLoc.isDirectory()) throw new Exception("Could not create " + newLoc);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame, "Could not recreate database directory " + newLoc.getAbsolutePath() + ". Check your permissions.");
			return;			
		}
		// Every loop pass below, including a skipped file, calls increase once, so the bar
		// advances evenly.
		spw.setTotal(db.size());				// make one progress increment per fingerprint
		ArrayList<String> views = new ArrayList<String>(10);
		for (int i = 0; i < db.allFiles.size(); i++) {							// for all files associated with an old naming scheme
			File f = db.allFiles.get(i);
			String path = f.getAbsolutePath();
			// Each file name is checked against the old scheme; the length of the source root is
			// passed along with the full path.
			pa = new PathAnalysis(curLoc.length(), path);		// check name-scheme
			if (!pa.isValid()) { 
				fails.add(path + "\t" + pa.explanation() + "\n"); 
				spw.increase();
				continue; 
			}
			fp = new FingerPrint();
			strBuf = new StringBuffer();
			if (!fp.read(path, strBuf)) { 
				fails.add(path + "\t" + strBuf + "\n"); 
				spw.increase();
				continue; 
			}
			// Distinct views are kept in first-seen order, which gives each view a stable number
			// for the View field.
			if (pa.getView() != null) {
				if (!views.contains(pa.getView())) {
					views.add(pa.getView());
				}
			}
			fp.getMetaDataList().addMember("Sex", MetaDataElement.ENUM, new Integer(pa.getSex()), null);
			// The View value is the 1-based position in views: the first distinct view becomes 1
			// and the second 2. A file with no view gets indexOf(null) = -1, which stores 0.
			fp.getMetaDataList().addMember("View", MetaDataElement.ENUM, new Integer(views.indexOf(pa.getView()) + 1), null);
			// Each name gets its own subdirectory below the target, created on first use.
			File ldir = new File(newLoc.getAbsolutePath() + File.separator + pa.getName());
			if (!ldir.exists()) {
				ldir.mkdir();
			}
			fp.write(ldir.getAbsolutePath() + File.separator + pa.getFileName(), strBuf);					// updated textfile pair
			String imagePath = ImageFilePair.getImageFilePath(path, strBuf);
			String target = null;
			if (imagePath != null) { target = ImageFilePair.getImageFileName(path); }
			// Image problems are logged but do not undo the text file already written, so such a
			// fingerprint is both converted and listed as failed. strBuf carries the message from
			// whichever step failed.
			if (imagePath == null || target == null || !ImageFilePair.copyFile(imagePath, ldir.getAbsolutePath() + File.separator + target, strBuf)) {
				fails.add(path + "\t" + strBuf + "\n");
			}
			spw.increase();
		}

		// The metadata goes to the target directory with the reference names and database name
		// taken from the form.
		mdl.setFileName(newLoc.getAbsolutePath() + File.separator + "metadata.xml");
		mdl.setRef1(ref1.getText());
		mdl.setRef2(ref2.getText());
		mdl.setRef3(ref3.getText());
		mdl.setDatabaseName(dbName.getText());
		ArrayList<String> sexes = new ArrayList<String>();
		sexes.add("Male");
		sexes.add("Female");
		// Sex always gets the two fixed values. View is only declared when more than one distinct
		// view was found, although every converted fingerprint still carries its View number.
		mdl.addMember("Sex", MetaDataElement.ENUM, null, sexes);
		if (views.size() > 1) {
			mdl.addMember("View", MetaDataElement.ENUM, null, views );
		}

		// add new loc to program preferences
		I3S_Prefs.addToDataDirs(newLoc.getAbsolutePath());	
		// done() closes the monitor, which belongs to the event-dispatching thread
		try {
			// Blocks the worker until the monitor has been closed on the event thread; any
			// exception from the wait is ignored.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					spw.done();
				}
			});
		} catch (Exception e) { }

		try {
			// A write failure ends the method here, so no error log is written and the executed
			// flag is not set.
			mdl.writeXML();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame, "Could not write " + mdl.getFileName() + ".\nCause: " + e.getMessage());
			return;
		}
		if (fails.size() > 0) {
			// In "as original" mode dirCur now names the new database, so the log lands there;
			// otherwise it goes into the unchanged source directory.
			LogFile errors = new LogFile(dirCur.getText() + File.separator + "Errors_", ".log");
			for (int i = 0; i < fails.size(); i++) { errors.writeNL(fails.get(i)); }
			errors.close();
			JOptionPane.showMessageDialog(frame, "Conversion is finished, however " + fails.size() + " out of " + db.size() + " fingerprints generated errors.\nSee " + errors.getFileName() + " for details.\n");
		}
		if (dirConv.getText().contains("as original")) {
			JOptionPane.showMessageDialog(frame, "Conversion is finished. A back-up of your old database was stored in " + curLoc );
		} 
		else {
			JOptionPane.showMessageDialog(frame, "Conversion is finished. The new database is stored in " + newLoc + "\nThe old database is unchanged" );
		}
		// Reached only after metadata.xml was written.
		I3S_Prefs.putConvertorHasExecuted();
	}

	/**
	 * Rename the Database directory.
	 * 
	 * @return String the name of the new directory. If null, something went wrong.
	 */
	String renameDatabase(String path) {

		File f1 = new File(path);
		int i = 0;
		File f2 = null;
		// Picks the first free name among path_Old, path_Old1, path_Old2 and so on.
		while (true) {
			if (i == 0) { f2 = new File(path + "_Old"); }
			else { f2 = new File(path + "_Old" + i); }
			if (!f2.exists()) break;
			i++;
		}
		try {
			// The boolean from renameTo is not read; success is judged by the new name existing,
			// which is a valid test because that name was free before the call.
			f1.renameTo(f2);
			if (!f2.exists()) throw new Exception("Could not find renamed directory");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame, "Could not rename the database directory " + f2.getAbsolutePath() + ".\nPlease check your permissions or turn off User Account Control.");
			return null;
		}
		return f2.getAbsolutePath();
	}


	// ----------------------------------------------------------------------------------

	private void buildUI() {

		// Runs on the event thread through invokeLater in main, and stores the frame in the static
		// field so later dialogs have a parent.
		frame = new JFrame();
		frame.getContentPane().add(this);

		frame.setTitle(name + " v4.0: database convertor");

		frame.addWindowListener(new WindowAdapter() {
			// Closing the window ends the JVM just like the Close button, even while a conversion
			// is running.
			public void windowClosing(WindowEvent e) { 
				System.exit(0);
			}
		});
		frame.setSize(new Dimension(510, 260));

		// icon
		ImageIcon cImgIcon = new ImageIcon(getClass().getResource(icon));
		frame.setIconImage(cImgIcon.getImage());

		frame.setLocation(150, 150);
		frame.setVisible(true);

	}

	public static void main(String[] args) {

		String data = null;

		String arch = System.getProperty("sun.arch.data.model");
		// Any data model other than "32" shows the message and exits before the form is built.
		if (arch.compareTo("32") != 0) {
			JOptionPane.showMessageDialog(frame, "You are using the 64-bits Java Runtime Engine (JRE). Unfortunately, I3S only works with the 32-bits JRE.\nPlease install this version.");
			System.exit(0);
		}
		// Make nicer windows if possible
		try {
			// If the system look and feel cannot be set, the default one stays in place without
			// notice.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) { }  

		// A single argument sets the start directory; with any other count, the constructor falls
		// back to the environment.
		if (args.length == 1) {
			data = args[0];
		}

		final I3S controller = new I3S(data);

		//Schedule a job for the event-dispatching thread:
		//creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				controller.buildUI();
			}
		});
	}
} // I3S
