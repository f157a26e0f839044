/*
 * Picks the Gervill output in the devices combo and checks that the receiver changes and that a
 * piano note sounds on that synthesizer. It then stands in an open sequencer for a USB input and
 * checks that reconnecting outputs, and toggling the example extension, never leaves more than one
 * transmitter on it.
 */
package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.VoiceStatus;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import evraRix.EvraRixPanel;
import evraRix.Programm;

class DevicesPanelTest {

	static boolean klingt(Synthesizer s, int note) {
		// True while any voice of the synthesizer is active on the note.
		return Arrays.stream(s.getVoiceStatus()).anyMatch((VoiceStatus v) -> v.active && v.note == note);
	}

	@Test
	void outputSwitchSendsThePianoToTheChosenDevice() throws Exception {
		Programm.start();
		DevicesPanel devices = EvraRixPanel.devicesPanel;
		Receiver vorher = EvraRixPanel.receiver;
		JComboBox<?> ausgaenge = Programm.finde(devices, JComboBox.class).get(0);
		Object gervill = null;
		// If several items end in " Gervill", the last one wins.
		for (int i = 0; i < ausgaenge.getItemCount(); i++)
			if (ausgaenge.getItemAt(i).toString().endsWith(" Gervill"))
				gervill = ausgaenge.getItemAt(i);
		ausgaenge.setSelectedItem(gervill);
		Synthesizer gewaehlt = (Synthesizer) devices.oldDev;
		assertTrue(gewaehlt.isOpen());
		assertNotSame(vorher, EvraRixPanel.receiver);
		EvraRixPanel.extendedPianoPanel.spieleTon(62, 100);
		// Waits up to 2 s for the voice, then releases the note with velocity 0.
		Programm.warte(2000, () -> klingt(gewaehlt, 62));
		EvraRixPanel.extendedPianoPanel.spieleTon(62, 0);
	}

	@Test
	void usbInputKeepsOneTransmitterWhenItsReceiverChanges() throws Exception {
		Programm.start();
		DevicesPanel devices = EvraRixPanel.devicesPanel;
		JComboBox<?> ausgaenge = Programm.finde(devices, JComboBox.class).get(0);
		// a sequencer is an open MIDI device with transmitters, as a USB keyboard is
		Sequencer eingang = MidiSystem.getSequencer(false);
		eingang.open();
		devices.midiUSBDevIn = eingang;
		try {
			// Selecting the current item again makes the panel reconnect to the same output twice.
			ausgaenge.setSelectedItem(ausgaenge.getSelectedItem());
			ausgaenge.setSelectedItem(ausgaenge.getSelectedItem());
			assertEquals(1, eingang.getTransmitters().size());
			// the example extension takes the USB input and gives it back
			EvraRixPanel.exampleExtension.jb.doClick();
			EvraRixPanel.exampleExtension.jb.doClick();
			assertEquals(1, eingang.getTransmitters().size());
		} finally {
			// Cleared so later tests see no USB input.
			devices.midiUSBDevIn = null;
			eingang.close();
		}
	}
}
