/*
 * Draws a keyboard of JLabel keys for MIDI notes 21 to 108 and also serves as a MIDI Receiver.
 * Every message, whether from outside through send or local through spieleTon and programChange,
 * goes through verteilen. That method hands status 0xAF and 0xAE to lyricsControlPanel and drops
 * them, colours keys on note on and note off, and forwards everything else to receiver. The
 * tonality panel built by getControlPanel provides the base tone, scale steps, velocity and
 * duration, so getControlPanel must run before getBaseTone, getDelta or activateControlPanel. The
 * locked keys and the updateKeys flag stop incoming notes from repainting keys.
 */
package evraRix.audioClasses;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.sound.midi.Instrument;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

import evraRix.EvraRixPanel;
import evraRix.helperClasses.Scale;

/**
 * Klaviatur von MIDI 21 bis 108. Alle MIDI-Nachrichten laufen hier durch: die Tasten leuchten in
 * der Kanalfarbe, die Lyrics-Ereignisse gehen an das Lyrics-Panel, alles andere an den Receiver.
 */
public class PianoPanel extends EvraRixPanel implements Receiver, MouseListener {

	private static final long serialVersionUID = 114L;

	/**
	 * Eighty-eight keys, 52 of them white, each white key WEISS_BREIT pixels wide and HOCH pixels
	 * tall.
	 */
	private static final int ERSTE = 21, LETZTE = 108, WEISS_BREIT = 19, HOCH = 150;
	/**
	 * Indexed by note % 12 counting from C at 0, so positions 1, 3, 6, 8 and 10 are black.
	 */
	private static final boolean[] SCHWARZ = { false, true, false, true, false, false, true, false, true, false, true, false };
	private static final Color ROOT = Color.RED, FRAGE = new Color(255, 200, 0);

	public JSlider sliderVelocity = new JSlider(1, 127, 90);
	private JSlider sliderDauer = new JSlider(100, 2000, 400);
	private JComboBox<String> grundtonCB, tonleiterCB;
	private Vector<Scale> scales = new Vector<Scale>();

	/**
	 * Sized for all 128 MIDI notes so a note number is its own index; only 21 to 108 hold keys.
	 */
	private JLabel[] tasten = new JLabel[128];
	private boolean[] locked = new boolean[128];
	/**
	 * Set false by updateOnLyricsPanel(true), which leaves played notes uncoloured.
	 */
	private boolean updateKeys = true;

	public void init() {
		setLayout(null);
		// x is the left edge of the next white key, and a black key is centred on it at x-6, 12 px
		// wide. Note 21 (white) covers 5 to 24, so note 22 (black) covers 18 to 30.
		int x = 5;
		Vector<JLabel> weisse = new Vector<JLabel>();
		for (int note = ERSTE; note <= LETZTE; note++) {
			JLabel taste = new JLabel();
			taste.setName(String.valueOf(note));
			taste.setOpaque(true);
			taste.setBorder(blackline);
			taste.addMouseListener(this);
			tasten[note] = taste;
			if (SCHWARZ[note % 12]) {
				taste.setBounds(x - 6, 0, 12, HOCH * 6 / 10);
				add(taste);
			} else {
				taste.setBounds(x, 0, WEISS_BREIT, HOCH);
				weisse.add(taste);
				x += WEISS_BREIT;
			}
			setDefaultIcon(note);
		}
		// schwarze Tasten zuerst eingefuegt, damit sie ueber den weissen liegen
		for (JLabel taste : weisse)
			add(taste);
		// 5 + 52 * 19 + 5 = 998 pixels wide.
		setSize(x + 5, HOCH);
	}

	/** die Tasten ueberlappen sich: eine weisse Taste darf beim Neuzeichnen die schwarzen nicht verdecken */
	@Override
	public boolean isOptimizedDrawingEnabled() {
		return false;
	}

