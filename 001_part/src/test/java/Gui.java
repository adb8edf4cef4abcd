import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: finds the program's visible windows and works them as a user would.
 */
public class Gui {

	/**
	 * Waits for a visible window that holds a component of the given class and, for a button,
	 * the given text.
	 */
	static <T extends Component> T find(Class<T> type, String text) {
		// Polls for up to 30 s (300 × 100 ms).
		for (int i = 0; i < 300; i++) {
			T c = showing(type, text);
			if (c != null) return c;
			sleep(100);
		}
		throw new AssertionError("No window shows " + type.getSimpleName() + " " + text);
	}

	/**
	 * @return Such a component in a visible window now, or null.
	 */
	static <T extends Component> T showing(Class<T> type, String text) {
		for (Window w : Window.getWindows()) {
			T c = w.isShowing() ? search(w, type, text) : null;
			if (c != null) return c;
		}
		return null;
	}

	private static <T extends Component> T search(Container parent, Class<T> type, String text) {
		for (Component c : parent.getComponents()) {
			// A non-null text is compared as a button's text, so pass text only when type is a
			// button class.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return type.cast(c);
			T found = c instanceof Container ? search((Container) c, type, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Clicks the button with the given text in a visible window.
	 */
	static void click(String text) {
		final AbstractButton b = find(AbstractButton.class, text);
		// invokeLater returns at once, so a modal dialog opened by the click does not block the
		// test thread. The pause gives the click's handler time to run.
		SwingUtilities.invokeLater(b::doClick);
		sleep(300);
	}

	/**
	 * Answers the visible message or question with the given button and returns its text.
	 */
	static String answer(String button) {
		JOptionPane pane = find(JOptionPane.class, null);
		// The message is read before clicking, because the pane is gone afterwards.
		String message = String.valueOf(pane.getMessage());
		click(button);
		return message;
	}

	/**
	 * Chooses f in the visible file chooser.
	 */
	static void choose(final File f) {
		final JFileChooser fc = find(JFileChooser.class, null);
		SwingUtilities.invokeLater(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
		sleep(300);
	}

	/**
	 * Waits until the program has done what ok tells.
	 */
	static void until(BooleanSupplier ok) {
		// Up to 30 s; ok is checked once more afterwards, so a condition met on the last pause
		// still passes.
		for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) sleep(100);
		if (!ok.getAsBoolean()) throw new AssertionError("The program did not get there");
	}

	/**
	 * Closes all windows, on the event dispatching thread as a user's click would.
	 */
	static void closeAll() {
		SwingUtilities.invokeLater(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
		sleep(300);
	}

	static void sleep(int ms) {
		// An interrupt only cuts the pause short; the wait loops above carry on.
		try { Thread.sleep(ms); } catch (InterruptedException e) { }
	}
}
