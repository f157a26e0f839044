/*
 * Checks the playlist editor. It finds the next playable line past comments, blanks and non-song
 * files, saves and loads the list through its file buttons, and filters the delay field to digits.
 */
package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import evraRix.EvraRixPanel;
import evraRix.Programm;

class PlayListTest {

	PlayList playlist;

	@BeforeEach
	void start() throws Exception {
		Programm.start();
		playlist = EvraRixPanel.playlist;
	}

	/**
	 * Dispatches a MOUSE_CLICKED event so that mouse listeners on the button see a click.
	 */
	void klick(JButton b) {
		b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void nextPlayableLineSkipsCommentsBlankAndUnplayableLines() throws Exception {
		playlist.ta.setText("# my songs\n/songs/one.mid\n\nnotes.txt\n# two.mid\nhttp://127.0.0.1/three.kar\n");
		playlist.highlightLine(0);
		assertEquals("/songs/one.mid", playlist.getLineContent(playlist.getLineNumberFromHL()));
		// Before the playlist function is started, no next file is given.
		assertEquals("", playlist.getNextFileName());
		playlist.startPlaylistFunction();
		// The blank line, notes.txt and the commented "# two.mid" are skipped, so the URL comes
		// next.
		assertEquals("http://127.0.0.1/three.kar", playlist.getNextFileName());
		// Past the last line the result is empty and the playlist turns inactive.
		assertEquals("", playlist.getNextFileName());
		assertEquals(false, playlist.playlistIsActive);
		// the marked last line, with no newline after it
		playlist.ta.setText("/songs/one.mid\n/songs/two.kar");
		playlist.highlightLine(1);
		assertEquals(1, playlist.getLineNumberFromHL());
	}

	@Test
	void loadAndSaveKeepTheLines() throws Exception {
		String text = "# evening\n/songs/one.mid\nhttp://127.0.0.1/two.kar\n";
		playlist.ta.setText(text);
		File datei = new File(Files.createTempDirectory("playlist").toFile(), "evening.playlist.txt");
		// jb[6] saves and jb[5] loads, each through a file dialog that imDialog answers with
		// datei.
		Programm.imDialog(() -> klick(playlist.jb[6]), datei);
		assertEquals(List.of("# evening", "/songs/one.mid", "http://127.0.0.1/two.kar"), Files.readAllLines(datei.toPath()));
		playlist.ta.setText("");
		Programm.imDialog(() -> klick(playlist.jb[5]), datei);
		// Loading restores the text exactly, including its final newline.
		assertEquals(text, playlist.ta.getText());
	}

	@Test
	void delayFieldTakesDigitsOnly() throws Exception {
		playlist.dlyTF.setText("");
		playlist.dlyTF.replaceSelection("3");
		playlist.dlyTF.selectAll();
		playlist.dlyTF.replaceSelection("x");
		assertEquals("3", playlist.dlyTF.getText());
		// The single digit 3 gives 3 << 10 = 3072, and an empty field gives 0.
		assertEquals(3 << 10, playlist.getDelayBetweenSongs());
		playlist.dlyTF.setText("");
		assertEquals(0, playlist.getDelayBetweenSongs());
	}
}
