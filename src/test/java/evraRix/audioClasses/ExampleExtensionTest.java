/*
 * Switches the example extension on, plays a two-note song into a recorder, and checks that the
 * extension counted messages and that the player sends to the piano panel again after it is
 * switched off.
 */
package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import evraRix.EvraRixPanel;
import evraRix.Programm;

class ExampleExtensionTest {

	@Test
	void countsAndForwardsTheMessagesWhileActive() throws Exception {
		Programm.start();
		ExampleExtension beispiel = EvraRixPanel.exampleExtension;
		PlayerPanel player = EvraRixPanel.playerPanel;
		Programm.Mitschnitt ausgang = Programm.mitschneiden();
		int vorher = beispiel.messages;
		beispiel.jb.doClick();
		try {
			player.nextSong(Programm.schreibe(Programm.lied(1, 70, 71), "beispiel.mid").getPath());
			// Waits for both notes on channel 1 and for the play button to be enabled again.
			Programm.warte(20000, () -> ausgang.noten().equals(List.of("1:70", "1:71")) && player.playButton.isEnabled());
		} finally {
			beispiel.jb.doClick();
		}
		// the notes and the sequencer's own controller messages
		assertTrue(beispiel.messages - vorher >= 4);
		assertEquals(EvraRixPanel.extendedPianoPanel, player.pianoPanelReceiver);
	}
}