	/** Das Tonart-Panel: Grundton, Tonleiter, Anschlag und Tondauer */
	public JPanel getControlPanel(Color bg) {
		// Combo indexes match positions in scales, which is what getDelta depends on.
		for (String name : getAllProperties("scales"))
			scales.add(new Scale(name, getProperty("scales." + name)));
		String[] namen = new String[scales.size()];
		for (int i = 0; i < namen.length; i++)
			namen[i] = scales.get(i).name;
		// The position in this comma-separated list becomes the offset from note 60 in
		// getBaseTone: index 2 gives 62.
		grundtonCB = new JComboBox<String>(get("pi05").split(","));
		tonleiterCB = new JComboBox<String>(namen);
		// eine Aenderung geht ueber den Alert-Button an den MidiPlayer und von dort an das PC-Keyboard
		ActionListener tonartGeaendert = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				alert();
			}
		};
		grundtonCB.addActionListener(tonartGeaendert);
		tonleiterCB.addActionListener(tonartGeaendert);

		JPanel innerpanel = new JPanel(new TableLayout(new double[][] { { 5, 100, 5, -1, 5 }, { 5, 25, 5, 25, 5, 40, 5, 40, 5 } }));
		TitledBorder titledBorder = BorderFactory.createTitledBorder(get("pi00"));
		titledBorder.setTitleColor(Color.black);
		innerpanel.setBorder(titledBorder);
		innerpanel.add(new JLabel(get("pi01")), "1,1");
		innerpanel.add(grundtonCB, "3,1");
		innerpanel.add(new JLabel(get("pi02")), "1,3");
		innerpanel.add(tonleiterCB, "3,3");
		innerpanel.add(new JLabel(get("pi03")), "1,5");
		innerpanel.add(sliderVelocity, "3,5");
		innerpanel.add(new JLabel(get("pi04")), "1,7");
		innerpanel.add(sliderDauer, "3,7");
		sliderVelocity.setPaintLabels(true);
		sliderVelocity.setMajorTickSpacing(30);
		sliderDauer.setPaintLabels(true);
		sliderDauer.setMajorTickSpacing(600);
		sliderVelocity.setOpaque(false);
		sliderDauer.setOpaque(false);

		JPanel panel = new JPanel(new TableLayout(new double[][] { { -1, 280, -1 }, { -1, 200, -1 } }));
		panel.setBackground(bg);
		panel.add(innerpanel, "1,1");
		return panel;
	}

	public void activateControlPanel(boolean aktiv) {
		grundtonCB.setEnabled(aktiv);
		tonleiterCB.setEnabled(aktiv);
		sliderVelocity.setEnabled(aktiv);
		sliderDauer.setEnabled(aktiv);
	}

	public int getBaseTone() {
		return 60 + grundtonCB.getSelectedIndex();
	}

	/** delta[1] = 0, delta[2..8] die sieben Schritte der Tonleiter */
	public int[] getDelta() {
		// Entries 0 and 1 stay 0, and entries 2 to 8 take the first seven steps of the selected
		// scale, so the scale's delta must have at least seven entries.
		int[] delta = new int[9];
		int[] schritte = scales.get(tonleiterCB.getSelectedIndex()).delta;
		for (int i = 2; i < 9; i++)
			delta[i] = schritte[i - 2];
		return delta;
	}

	public int getDuration() {
		return sliderDauer.getValue();
	}

	@Override
	public synchronized void send(MidiMessage msg, long timeStamp) {
		verteilen(msg, timeStamp);
	}

	private synchronized void verteilen(MidiMessage msg, long timeStamp) {
		if (msg instanceof ShortMessage) {
			ShortMessage sm = (ShortMessage) msg;
			// 0xAF und 0xAE sind die Lyrics-Ereignisse des SequenceAnalyser, index = data1 | data2 << 7
			if (sm.getStatus() == 0xAF) {
				// The two 7-bit data bytes form one index: data1 5 and data2 2 give 5 + 256 = 261.
				// The return keeps these events from reaching the output.
				lyricsControlPanel.setnewPosition(sm.getData1() | sm.getData2() << 7);
				return;
			}
			if (sm.getStatus() == 0xAE) {
				lyricsControlPanel.setAheadPosition(sm.getData1() | sm.getData2() << 7);
				return;
			}
			// A note on with velocity 0 counts as a release, as in MIDI, and clears the colour.
			if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0)
				zeigeTon(sm.getData1(), channelColor[sm.getChannel()]);
			else if (sm.getCommand() == ShortMessage.NOTE_ON || sm.getCommand() == ShortMessage.NOTE_OFF)
				zeigeTon(sm.getData1(), null);
		}
		// Non-short messages and all notes reach the output, whatever happened to the key colours.
		receiver.send(msg, timeStamp);
	}

	private void zeigeTon(int note, Color farbe) {
		// A locked key keeps the colour the pitch trainer gave it.
		if (updateKeys && !locked[note])
			faerben(note, farbe);
	}

	/**
	 * Required by Receiver and left empty.
	 */
	public void close() {
	}

	public void spieleTon(int note) {
		kurzeNachricht(ShortMessage.NOTE_ON, note, sliderVelocity.getValue());
	}

	public void spieleTon(int note, int velocity) {
		kurzeNachricht(ShortMessage.NOTE_ON, note, velocity);
	}

	public void programChange(Instrument instrument) {
		if (instrument == null)
			return;
		int bank = instrument.getPatch().getBank();
		// The bank is split into controller 0 (high 7 bits) and controller 32 (low 7 bits): bank
		// 130 gives 1 and 2. Then the program change follows.
		kurzeNachricht(ShortMessage.CONTROL_CHANGE, 0, bank >> 7);
		kurzeNachricht(ShortMessage.CONTROL_CHANGE, 32, bank & 0x7F);
		kurzeNachricht(ShortMessage.PROGRAM_CHANGE, instrument.getPatch().getProgram(), 0);
	}

	private void kurzeNachricht(int command, int data1, int data2) {
		try {
			// Local messages go out on channel 0 and pass through verteilen just like incoming
			// ones. Data outside 0 to 127 raises InvalidMidiDataException here and nothing is
			// sent.
			verteilen(new ShortMessage(command, 0, data1, data2), -1);
		} catch (InvalidMidiDataException e) {
			prt(e);
		}
	}

	// ---------------------------------------- Pitch trainer

	public void colorKey(int note) {
		faerben(note, ROOT);
	}

	/**
	 * Notes outside the keyboard are ignored.
	 */
	public void lock(int note, boolean lock) {
		if (note >= ERSTE && note <= LETZTE)
			locked[note] = lock;
	}

	public void setQuestionIcon(int note) {
		faerben(note, FRAGE);
	}

	public void setDefaultIcon(int note) {
		faerben(note, null);
	}

	/** null gibt der Taste ihre eigene Farbe zurueck; Noten ausserhalb der Klaviatur zaehlen nicht */
	private void faerben(int note, Color farbe) {
		if (note >= ERSTE && note <= LETZTE)
			tasten[note].setBackground(farbe != null ? farbe : SCHWARZ[note % 12] ? Color.BLACK : Color.WHITE);
	}

	public void updateOnLyricsPanel(boolean lyricsPanel) {
		updateKeys = !lyricsPanel;
	}

	// ---------------------------------------- Maus

	public void mousePressed(MouseEvent e) {
		// The key's name holds the note number set in init. A press plays at the slider velocity,
		// and a release sends velocity 0, which verteilen treats as a release.
		spieleTon(Integer.parseInt(e.getComponent().getName()));
	}

	public void mouseReleased(MouseEvent e) {
		spieleTon(Integer.parseInt(e.getComponent().getName()), 0);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
		returnFocusToKeyboard();
	}
}
