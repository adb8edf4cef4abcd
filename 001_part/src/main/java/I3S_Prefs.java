/*
 * Stores and reads the program settings as separate keys in one user preferences node named by
 * I3S.optionsTag, so the convertor and the rest of the program share the same values. Every getter
 * fetches the node anew and returns a built-in default when its key is absent. Every setter writes
 * a single key, and no value is cached in this class. The data directories are kept as one
 * semicolon-separated string, which addToDataDirs extends without repeating an entry.
 */
import java.util.prefs.Preferences;

/**
 * Static read and write access to the program preferences.
 */
public class I3S_Prefs {

	/**
	 * Key names within the node. Changing one makes the value stored under the old key
	 * unreachable, and the matching getter then returns its default. A getter and its setter must
	 * use the same constant.
	 */
	private static final String ConvertorExecTag = "ConvertorExec";
	private static final String NrOfThreadsTag = "NrOfThreads";
	private static final String DataDirsTag = "DataDirs";
	private static final String SpeciesTag = "Species";
	private static final String LoggingTag = "Logging";
	private static final String Top50Tag = "Top50";
	private static final String AutoZoomTag = "AutoZoomOn";
	private static final String AllOrBestTag = "AllOrBest";
	private static final String NrBatchResultsTag = "NrBatchResults";
	private static final String RefRedTag = "RefRed";
	private static final String RefGreenTag = "RefGreen";
	private static final String RefBlueTag = "RefBlue";
	private static final String RegionRedTag = "RegionRed";
	private static final String RegionGreenTag = "RegionGreen";
	private static final String RegionBlueTag = "RegionBlue";
	private static final String CircleRedTag = "CircleRed";
	private static final String CircleGreenTag = "CircleGreen";
	private static final String CircleBlueTag = "CircleBlue";
	private static final String CenterRedTag = "CenterRed";
	private static final String CenterGreenTag = "CenterGreen";
	private static final String CenterBlueTag = "CenterBlue";
	private static final String FileOrFolderTag = "FileOrFolder";
	private static final String ViewTag = "View";
	private static final String DbPartTag = "DbPart";
	private static final String WinXTag = "WinSizeX";
	private static final String WinYTag = "WinSizeY";
	private static final String ExpertMenuTag = "ExpertMenu";
	private static final String WarnMouseDragTag = "WarnMouseDrag";
	private static final String UpdateCheckTag = "UpdateCheckOption";

