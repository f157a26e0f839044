package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.sound.midi.ShortMessage;
import javax.swing.JComboBox;
import javax.swing.JSlider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import evraRix.EvraRixPanel;
import evraRix.Programm;

class PianoPanelTest {

	ExtendedPianoPanel piano;
	Programm.Mitschnitt ausgang;

	@BeforeEach
	void start() throws Exception {
		Programm.start();
		EvraRixPanel.midiPlayer.tabbedPane1.setSelectedIndex(0);
		piano = EvraRixPanel.extendedPianoPanel;
		ausgang = Programm.mitschneiden();
	}

	Component taste(int note) {
		for (Component c : piano.getComponents())
			if (String.valueOf(note).equals(c.getName()))
				return c;
		return null;
	}

	@Test
	void clickedKeysSoundAtTheVelocitySetAndLight() throws Exception {
		Programm.finde(EvraRixPanel.midiPlayer.tonartPanel, JSlider.class).get(0).setValue(70);
		Component c4 = taste(60);
		c4.dispatchEvent(new MouseEvent(c4, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
		assertEquals(EvraRixPanel.channelColor[0], c4.getBackground());
		c4.dispatchEvent(new MouseEvent(c4, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		assertEquals(Color.WHITE, c4.getBackground());
		ShortMessage an = ausgang.nachrichten.get(0), aus = ausgang.nachrichten.get(1);
		assertEquals(List.of(ShortMessage.NOTE_ON, 0, 60, 70), List.of(an.getCommand(), an.getChannel(), an.getData1(), an.getData2()));
		assertEquals(List.of(ShortMessage.NOTE_ON, 60, 0), List.of(aus.getCommand(), aus.getData1(), aus.getData2()));
	}

	@Test
	void sendForwardsLightsKeysAndKeepsLyricsEventsAndLocks() throws Exception {
		piano.send(new ShortMessage(ShortMessage.NOTE_ON, 3, 64, 90), -1);
		assertEquals(EvraRixPanel.channelColor[3], taste(64).getBackground());
		piano.send(new ShortMessage(ShortMessage.NOTE_OFF, 3, 64, 0), -1);
		assertEquals(Color.WHITE, taste(64).getBackground());
		piano.send(new ShortMessage(ShortMessage.NOTE_ON, 9, 61, 90), -1);
		assertEquals(Color.BLACK, taste(61).getBackground());
		// lyrics timing events go to the lyrics, not to the output
		piano.send(new ShortMessage(0xAF, 5, 1), -1);
		piano.send(new ShortMessage(0xAE, 6, 0), -1);
		assertEquals(3, ausgang.nachrichten.size());

		// a locked key keeps its mark while notes come and go
		piano.lock(67, true);
		piano.setQuestionIcon(67);
		Color frage = taste(67).getBackground();
		piano.send(new ShortMessage(ShortMessage.NOTE_ON, 0, 67, 90), -1);
		piano.send(new ShortMessage(ShortMessage.NOTE_OFF, 0, 67, 0), -1);
		assertEquals(frage, taste(67).getBackground());
		piano.lock(67, false);
		piano.setDefaultIcon(67);
		piano.lock(130, true);
		piano.colorKey(10);

		// while the lyrics view covers the piano the keys stay, the notes pass
		piano.updateOnLyricsPanel(true);
		piano.send(new ShortMessage(ShortMessage.NOTE_ON, 0, 69, 90), -1);
		piano.updateOnLyricsPanel(false);
		assertEquals(Color.WHITE, taste(69).getBackground());
		assertEquals(6, ausgang.nachrichten.size());
	}

	@Test
	void tonalityGivesTheScaleStepsToThePCKeyboard() throws Exception {
		List<JComboBox> combos = Programm.finde(EvraRixPanel.midiPlayer.tonartPanel, JComboBox.class);
		combos.get(1).setSelectedItem("major");
		assertArrayEquals(new int[] { 0, 0, 2, 2, 1, 2, 2, 2, 1 }, piano.getDelta());
		combos.get(0).setSelectedIndex(2);
		combos.get(1).setSelectedItem("pentatonic");
		assertArrayEquals(new int[] { 0, 0, 2, 2, 3, 2, 3, 2, 2 }, piano.getDelta());
		assertEquals(62, piano.getBaseTone());
		// the PC keyboard follows: left hand keys from D on in the pentatonic scale
		KeyboardReader pc = EvraRixPanel.keyboardReaderPanel;
		assertEquals(List.of(60, 62, 64, 66, 69, 71, 74, 76), List.of(pc.keysBoardMapping.get(pc.linkeTasten[0]), pc.keysBoardMapping.get(pc.linkeTasten[1]),
				pc.keysBoardMapping.get(pc.linkeTasten[2]), pc.keysBoardMapping.get(pc.linkeTasten[3]), pc.keysBoardMapping.get(pc.linkeTasten[4]),
				pc.keysBoardMapping.get(pc.linkeTasten[5]), pc.keysBoardMapping.get(pc.linkeTasten[6]), pc.keysBoardMapping.get(pc.linkeTasten[7])));
		combos.get(0).setSelectedIndex(0);
		combos.get(1).setSelectedItem("major");
	}
}
