/**
 * Analyses the path of a fingerprint file below an old database folder. The old layout keeps
 * the files of an individual in a folder named after it, optionally in a view folder, and that
 * optionally in a sex folder: [<sex>/][<view>/]<individual>/<file>.fgp
 */
public class PathAnalysis {

	// A sex folder's index here is its Sex value.
	private static final String[] sexFolders = { "Unknown", "Male", "Female" };

	private String name = null;
	private String fileName = null;
	private String view = null;
	private int sex = 0;
	private String error = null;

	/**
	 * @param baseLength	The length of the database folder's path that starts path.
	 * @param path			The fingerprint file's path.
	 */
	public PathAnalysis(int baseLength, String path) {
		// Leading separators are stripped so parts[0] is never empty. For example, base 3 and
		// /db/Male/left/A/a.fgp give [Male, left, A, a.fgp].
		String[] parts = path.substring(baseLength).replaceFirst("^[/\\\\]+", "").split("[/\\\\]+");

		int sexFolder = sexFolder(parts[0]);

		fileName = parts[parts.length - 1];
		switch (parts.length) {
		case 1:
			error = "The file lies directly in the database folder instead of in a folder named after its individual.";
			return;
		case 2:
			break;
		case 3:
			// With one folder above the individual, a sex name wins over a view name, so a view
			// folder named Male is read as the sex.
			if (sexFolder == -1) {
				view = parts[0];
			}
			else {
				sex = sexFolder;
			}
			break;
		case 4:
			if (sexFolder == -1) {
				error = "The first of three folders is not a sex folder (Male, Female or Unknown).";
				return;
			}
			sex = sexFolder;
			view = parts[1];
			break;
		default:
			error = "The file lies too deep; the layout is [<sex>/][<view>/]<individual>/<file>.fgp.";
			return;
		}
		// Reached only when the layout is valid; the individual is always the folder just above
		// the file.
		name = parts[parts.length - 2];
	}

	/**
	 * @return The index of a sex folder's name, any case, or -1.
	 */
	private static int sexFolder(String folder) {
		for (int i = 0; i < sexFolders.length; i++) {
			if (sexFolders[i].equalsIgnoreCase(folder)) return i;
		}
		return -1;
	}

	public boolean isValid() {
		return error == null;
	}

	/**
	 * @return Why the path does not follow the old layout; null if it does.
	 */
	public String explanation() {
		return error;
	}

	/**
	 * @return The individual's folder name.
	 */
	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * @return The view folder's name, or null.
	 */
	public String getView() {
		return view;
	}

	/**
	 * @return 1 for Male, 2 for Female, 0 for unknown.
	 */
	public int getSex() {
		return sex;
	}
}
