import java.io.File;
import java.io.FileFilter;

/**
 * Filter class for I3S file directories.
 *
 */
public class DirFilter implements FileFilter {

	/**
	 * Determines whether a file can be used as an I3S
	 * input directory. ERROR_LOGS folder excluded.
		*
	 * @param f any file.
	 *
	 * @return whether f is accepted.
	 */
	public boolean accept(File f) {
		if (f.isDirectory()) {
			// Any directory whose name ends in "ErrorLogs" is rejected, including "_ErrorLogs".
			if (f.getName().endsWith("ErrorLogs")) {
				return false;
			}
			return true;
		}
		else {
			return false;
		}	
	}
		
}
