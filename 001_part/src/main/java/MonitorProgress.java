import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Small window with a progress bar from 0 to 100. setValue and exit may be called from any
 * thread.
 */
public class MonitorProgress {

	private JDialog dialog;
	private JProgressBar bar;

	/**
	 * The progress window for downloads.
	 */
	public MonitorProgress() {
		// Not modal and with no owner, so it is centred on the screen and does not block.
		this("Downloading updates", null, false);
	}

	/**
	 * @param title	The window title.
	 * @param owner	The window to show it over; null centres it.
	 * @param modal	Whether it blocks its owner.
	 */
	public MonitorProgress(String title, JFrame owner, boolean modal) {
		dialog = new JDialog(owner, title, modal);
		bar = new JProgressBar(0, 100);
		bar.setStringPainted(true);
		dialog.getContentPane().add(bar, BorderLayout.CENTER);
		dialog.setSize(400, 80);
		dialog.setLocationRelativeTo(owner);
		// Shown at once; the constructor returns while the window is visible.
		dialog.setVisible(true);
	}

	/**
	 * Goes through invokeLater because Swing components must only be changed on the event
	 * dispatching thread.
	 */
	public void setValue(final int value) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				bar.setValue(value);
			}
		});
	}

	public void exit() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.dispose();
			}
		});
	}
}
