/*
 * Extends the piano panel with a pitch-test mode for mouse input and with mirroring of played
 * notes to up to three text writers. Each MIDI message or played tone is first written as a
 * "command,data1,data2" line to every writer whose connected flag is set, then handed to the
 * parent for local handling. A writer that fails is flagged off, and the keys are reset by
 * velocity-zero note-on messages on channel 15, which the writers never receive.
 */
package evraRix.audioClasses;

import java.awt.event.MouseEvent;
import java.io.BufferedWriter;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class ExtendedPianoPanel extends PianoPanel {
	private static final long serialVersionUID = 112L;
	private boolean pitchTest;
	private int midi, testStartTone, lastNote;
	private JButton rightClickButton, leftClickButton;
	private boolean[] connected;

	public ExtendedPianoPanel() {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// The key component's name holds its MIDI note number.
		midi = Integer.parseInt(e.getComponent().getName());
		lastNote = midi;
		if (pitchTest) {
			// A right click marks the pressed key as the test start tone.
			if (!SwingUtilities.isRightMouseButton(e)) {
				super.mousePressed(e);
				leftClickButton.doClick();
			} else {
				testStartTone = midi;
				rightClickButton.doClick();
			}
		} else {
			super.mousePressed(e);
		}
	}

	public int getLastNote() {
		return lastNote;
	}

	public int getTestStartTon() {
		return testStartTone;
	}

	public void setPitchTest(boolean test) {
		pitchTest = test;
	}

	public void setLeftClickButton(JButton button) {
		leftClickButton = button;
	}

	public void setRightClickButton(JButton button) {
		rightClickButton = button;
	}

	private boolean activeconnections = false;
	String ipm;

	/**
	 * Needs at least three entries; the array is kept as passed, so flags cleared in send also
	 * change the caller's array, while activeconnections stays true until the next call.
	 */
	public void setConnected(boolean[] connected) {
		this.connected = connected;
		if (!connected[0] && !connected[1] && !connected[2])
			activeconnections = false;
		else
			activeconnections = true;
	}

	byte[] data = new byte[16];
	private int note_on = ShortMessage.NOTE_ON;
	@SuppressWarnings("resource")
	private BufferedWriter[] writer;
	ShortMessage sm = new ShortMessage();

	public void setWriter(BufferedWriter[] writer) {
		this.writer = writer;
	}

	public void send(ShortMessage sm) {
		// Channel 15 is skipped, so the key-off messages sent on it below reach only the parent.
		// Example: a note on for 60 at velocity 100 on channel 0 is written as "144,60,100".
		if (sm.getChannel() < 15) {
			ipm = (sm.getCommand() + "," + sm.getData1() + "," + sm.getData2() + "\n");
			for (int cn = 0; cn < 3; cn++) {
				try {
					if (connected[cn]) {
						writer[cn].write(ipm);
						writer[cn].flush();
					}
				} catch (Exception e) {
					prt(e);
					prt("connection problem with " + cn);
					connected[cn] = false;
					ShortMessage keyOff = new ShortMessage();
					// Notes 1 to 127 each get a note on with velocity 0 through send(MidiMessage,
					// long), and each key icon is restored.
					for (int i = 1; i < 128; i++) {
						try {
							keyOff.setMessage(note_on, 15, i, 0);
							send(keyOff, -1);
							setDefaultIcon(i);
						} catch (InvalidMidiDataException e1) {
						}
					}
					// note on messages with velocity = 0 reset the keys of the lost connection
				}
			}
		}
	}

	@Override
	public synchronized void send(MidiMessage msg, long timeStamp) {
		// Messages that are not ShortMessage fail the cast and are not mirrored; every message
		// still goes to the parent.
		if (activeconnections) {
			try {
				send((ShortMessage) msg);
			} catch (Exception e) {
			}
		}
		super.send(msg, timeStamp);
	}

	@Override
	public void spieleTon(int note) {
		if (activeconnections) {
			try {
				// The three-argument setMessage uses channel 0, and the shared sm is overwritten
				// on each call.
				sm.setMessage(note_on, note, sliderVelocity.getValue());
				send(sm);
			} catch (InvalidMidiDataException e) {
				prt(e);
			}
		}
		super.spieleTon(note);
	}

	@Override
	public void spieleTon(int note, int velocity) {
		if (activeconnections) {
			try {
				sm.setMessage(note_on, note, velocity);
				send(sm);
			} catch (InvalidMidiDataException e) {
				prt(e);
			}
		}
		super.spieleTon(note, velocity);
	}
}
