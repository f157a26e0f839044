/*
 * Starts the program once through Programm.start and checks the tab titles of both tabbed panes, a
 * visible "Midi Player" frame, the filled instruments combo, and the device list in the output
 * tab. It also checks the downloads path and the URL and file-name checks of the player panel.
 */
package evraRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class MidiPlayerTest {

	private static List<String> titel(JTabbedPane tp) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < tp.getTabCount(); i++)
			t.add(tp.getTitleAt(i));
		return t;
	}

	@Test
	void startShowsTheWindowWithAllPanels() throws Exception {
		MidiPlayer player = Programm.start();
		// Components are gathered depth-first, so index 1 is the second tabbed pane found under
		// the panel.
		List<JTabbedPane> panes = Programm.finde(player.panel, JTabbedPane.class);
		assertEquals(List.of("Player", "Playlist", "Metronome", "Pitch trainer", "MIDI server", "MIDI client", "Example", "Sequence", "Output"),
				titel(player.tabbedPane1));
		assertEquals(List.of("Tonality", "Devices", "Metronome setup", "Lyrics", "PC keyboard"), titel(panes.get(1)));
		boolean fenster = false;
		for (Frame f : Frame.getFrames())
			fenster |= f.isVisible() && "Midi Player".equals(f.getTitle());
		assertTrue(fenster);
		// the instruments bar is filled and the Output tab lists the MIDI devices
		assertTrue(Programm.finde(EvraRixPanel.instrumentsPanel, JComboBox.class).get(0).getItemCount() > 128);
		JTextArea output = Programm.finde(EvraRixPanel.printer, JTextArea.class).get(0);
		// Waits up to 3 s for Gervill, the JDK's software synthesizer, to appear in the output.
		Programm.warte(3000, () -> output.getText().contains("Gervill"));
	}

	@Test
	void pathsURLsAndFileNames() throws Exception {
		Programm.start();
		String downloads = EvraRixPanel.getPath("directories.downloads");
		assertTrue(new File(downloads).isDirectory());
		assertTrue(downloads.endsWith(File.separator));
		// The path contains only the platform's own separator.
		assertFalse(downloads.contains(File.separator.equals("/") ? "\\" : "/"));

		EvraRixPanel p = EvraRixPanel.playerPanel;
		// The address is taken out of an anchor tag; an mp3 link or a "!" in the path yields null.
		assertEquals("http://127.0.0.1/a/song.kar", p.validateURL("<a href=\"http://127.0.0.1/a/song.kar\">song</a>"));
		assertNull(p.validateURL("http://127.0.0.1/a/song.mp3"));
		assertNull(p.validateURL("http://127.0.0.1/a!/song.mid"));
		// Extensions are matched regardless of case, zip archives are accepted, and only the final
		// extension counts.
		assertTrue(p.validateFile("C:/songs/Song.MID"));
		assertTrue(p.validateFile("songs.zip"));
		assertFalse(p.validateFile("song.mid.txt"));
	}
}