	/**
	 * Stays false until putConvertorHasExecuted runs at the end of a conversion that wrote its
	 * metadata.
	 */
	public static boolean getConvertorHasExecuted() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getBoolean(ConvertorExecTag,false);
	}
	public static int getNrOfThreads() {

		// Four threads when nothing has been stored.
		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(NrOfThreadsTag,4);
	}
	public static String getDataDirs() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		// Returns an empty string when nothing has been stored; addToDataDirs relies on this to
		// tell the first entry from later ones.
		return prefs.get(DataDirsTag,"");
	}
	public static int getSpecies() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(SpeciesTag,0);
	}
	public static int getNrBatchResults() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		// Twenty batch results by default.
		return prefs.getInt(NrBatchResultsTag,20);
	}
	public static int getView() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(ViewTag, 0);
	}
	public static int getDbPart() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(DbPartTag, 0);
	}
	/**
	 * Logging is off unless switched on.
	 */
	public static boolean getLogging() {
		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getBoolean(LoggingTag, false);
	}
	/**
	 * Both this flag and Top50 default to true.
	 */
	public static boolean getAllOrBest() {
		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getBoolean(AllOrBestTag, true);
	}
	public static boolean getTop50() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getBoolean(Top50Tag, true);
	}

	public static boolean getAutoZoomOn() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getBoolean(AutoZoomTag, true);
	}

	/**
	 * The Ref colour defaults to red 0, green 0, blue 255. Values are stored as plain ints with no
	 * range check, so any int written by a setter comes back unchanged.
	 */
	public static int getRefRed() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(RefRedTag, 0);
	}
	public static int getRefGreen() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(RefGreenTag, 0);
	}
	public static int getRefBlue() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(RefBlueTag, 255);
	}
	/**
	 * The Region colour defaults to red 0, green 255, blue 0.
	 */
	public static int getRegionRed() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(RegionRedTag, 0);
	}
	public static int getRegionGreen() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(RegionGreenTag, 255);
	}
	public static int getRegionBlue() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(RegionBlueTag, 0);
	}
	/**
	 * The Circle colour defaults to red 255, green 0, blue 0.
	 */
	public static int getCircleRed() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(CircleRedTag, 255);
	}
	public static int getCircleGreen() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(CircleGreenTag, 0);
	}
	public static int getCircleBlue() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(CircleBlueTag, 0);
	}
	/**
	 * The Center colour defaults to the same 255, 0, 0 as the Circle colour.
	 */
	public static int getCenterRed() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(CenterRedTag, 255);
	}
	public static int getCenterGreen() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(CenterGreenTag, 0);
	}
	public static int getCenterBlue() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(CenterBlueTag, 0);
	}

	/**
	 * Defaults to false.
	 */
	public static boolean getFileOrFolder() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getBoolean(FileOrFolderTag, false);
	}
	/**
	 * The window size defaults to 1200 by 800.
	 */
	public static int getWinSizeX() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(WinXTag, 1200);
	}
	public static int getWinSizeY() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(WinYTag, 800);
	}
	/**
	 * Warning defaults to on, while the expert menu defaults to off.
	 */
	public static boolean getWarnMouseDrag() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getBoolean(WarnMouseDragTag, true);
	}
	public static boolean getExpertMenu() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getBoolean(ExpertMenuTag, false);
	}
	/**
	 * Stored as an int with a default of 1.
	 */
	public static int getUpdateCheck() {

		Preferences prefs = Preferences.userRoot().node(I3S.optionsTag);
		return prefs.getInt(UpdateCheckTag, 1);
 	}


	/**
	 * Only ever writes true; nothing in this class sets the flag back to false.
	 */
	public static void putConvertorHasExecuted() {
		Preferences.userRoot().node(I3S.optionsTag).putBoolean(ConvertorExecTag, true);
	}

	public static void putNrOfThreads(int nr) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(NrOfThreadsTag, nr);
	}

	/**
	 * A null list is stored as the empty string, which getDataDirs cannot tell apart from no
	 * stored value.
	 */
	public static void putDataDirs(String dirs) {

		if (dirs != null) { 
			Preferences.userRoot().node(I3S.optionsTag).put(DataDirsTag, dirs);
		}
		else { 
			Preferences.userRoot().node(I3S.optionsTag).put(DataDirsTag, ""); 
		}
	}
	/**
	 * Appends a directory unless it is already listed. For example, with "C:\a;C:\b" stored,
	 * adding "C:\b" changes nothing, while adding "C:\c" stores "C:\a;C:\b;C:\c". Null or empty
	 * input is ignored.
	 */
	public static void addToDataDirs(String dataDir) {

		if (dataDir == null || dataDir.length() == 0) { return; }
		String prefs = getDataDirs();				// returns empty String if no data dirs present as preferences
		if (prefs.length() > 0) {
			String[] dirs = prefs.split(";");
			for (int i = 0; i < dirs.length; i++) {
				// compareTo returns 0 only for identical strings, so "C:\a" and "C:\a\" or "c:\a"
				// count as different entries.
				if (dirs[i].compareTo(dataDir) == 0) { return; }			
			}
			putDataDirs(prefs + ";" + dataDir); 
		}
		else { 
			putDataDirs(dataDir); 
		}
	}
	public static void putSpecies(int species) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(SpeciesTag, species);
	}
	public static void putNrBatchResults(int nrBatch) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(NrBatchResultsTag, nrBatch);
	}

	public static void putView(int view) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(ViewTag, view);
	}
	public static void putDbPart(int dbPart) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(DbPartTag, dbPart);
	}

	public static void putWinSizeX(int xsize) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(WinXTag, xsize);
	}
	public static void putWinSizeY(int ysize) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(WinYTag, ysize);
	}

	public static void putAutoZoomOn(boolean zoom) {

		Preferences.userRoot().node(I3S.optionsTag).putBoolean(AutoZoomTag, zoom);
	}
	public static void putWarnMouseDrag(boolean warn) {

		Preferences.userRoot().node(I3S.optionsTag).putBoolean(WarnMouseDragTag, warn);
	}
	public static void putExpertMenu(boolean expert) {

		Preferences.userRoot().node(I3S.optionsTag).putBoolean(ExpertMenuTag, expert);
	}
	/**
	 * The period is stored exactly as given.
	 */
	public static void putUpdateCheck(int period) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(UpdateCheckTag, period);
 	}
	public static void putLogging(boolean log) {
		Preferences.userRoot().node(I3S.optionsTag).putBoolean(LoggingTag, log);
	}
	public static void putAllOrBest(boolean all) {
		Preferences.userRoot().node(I3S.optionsTag).putBoolean(AllOrBestTag, all);
	}
	public static void putTop50(boolean all) {
		Preferences.userRoot().node(I3S.optionsTag).putBoolean(Top50Tag, all);
	}

	public static void putRefRed(int v) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(RefRedTag, v);
	}
	public static void putRefGreen(int v) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(RefGreenTag, v);
	}
	public static void putRefBlue(int v) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(RefBlueTag, v);
	}
	public static void putRegionRed(int v) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(RegionRedTag, v);
	}
	public static void putRegionGreen(int v) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(RegionGreenTag, v);
	}
	public static void putRegionBlue(int v) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(RegionBlueTag, v);
	}
	public static void putCircleRed(int v) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(CircleRedTag, v);
	}
	public static void putCircleGreen(int v) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(CircleGreenTag, v);
	}
	public static void putCircleBlue(int v) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(CircleBlueTag, v);
	}
	public static void putCenterRed(int v) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(CenterRedTag, v);
	}
	public static void putCenterGreen(int v) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(CenterGreenTag, v);
	}
	public static void putCenterBlue(int v) {

		Preferences.userRoot().node(I3S.optionsTag).putInt(CenterBlueTag, v);
	}

	public static void putFileOrFolder(boolean bool) {

		Preferences.userRoot().node(I3S.optionsTag).putBoolean(FileOrFolderTag, bool);
	}


}
