/*
 * Displays a short message in a label whose text fades from red towards black and is cleared five
 * seconds after the fade. setRedText runs the timing in a SwingWorker, which publishes colour
 * steps to process and then starts a resetter thread; stop cancels both.
 */
package evraRix.helperClasses;

import java.awt.Color;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.SwingWorker;

/**
 * JLabel for small messages (e.g. warnings)
 * 
 */
public class StatusLine extends JLabel {

	private static final long serialVersionUID = 114L;
	boolean stop;
	boolean canReset;
	Vector<String> v = new Vector<String>();
	SwingWorker<Object, Integer> worker;
	Thread t2;

	public StatusLine() {
		super();
		setBackground(Color.LIGHT_GRAY);
	}

	public void ini(Color bgCol) {
		setBackground(bgCol);
		setForeground(Color.GRAY.darker());
		setOpaque(true);
	}

	public void setRedText(final String s) {
		stop = true;
		// Keeps a pending resetter from clearing the new text before this fade has finished.
		canReset = false;
		worker = new SwingWorker<Object, Integer>() {
			@Override
			public Object doInBackground() {
				try {
					p(s);
					Thread.sleep(120L);
					setText(" " + s);

					setThisColor(0xff);

					Thread.sleep(500);
					// The fade runs i = 255, 253, ..., 5, which is 126 steps about 50 ms apart.
					stop = false;
					// fade the text colour from red towards black
					for (int i = 0xff; i > 3; i -= 2) {
						//noinspection AutoBoxing
						publish(i);
						if (!stop) {
							Thread.sleep(50);
						}
					}
				} catch (Exception ex1) {
					return null;
				}
				canReset = true;
				resetter();
				return null;
			}

			@Override
			protected void process(List<Integer> newPos) {
				// Uses only the first value of a published batch.
				setThisColor(newPos.get(0));
			}
		};

		worker.execute();
		stop = false;
	}

	public void setThisColor(int i) {
		setForeground(new Color(i, 0, 0, 200));
	}

	public void resetText() {
		setText("");
	}

	public void resetter() {
		Runnable run = new Runnable() {
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ex1) {
				}
				if (canReset) {
					resetText();
				}
			}
		};
		t2 = new Thread(run);
		t2.start();
	}

	public void stop() {
		stop = true;
		try {
			worker.cancel(true);
			// An interrupted worker returns before it starts a resetter; an interrupted resetter
			// clears the text at once if canReset is set.
			t2.interrupt();
		} catch (Exception ignored) {

		}
	}

	public void p(Object o) {
		System.out.println(o);
	}
}
