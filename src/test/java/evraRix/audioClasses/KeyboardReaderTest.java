/*
 * Checks that a key typed into the PC-keyboard reader sounds exactly one note. The test starts the
 * reader, sends a press and a release of T to its focus component, and then reads the recorded
 * output. The first entry must be the mapped key on channel 0, and the second must be its
 * note-off.
 */
package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.Test;

import evraRix.EvraRixPanel;
import evraRix.Programm;

class KeyboardReaderTest {

	@Test
	void typedKeysPlayTheMappedNotes() throws Exception {
		Programm.start();
		KeyboardReader pc = EvraRixPanel.keyboardReaderPanel;
		Programm.Mitschnitt ausgang = Programm.mitschneiden();
		pc.starten.doClick();
		try {
			int note = pc.keysBoardMapping.get("t");
			pc.focusMe.dispatchEvent(new KeyEvent(pc.focusMe, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_T, 't'));
			Programm.warte(2000, () -> ausgang.noten().equals(List.of("0:" + note)));
			pc.focusMe.dispatchEvent(new KeyEvent(pc.focusMe, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_T, 't'));
			Programm.warte(2000, () -> ausgang.nachrichten.size() == 2);
			ShortMessage aus = ausgang.nachrichten.get(1);
			// Note-off arrives as NOTE_ON with velocity 0, so the command checked is NOTE_ON and
			// the third value is 0.
			assertEquals(List.of(ShortMessage.NOTE_ON, note, 0), List.of(aus.getCommand(), aus.getData1(), aus.getData2()));
			// the key is handled once: no second note-off follows
			Thread.sleep(300);
			assertEquals(2, ausgang.nachrichten.size());
		} finally {
			pc.stoppen.doClick();
		}
	}
}
