/*
 * Plays a metronome on MIDI channel 9 from a background thread, sending a BETONT note on the first
 * beat of each bar and a SCHLAG note on the others, to whatever receiver setReceiver supplied. The
 * start and stop buttons built by init reach start() and stop() through actionPerformed, so init
 * must run before any button event. The only state the two threads share is the stop flag and the
 * thread handle: the event thread writes them, and the beat loop reads the flag once per beat.
 */
package evraRix.audioClasses;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import evraRix.EvraRixPanel;
import evraRix.helperClasses.IntegerTextField;

/**
 * Metronom: sendet auf jedem Schlag eine Percussion-Note auf Kanal 9, auf dem ersten Schlag des
 * Takts eine andere.
 */
public class MetronomePanel extends EvraRixPanel implements ActionListener {

	private static final long serialVersionUID = 114L;

	// General MIDI Percussion: Hi Wood Block fuer den ersten Schlag, Low Wood Block fuer die anderen
	static final int BETONT = 76, SCHLAG = 77;

	private Receiver receiver;
	/**
	 * init applies this colour once, so setCol only has an effect when it is called before init.
	 */
	private Color col = bgcol;
	private JButton starten, stoppen;
	private JPanel metronomeConfigPanel;
	IntegerTextField tempoTF = new IntegerTextField(4);
	IntegerTextField schlaegeTF = new IntegerTextField(2);
	private boolean stop = true;
	/**
	 * Starts as an unstarted thread so stop() can interrupt it before start() has ever run.
	 */
	private Thread th = new Thread();

	public void setCol(Color col) {
		this.col = col;
	}

	public void setReceiver(Receiver receiver) {
		this.receiver = receiver;
	}

	public void init() {
		// In TableLayout -1 means fill, so the 200 by 60 start/stop box is centred with equal free
		// space on every side.
		setLayout(new TableLayout(new double[][] { { -1, 200, -1 }, { -1, 60, -1 } }));
		setBackground(col);
		JPanel startstop = new JPanel(new GridLayout(1, 2));
		TitledBorder titledBorder = BorderFactory.createTitledBorder(get("mt00"));
		titledBorder.setTitleColor(Color.black);
		startstop.setBorder(titledBorder);
		starten = new JButton(get("mt03"));
		stoppen = new JButton(get("mt04"));
		starten.setActionCommand("starten");
		stoppen.setActionCommand("stoppen");
		starten.addActionListener(this);
		stoppen.addActionListener(this);
		stoppen.setEnabled(false);
		startstop.add(starten);
		startstop.add(stoppen);
		add(startstop, "1,1,1,1");

		tempoTF.setText("120");
		schlaegeTF.setText("4");
		JPanel innerpanel = new JPanel(new GridLayout(2, 2));
		innerpanel.setBorder(titledBorder);
		innerpanel.add(new JLabel(get("mt01")));
		innerpanel.add(tempoTF);
		innerpanel.add(new JLabel(get("mt02")));
		innerpanel.add(schlaegeTF);
		// This panel is never added here; callers fetch it through getMetronomeConfigPanel and
		// place it themselves.
		metronomeConfigPanel = new JPanel(new TableLayout(new double[][] { { -1, 240, -1 }, { -1, 70, -1 } }));
		metronomeConfigPanel.add(innerpanel, "1,1,1,1");
	}

	public JPanel getMetronomeConfigPanel() {
		return metronomeConfigPanel;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("starten")) {
			start();
		} else {
			stop();
		}
		// Exactly one button is enabled, read from the flag that start() or stop() has just set.
		starten.setEnabled(stop);
		stoppen.setEnabled(!stop);
		returnFocusToKeyboard();
	}

	private void start() {
		stop = false;
		Runnable run = new Runnable() {
			public void run() {
				// A single message object is reused for every note on and note off, and the
				// timestamp -1 means no timestamp.
				ShortMessage shortM = new ShortMessage();
				int schlag = 0;
				while (!stop) {
					// Tempo und Takt werden auf jedem Schlag neu gelesen
					int note = schlag == 0 ? BETONT : SCHLAG;
					// Interrupting the sleep from stop() lands in the empty catch, so the note off
					// is still sent before the loop reads the flag and ends.
					try {
						shortM.setMessage(ShortMessage.NOTE_ON, 9, note, 100);
						receiver.send(shortM, -1);
						// 60000 ms divided by the beats per minute: 120 gives 500 ms. An empty or
						// zero field reads as 0, and Math.max turns that into one beat a minute
						// instead of a division by zero.
						Thread.sleep(60000 / Math.max(1, tempoTF.getValue()));
					} catch (InterruptedException e) {
					} catch (Exception e) {
						prt(e);
					}
					try {
						shortM.setMessage(ShortMessage.NOTE_OFF, 9, note, 0);
						receiver.send(shortM, -1);
					} catch (Exception e) {
						prt(e);
					}
					// With 4 beats the count runs 0,1,2,3,0. If the field drops to 2 while the
					// count is at 3, (3+1)%2 gives 0. An empty field makes every beat accented.
					schlag = (schlag + 1) % Math.max(1, schlaegeTF.getValue());
				}
			}
		};
		th = new Thread(run);
		th.start();
	}

	public void stop() {
		// The flag is set before the interrupt, so the loop sees it as soon as its sleep is
		// broken.
		stop = true;
		th.interrupt();
	}
}
