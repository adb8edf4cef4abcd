import javax.swing.SwingWorker;

/**
 * Background task that reports its progress in percent of a number of steps.
 */
public abstract class MySwingWorker extends SwingWorker<Void, Void> {

	private int total = 0;
	private int count = 0;

	/**
	 * Starts a new count of n steps.
	 */
	public void setTotal(int n) {
		total = n;
		count = 0;
	}

	/**
	 * Counts one step done and sets the progress, at most 100.
	 */
	public void increase() {
		count++;
		setProgress(Math.min(100, count * 100 / total));
	}

	/**
	 * Called when all steps are done; nothing to do here.
	 */
	@Override
	public void done() {
	}
}
