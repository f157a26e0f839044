package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.VoiceStatus;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import evraRix.EvraRixPanel;
import evraRix.Programm;

class DevicesPanelTest {

	static boolean klingt(Synthesizer s, int note) {
		return Arrays.stream(s.getVoiceStatus()).anyMatch((VoiceStatus v) -> v.active && v.note == note);
	}

	@Test
	void outputSwitchSendsThePianoToTheChosenDevice() throws Exception {
		Programm.start();
		DevicesPanel devices = EvraRixPanel.devicesPanel;
		Receiver vorher = EvraRixPanel.receiver;
		JComboBox<?> ausgaenge = Programm.finde(devices, JComboBox.class).get(0);
		Object gervill = null;
		for (int i = 0; i < ausgaenge.getItemCount(); i++)
			if (ausgaenge.getItemAt(i).toString().endsWith(" Gervill"))
				gervill = ausgaenge.getItemAt(i);
		ausgaenge.setSelectedItem(gervill);
		Synthesizer gewaehlt = (Synthesizer) devices.oldDev;
		assertTrue(gewaehlt.isOpen());
		assertNotSame(vorher, EvraRixPanel.receiver);
		EvraRixPanel.extendedPianoPanel.spieleTon(62, 100);
		Programm.warte(2000, () -> klingt(gewaehlt, 62));
		EvraRixPanel.extendedPianoPanel.spieleTon(62, 0);
	}
}
