/*
 * Shows strings from other code in a read-only scrolling text area that a background thread
 * refreshes. print queues a string under the panel lock. Once per second after init, the thread
 * calls out, which drains the queue, wraps each string and rewrites the whole accumulated text
 * with the caret at its end. stop ends the loop by setting the flag and interrupting the sleep.
 */
package evraRix.helperClasses;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * <p>
 * Description: kleine, einfache Klasse um aus anderen Klassen heraus Strings
 * anzuzeigen.
 */
public class Printer extends JPanel {

	private static final long serialVersionUID = 114L;
	private boolean stop = false;
	private Vector<String> v = new Vector<String>();
	private JTextArea ta = new JTextArea();
	private JScrollPane sp;
	private StringBuffer buf = new StringBuffer();
	/**
	 * Starts as an unstarted thread, so stop can run even before init.
	 */
	private Thread th = new Thread();
	private Color col = Color.LIGHT_GRAY;
	
	public void init() {
		setLayout(new BorderLayout());
		ta.setEditable(false);
		Font font = null;

		//get a suitable monospace font
		GraphicsEnvironment g = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		String[] fonts = g.getAvailableFontFamilyNames();
		for (int f = 0; f < fonts.length; f++) {
			if (fonts[f].toLowerCase().contains("courier new")) {
				font = new Font(fonts[f], Font.PLAIN, 11);
				break;
			}

		}
		
		// font stays null when no installed family name contains courier new.
		ta.setFont(font);
		ta.setBackground(col);
		sp = new JScrollPane(ta);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		Border greyline = BorderFactory.createLineBorder(col, 5);
		ta.setBorder(greyline);
		add(sp);

		Runnable run = new Runnable() {
			public void run() {
				while (!stop) {
					try {
						Thread.sleep(1000L);
						out();
					} catch (Exception ex) {
					}
				}
			}
		};
		th = new Thread(run);
		th.start();
	}
	
	public void setCompBackground(Color c){
		// Only init applies col, so this must be called before init to have an effect.
		col=c;		
	}
	
	public void stop() {
		stop = true;
		th.interrupt();
	}

	private synchronized void out() {
		int maxlen = 180;
		if (v.size() > 0) {
			// wrap queued strings into lines of at most maxlen characters
			while (v.size() > 0) {
				String s = v.remove(0);
				// Example: a 400-character string becomes lines of 180, 180 and 40 characters; an
				// empty string adds no line.
				for (int pos = 0; pos < s.length(); pos+=maxlen) {
					if (pos + maxlen < s.length()) {
						buf.append(s.substring(pos, pos + maxlen) + '\n');
					} else {
						buf.append(s.substring(pos, s.length()) + '\n');
					}
				}
			}

			// buf is only ever appended to, so the area shows every line printed so far.
			ta.setText(buf.toString());
			ta.setCaretPosition(buf.length());
		}
	}

	public synchronized void print(String s) {		
		v.add(s);
	}
}
