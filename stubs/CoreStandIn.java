/*
 * Stand-in for the main application jar CoreI3SSpot.jar, which the launcher (Starter) starts
 * and which is not part of this project. stubs/start-launcher.sh builds it into
 * $I3SSPOT_INSTALL/CoreI3SSpot.jar. It only opens a window that says what it is, in which folder
 * it runs and with what maximum heap.
 */
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class CoreStandIn {

	public static void main(String[] args) {
		final String text = "<html>Stand-in for the I3S Spot application that the launcher starts.<br>Working folder: "
				+ System.getProperty("user.dir") + "<br>Maximum heap: " + (Runtime.getRuntime().maxMemory() >> 20) + " MB</html>";
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("I3S Spot (stand-in)");
			frame.add(new JLabel(text));
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
		});
	}
}
