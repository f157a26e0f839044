/*
 * Tests the karaoke path. karaoke() builds a song of lyric text events, each paired with a short
 * note. The tests play it through the player to watch the lyrics view colour its text, change the
 * view's background through the colour dialog and close the view. They also run the sequence
 * analyser directly to check its lines, its fragments and the timing events it writes into track
 * 0.
 */
package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import evraRix.helperClasses.TextFragment;

import org.junit.jupiter.api.Test;

import evraRix.EvraRixPanel;
import evraRix.Programm;

class LyricsTest {

	/**
	 * Fragments starting with a slash begin a new line, as the analyser's lines "Hello world" and
	 * "Goodbye " show.
	 */
	static final String[] TEXT = { "/Hel", "lo ", "world", "/Good", "bye " };

	/** ten times the text, a fragment with a note every 24 ticks, starting after five beats */
	static Sequence karaoke() throws Exception {
		Sequence s = new Sequence(Sequence.PPQ, 96);
		// Track 0 is created empty, so the lyric and note events sit in track 1, and track 0 is
		// free for the analyser's timing events.
		s.createTrack();
		Track t = s.createTrack();
		for (int i = 0; i < 50; i++) {
			long tick = 480 + i * 24;
			// i % 5 walks through TEXT and also picks keys 60 to 64, so within each of the ten
			// rounds fragment i always sounds the same key.
			byte[] b = TEXT[i % TEXT.length].getBytes();
			// Meta type 1 is the MIDI text event that carries the fragment's bytes.
			t.add(new MidiEvent(new MetaMessage(1, b, b.length), tick));
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + i % 5, 80), tick));
			// Each note-off comes 20 ticks after its note-on, so it ends before the next fragment
			// starts 24 ticks later.
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + i % 5, 0), tick + 20));
		}
		return s;
	}

	/**
	 * Collects data byte 1 of every event in track 0 whose status byte equals status. The tests
	 * pass 0xAF and 0xAE, which PianoPanelTest treats as lyrics timing events rather than notes.
	 */
	static List<Integer> zeitmarken(Sequence s, int status) {
		List<Integer> index = new ArrayList<Integer>();
		Track t = s.getTracks()[0];
		for (int i = 0; i < t.size(); i++)
			if (t.get(i).getMessage().getStatus() == status)
				index.add(((ShortMessage) t.get(i).getMessage()).getData1());
		return index;
	}

	@Test
	void karaokeTextIsColouredAsTheSongPlays() throws Exception {
		Programm.start();
		PlayerPanel player = EvraRixPanel.playerPanel;
		File kar = Programm.schreibe(karaoke(), "hello.kar");
		player.nextSong(kar.getPath());
		LyricsJTextPane lyrics = EvraRixPanel.lyricsJTextPane;
		// The lyrics view must be active and sit in the same container as the tab pane, which is
		// where the piano returns after close.
		Programm.warte(10000, () -> EvraRixPanel.lyricsIsActive && lyrics.getParent() == EvraRixPanel.midiPlayer.tabbedPane1.getParent());
		// Character 20 is the first of the third line, the second "Hello": "Hello world\n" is 12
		// characters and "Goodbye " is 8 more. Its turning red shows the second round has been
		// reached.
		Programm.warte(10000, () -> lyrics.ta.getText().startsWith("Hello world\nGoodbye")
				&& Color.RED.equals(StyleConstants.getForeground(lyrics.doc.getCharacterElement(20).getAttributes())));
		// Near the end of the text the colour is still not red, so colouring follows playback
		// instead of marking all the text at once.
		assertFalse(Color.RED.equals(StyleConstants.getForeground(lyrics.doc.getCharacterElement(lyrics.ta.getText().length() - 2).getAttributes())));
		// Background: the colour chosen becomes the lyrics view's background
		Thread wahl = new Thread(() -> EvraRixPanel.lyricsControlPanel.actionPerformed(new ActionEvent(this, 0, "bgcol")));
		wahl.start();
		Programm.warte(10000, () -> farbwahl() != null);
		JColorChooser chooser = Programm.finde(farbwahl(), JColorChooser.class).get(0);
		// The colour is set and OK clicked on the event thread, where Swing components must be
		// handled.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setColor(new Color(10, 20, 30));
			for (JButton b : Programm.finde(farbwahl(), JButton.class))
				if ("OK".equals(b.getActionCommand()))
					b.doClick();
		});
		wahl.join(5000);
		assertEquals(new Color(10, 20, 30), lyrics.ta.getBackground());
		// close is sent only after the song has ended, with play enabled and stop disabled.
		Programm.warte(20000, () -> player.playButton.isEnabled() && !player.stopButton.isEnabled());
		EvraRixPanel.lyricsControlPanel.actionPerformed(new ActionEvent(this, 0, "close"));
		assertEquals(EvraRixPanel.midiPlayer.tabbedPane1.getParent(), EvraRixPanel.extendedPianoPanel.getParent());
	}

	/**
	 * Returns the first showing dialog that contains a JColorChooser, or null while none is open.
	 */
	static JDialog farbwahl() {
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JDialog && !Programm.finde(w, JColorChooser.class).isEmpty())
				return (JDialog) w;
		return null;
	}

	@Test
	void analyserMakesLinesFragmentsAndTimingEvents() throws Exception {
		Programm.start();
		SequenceAnalyser analyser = new SequenceAnalyser();
		analyser.analyzeSequence(karaoke());
		assertTrue(analyser.isKarFile());
		assertTrue(analyser.hasLyrics());
		assertEquals("Hello world\n", analyser.getZeilen()[2]);
		assertEquals("Goodbye \n", analyser.getZeilen()[3]);
		TextFragment good = analyser.getTfa()[4];
		assertEquals(List.of("Good", 3, 0, 16), List.of(good.text, good.zeile, good.startOffset, good.endOffset));
		Sequence mitZeiten = analyser.getSequence(false);
		// There is one 0xAF event per fragment, 50 in all, and the first carries data byte 1.
		assertEquals(50, zeitmarken(mitZeiten, 0xAF).size());
		assertEquals(1, (int) zeitmarken(mitZeiten, 0xAF).get(0));
		// Without look-ahead no 0xAE event is written.
		assertEquals(List.of(), zeitmarken(mitZeiten, 0xAE));

		// the look ahead marks the first fragment two beats early, as it comes after more than four beats
		analyser.analyzeSequence(karaoke());
		assertEquals(List.of(1), zeitmarken(analyser.getSequence(true), 0xAE));
	}
}
