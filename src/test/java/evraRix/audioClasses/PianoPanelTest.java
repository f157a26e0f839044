/*
 * Tests the piano panel. Mouse clicks and send() must forward notes to the recorded output and
 * light keys in their channel colour. Timing events, locked keys and the lyrics view change what
 * is forwarded or lit as each test expects. A repaint must leave black keys whole, and every
 * PC-keyboard mapping must fall in the chosen scale.
 */
package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.FileReader;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sound.midi.ShortMessage;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import evraRix.EvraRixPanel;
import evraRix.Programm;

class PianoPanelTest {

	ExtendedPianoPanel piano;
	Programm.Mitschnitt ausgang;

	/**
	 * Each test starts with the first tab selected and a recording of the output begun after
	 * start-up.
	 */
	@BeforeEach
	void start() throws Exception {
		Programm.start();
		EvraRixPanel.midiPlayer.tabbedPane1.setSelectedIndex(0);
		piano = EvraRixPanel.extendedPianoPanel;
		ausgang = Programm.mitschneiden();
	}

	/**
	 * Finds the key component whose name is its note number, or returns null.
	 */
	Component taste(int note) {
		for (Component c : piano.getComponents())
			if (String.valueOf(note).equals(c.getName()))
				return c;
		return null;
	}

	@Test
	void clickedKeysSoundAtTheVelocitySetAndLight() throws Exception {
		// The first slider of the key panel sets the velocity; the note-on below must carry 70.
		Programm.finde(EvraRixPanel.midiPlayer.tonartPanel, JSlider.class).get(0).setValue(70);
		Component c4 = taste(60);
		c4.dispatchEvent(new MouseEvent(c4, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
		assertEquals(EvraRixPanel.channelColor[0], c4.getBackground());
		c4.dispatchEvent(new MouseEvent(c4, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		assertEquals(Color.WHITE, c4.getBackground());
		ShortMessage an = ausgang.nachrichten.get(0), aus = ausgang.nachrichten.get(1);
		assertEquals(List.of(ShortMessage.NOTE_ON, 0, 60, 70), List.of(an.getCommand(), an.getChannel(), an.getData1(), an.getData2()));
		// Releasing sends note-off as NOTE_ON with velocity 0.
		assertEquals(List.of(ShortMessage.NOTE_ON, 60, 0), List.of(aus.getCommand(), aus.getData1(), aus.getData2()));
	}

	@Test
	void sendForwardsLightsKeysAndKeepsLyricsEventsAndLocks() throws Exception {
		piano.send(new ShortMessage(ShortMessage.NOTE_ON, 3, 64, 90), -1);
		assertEquals(EvraRixPanel.channelColor[3], taste(64).getBackground());
		piano.send(new ShortMessage(ShortMessage.NOTE_OFF, 3, 64, 0), -1);
		assertEquals(Color.WHITE, taste(64).getBackground());
		piano.send(new ShortMessage(ShortMessage.NOTE_ON, 9, 61, 90), -1);
		// The channel 9 note leaves black key 61 black instead of giving it a channel colour.
		assertEquals(Color.BLACK, taste(61).getBackground());
		// lyrics timing events go to the lyrics, not to the output
		piano.send(new ShortMessage(0xAF, 5, 1), -1);
		piano.send(new ShortMessage(0xAE, 6, 0), -1);
		// Only the three notes reached the output; the two timing events did not.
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
		// Key 130 lies outside the MIDI range 0 to 127; locking it and colouring key 10 must not
		// throw.
		piano.lock(130, true);
		piano.colorKey(10);

		// while the lyrics view covers the piano the keys stay, the notes pass
		piano.updateOnLyricsPanel(true);
		piano.send(new ShortMessage(ShortMessage.NOTE_ON, 0, 69, 90), -1);
		piano.updateOnLyricsPanel(false);
		assertEquals(Color.WHITE, taste(69).getBackground());
		// Six messages are the three earlier ones plus note on and off of 67 and note on of 69.
		// Key 69 stays white although its note passed.
		assertEquals(6, ausgang.nachrichten.size());
	}

	@Test
	void lightingAWhiteKeyKeepsTheBlackKeysBesideItWhole() throws Exception {
		Component cis = taste(61);
		Programm.warte(5000, cis::isShowing);
		piano.send(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), -1);
		piano.send(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), -1);
		Thread.sleep(500);
		// The empty invokeAndWait returns only after the events queued before it on the event
		// thread have run, so the screen is sampled after the repaint.
		SwingUtilities.invokeAndWait(() -> {
		});
		// the left edge of C sharp lies over C
		Point p = cis.getLocationOnScreen();
		// Three pixels right of C sharp's left edge, at half its height, must still be black after
		// C was lit and released.
		assertEquals(Color.BLACK, new Robot().getPixelColor(p.x + 3, p.y + cis.getHeight() / 2));
	}

	@Test
	void everyPCKeyboardKeyPlaysANoteOfTheScaleChosen() throws Exception {
		List<JComboBox> combos = Programm.finde(EvraRixPanel.midiPlayer.tonartPanel, JComboBox.class);
		KeyboardReader pc = EvraRixPanel.keyboardReaderPanel;
		Properties settings = new Properties();
		// settings.txt in the working folder holds each scale under scales.<name> as
		// comma-separated semitone steps.
		settings.load(new FileReader("settings.txt"));
		try {
			for (int i = 0; i < combos.get(1).getItemCount(); i++)
				for (int grundton : new int[] { 0, 2 }) {
					combos.get(0).setSelectedIndex(grundton);
					combos.get(1).setSelectedIndex(i);
					Set<Integer> tonleiter = new HashSet<Integer>();
					int ton = 0;
					// The steps become pitch classes, so steps 2,2,1 give 0, 2 and 4. The running
					// total is recorded before each step is added, so the total after the last
					// step is never added.
					for (String schritt : settings.getProperty("scales." + combos.get(1).getSelectedItem()).split(",")) {
						tonleiter.add(ton % 12);
						ton += Integer.parseInt(schritt.trim());
					}
					for (Map.Entry<String, Integer> taste : pc.keysBoardMapping.entrySet())
						assertTrue(tonleiter.contains((taste.getValue() - 60 - grundton + 12) % 12), combos.get(1).getSelectedItem() + " " + grundton + " " + taste);
				}
		} finally {
			// Restores the first root and scale so later tests see the default key mapping.
			combos.get(0).setSelectedIndex(0);
			combos.get(1).setSelectedIndex(0);
		}
	}
}
