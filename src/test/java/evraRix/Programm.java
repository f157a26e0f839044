package evraRix;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.KeyboardFocusManager;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Starts the program once for all tests, the way a user starts it, and records what reaches the
 * output.
 */
public class Programm {

	/** Records every short message on its way to the real output. */
	public static class Mitschnitt implements Receiver {
		public final List<ShortMessage> nachrichten = new ArrayList<ShortMessage>();
		public final Receiver weiter;

		Mitschnitt(Receiver weiter) {
			this.weiter = weiter;
		}

		public void send(MidiMessage msg, long timeStamp) {
			if (msg instanceof ShortMessage) {
				// The list is filled on MIDI threads while the tests read it.
				synchronized (nachrichten) {
					// Senders may refill and resend one message object, as the metronome does, so
					// a copy keeps the values as they were sent.
					nachrichten.add((ShortMessage) ((ShortMessage) msg).clone());
				}
			}
			weiter.send(msg, timeStamp);
		}

		public void close() {
		}

		/** the note ons (velocity above 0) as "channel:note" */
		public List<String> noten() {
			List<String> noten = new ArrayList<String>();
			synchronized (nachrichten) {
				for (ShortMessage sm : nachrichten)
					if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0)
						noten.add(sm.getChannel() + ":" + sm.getData1());
			}
			return noten;
		}
	}

	private static MidiPlayer player;

	/**
	 * Synchronized so that tests running at once start the program only once.
	 */
	public static synchronized MidiPlayer start() throws Exception {
		if (player == null) {
			MidiPlayer.main(new String[0]);
			// the panels are built by a SwingWorker; its last step is the tab change listener,
			// followed by 1.5 s of lyrics panel setup
			warte(60000, () -> EvraRixPanel.midiPlayer != null && EvraRixPanel.midiPlayer.tabbedPane1 != null
					&& Arrays.asList(EvraRixPanel.midiPlayer.tabbedPane1.getChangeListeners()).contains(EvraRixPanel.midiPlayer));
			// 2 s leaves a margin over the 1.5 s of lyrics panel setup.
			Thread.sleep(2000);
			player = EvraRixPanel.midiPlayer;
		}
		return player;
	}

	/** Puts a recorder in front of the current output. */
	public static Mitschnitt mitschneiden() throws Exception {
		start();
		// An earlier recorder is taken out first, so recorders never chain and each call starts
		// with an empty list.
		Receiver echt = EvraRixPanel.receiver instanceof Mitschnitt ? ((Mitschnitt) EvraRixPanel.receiver).weiter : EvraRixPanel.receiver;
		Mitschnitt m = new Mitschnitt(echt);
		EvraRixPanel.receiver = m;
		return m;
	}

	/**
	 * Runs an action that opens a file dialog, then picks the file in the dialog the way a user
	 * does and waits for the action to end.
	 */
	public static void imDialog(Runnable aktion, File datei) throws Exception {
		// The action blocks while its modal dialog is open, so it runs on its own thread.
		Thread t = new Thread(aktion);
		t.start();
		warte(10000, () -> dialog() != null);
		Window w = dialog();
		if (w instanceof FileDialog) {
			// the AWT file dialog (the tests turn the GTK one off) starts with its name field focused
			warte(10000, () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof TextField);
			TextField name = (TextField) KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			name.setText(datei.getPath());
			// Acts as pressing Enter in the name field.
			name.dispatchEvent(new ActionEvent(name, ActionEvent.ACTION_PERFORMED, name.getText()));
		} else {
			JFileChooser chooser = finde(w, JFileChooser.class).get(0);
			// The chooser is changed on the event thread.
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedFile(datei);
				chooser.approveSelection();
			});
		}
		// Bounded, so a hung action ends the wait after 10 s without an error here.
		t.join(10000);
	}

	/**
	 * Only a file dialog, or a dialog that holds a file chooser, counts.
	 */
	private static Window dialog() {
		for (Window w : Window.getWindows())
			if (w.isShowing() && (w instanceof FileDialog || w instanceof JDialog && !finde(w, JFileChooser.class).isEmpty()))
				return w;
		return null;
	}

	public static void warte(long ms, BooleanSupplier bedingung) throws InterruptedException {
		long ende = System.currentTimeMillis() + ms;
		// The condition is checked before the first sleep and then polled every 50 ms.
		while (!bedingung.getAsBoolean()) {
			if (System.currentTimeMillis() > ende)
				throw new AssertionError("waited " + ms + " ms in vain");
			Thread.sleep(50);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> finde(Container c, Class<T> typ) {
		List<T> gefunden = new ArrayList<T>();
		// Depth-first, each component before its children. Callers pick results by index, so the
		// order matters.
		for (Component k : c.getComponents()) {
			if (typ.isInstance(k))
				gefunden.add((T) k);
			if (k instanceof Container)
				gefunden.addAll(finde((Container) k, typ));
		}
		return gefunden;
	}

	/** A one track sequence: the notes one after the other, a quarter note each at 120 bpm (PPQ 96). */
	public static Sequence lied(int kanal, int... noten) throws Exception {
		Sequence s = new Sequence(Sequence.PPQ, 96);
		Track t = s.createTrack();
		for (int i = 0; i < noten.length; i++) {
			// Note i runs from tick i * 96 to i * 96 + 90. At 120 bpm 96 ticks are 500 ms, so each
			// note sounds about 469 ms, followed by 31 ms of silence.
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, kanal, noten[i], 90), i * 96));
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, kanal, noten[i], 0), i * 96 + 90));
		}
		return s;
	}

	public static File schreibe(Sequence s, String name) throws Exception {
		// Each file gets a fresh temporary folder, so equal names never clash.
		File f = new File(Files.createTempDirectory("midi").toFile(), name);
		// Written as a type 1 file.
		MidiSystem.write(s, 1, f);
		return f;
	}
}
