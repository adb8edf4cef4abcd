/*
 * Stand-in for the 32-bit Java runtime that I3S.main and Starter.main require: both refuse a JRE
 * whose sun.arch.data.model is not "32", and this machine's JRE is 64-bit. The X11 toolkit reads
 * that property as the size of native pointers when it starts, so giving
 * -Dsun.arch.data.model=32 on the command line crashes the JVM at the first window. This program
 * starts the toolkit first, then reports the data model as 32, then runs the main class named by
 * its first argument with the other arguments:
 *
 *   java -cp 001_part/target/classes stubs/Jre32.java I3S [folder]
 */
import java.awt.Toolkit;
import java.util.Arrays;

public class Jre32 {

	public static void main(String[] args) throws Exception {
		Toolkit.getDefaultToolkit();
		System.setProperty("sun.arch.data.model", "32");
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}
}
