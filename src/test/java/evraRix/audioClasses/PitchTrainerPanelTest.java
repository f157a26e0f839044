/*
 * Drives the pitch trainer with mouse events on piano keys. A right click asks a question starting
 * on that key, and a later left click answers it. The score made from the trainer's third and
 * fourth labels is checked after a right answer and again after a wrong one.
 */
package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import evraRix.EvraRixPanel;
import evraRix.Programm;

class PitchTrainerPanelTest {

	/**
	 * Presses and releases the key named note. For a right click the press uses button 3 and the
	 * popup-trigger flag; the release is always button 1.
	 */
	static void druecke(int note, boolean rechts) {
		for (Component c : EvraRixPanel.extendedPianoPanel.getComponents())
			if (String.valueOf(note).equals(c.getName())) {
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, rechts ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK,
						5, 5, 1, rechts, rechts ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			}
	}

	static String ergebnis(PitchTrainerPanel trainer) {
		List<JLabel> labels = Programm.finde(trainer, JLabel.class);
		// Joins the trimmed texts of labels 2 and 3, giving for example "1/1".
		return labels.get(2).getText().trim() + labels.get(3).getText().trim();
	}

	@Test
	void askedIntervalIsScored() throws Exception {
		Programm.start();
		PitchTrainerPanel trainer = EvraRixPanel.midiPlayer.pitchTrainerPanel;
		// chosen, left and chosen again at once: one question thread plays
		EvraRixPanel.midiPlayer.tabbedPane1.setSelectedComponent(trainer);
		EvraRixPanel.midiPlayer.tabbedPane1.setSelectedIndex(0);
		EvraRixPanel.midiPlayer.tabbedPane1.setSelectedComponent(trainer);
		try {
			Programm.finde(trainer, JCheckBox.class).get(6).setSelected(true);
			Programm.Mitschnitt ausgang = Programm.mitschneiden();
			// right click: the question starts on this key, a fifth up is asked
			druecke(60, true);
			// Right-clicking 60 with the fifth chosen plays 60 and then 67 as the question.
			Programm.warte(5000, () -> ausgang.noten().equals(List.of("0:60", "0:67")));
			// the question ends when the note has sounded for its duration
			Thread.sleep(EvraRixPanel.extendedPianoPanel.getDuration() + 300);
			druecke(67, false);
			assertEquals("1/1", ergebnis(trainer));
			druecke(50, true);
			// Five notes in all: 60 and 67 of the first question, the answered 67, then the two
			// notes of the new question on 50.
			Programm.warte(5000, () -> ausgang.noten().size() == 5);
			// 55 is not a fifth above 50, so the score drops to one right out of two.
			druecke(55, false);
			assertEquals("1/2", ergebnis(trainer));
		} finally {
			EvraRixPanel.midiPlayer.tabbedPane1.setSelectedIndex(0);
		}
	}
}
