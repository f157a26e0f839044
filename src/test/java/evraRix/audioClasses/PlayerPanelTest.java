/*
 * Plays songs through the player panel and checks the recorded output. The cases are a damaged
 * file read leniently, a zip, a URL served by a local HTTP server and then saved, and an
 * unreachable URL that hands on to the playlist. The tempo label, the zip unpacker and the reset
 * at the end of a song are checked as well. gespielt waits until the notes match and the buttons
 * show the player stopped.
 */
package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import evraRix.EvraRixPanel;
import evraRix.Programm;
import evraRix.helperClasses.ZipUnpacker;

class PlayerPanelTest {

	PlayerPanel player;
	Programm.Mitschnitt ausgang;

	@BeforeEach
	void start() throws Exception {
		Programm.start();
		player = EvraRixPanel.playerPanel;
		ausgang = Programm.mitschneiden();
	}

	/** waits until the notes have reached the output and the player has stopped at the end */
	void gespielt(String... noten) throws Exception {
		// Waits up to 20 s. Equality rules out extra or missing notes, and play enabled with stop
		// disabled marks the end of playback.
		Programm.warte(20000, () -> ausgang.noten().equals(List.of(noten)) && player.playButton.isEnabled() && !player.stopButton.isEnabled());
	}

	/** Format 1: a tempo track, and a note track with a stray byte, a length past the end and no End of Track */
	static File kaputteDatei() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Header: MThd, length 6, format 1, two tracks, 96 ticks per beat.
		b.writeBytes(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 2, 0, 96 });
		// Tempo track: a set-tempo event at tick 0, then End of Track, 11 bytes in all.
		b.writeBytes(new byte[] { 'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20, 0, (byte) 0xFF, 0x2F, 0 });
		// The declared length 0x03E8 = 1000 runs past the data. After the stray 0x33 comes note-on
		// 60; running status then carries its release 90 ticks later. Notes 64 and 67 follow 6
		// ticks after each release.
		b.writeBytes(new byte[] { 'M', 'T', 'r', 'k', 0, 0, 3, (byte) 0xE8, 0, 0x33, 0, (byte) 0x90, 60, 100, 90, 60, 0, 6, 64, 100, 90, 64, 0, 6, 67, 100, 90, 67, 0 });
		File f = new File(Files.createTempDirectory("midi").toFile(), "kaputt.mid");
		Files.write(f.toPath(), b.toByteArray());
		return f;
	}

	@Test
	void damagedFileIsAnalysedAndPlayedToItsEndThroughThePiano() throws Exception {
		File f = kaputteDatei();
		player.nextSong(f.getPath());
		gespielt("0:60", "0:64", "0:67");
		assertFalse(player.checkBox[0].isEnabled());
		assertTrue(player.checkBox[1].isEnabled());
		// the Sequence tab lists the events, the Output tab the tracks
		assertTrue(EvraRixPanel.sequenceAnalyser.ta.getText().contains("01        0 short 90 3C 64"));
		JTextArea output = Programm.finde(EvraRixPanel.printer, JTextArea.class).get(0);
		Programm.warte(3000, () -> output.getText().contains("   01       0000006       0000007      00"));
	}

	@Test
	void tempoLabelClickSlowsDownRightClickSpeedsUp() throws Exception {
		// The speed label is picked by its tooltip, the resource text pp14.
		JLabel speed = Programm.finde(player, JLabel.class).stream().filter(l -> EvraRixPanel.get("pp14").equals(l.getToolTipText())).findFirst().get();
		String tempo = speed.getText();
		// Two right clicks move the speed to 1.1; two left clicks must bring back exactly the
		// starting text.
		player.mouseClicked(new MouseEvent(speed, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
		player.mouseClicked(new MouseEvent(speed, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
		assertEquals("1.1", speed.getText());
		player.mouseClicked(new MouseEvent(speed, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		player.mouseClicked(new MouseEvent(speed, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		assertEquals(tempo, speed.getText());
	}

	@Test
	void firstMidiFileOfAZipIsPlayed() throws Exception {
		File zip = new File(Files.createTempDirectory("zip").toFile(), "songs.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("lied.mid"));
			MidiSystem.write(Programm.lied(0, 65, 69), 1, z);
			// readme.txt is an empty second entry, and only the MIDI entry may play.
			z.putNextEntry(new ZipEntry("readme.txt"));
		}
		player.nextSong(zip.getPath());
		gespielt("0:65", "0:69");
	}

	@Test
	void zipUnpackerPutsTheEntryUnderItsTargetNameAndReportsAFailedRename() throws Exception {
		File ordner = Files.createTempDirectory("zip").toFile();
		File zip = new File(ordner, "songs.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("lied.mid"));
			MidiSystem.write(Programm.lied(0, 65), 1, z);
		}
		// a folder without a trailing separator
		ZipUnpacker zu = new ZipUnpacker();
		zu.setPath(ordner.getPath());
		zu.setZipFileName(zip.getPath());
		zu.setdefaultMidiFilename(new File(ordner, "ziel.mid").getPath());
		assertTrue(zu.unpackFirstMidiFile());
		// The file appears under the target name ziel.mid.
		assertTrue(new File(ordner, "ziel.mid").exists());
		// the extractor succeeds, but the target folder does not exist
		zu.setdefaultMidiFilename(new File(ordner, "fehlt/ziel.mid").getPath());
		assertFalse(zu.unpackFirstMidiFile());
	}

	@Test
	void songEndResetsAllSixteenChannels() throws Exception {
		player.nextSong(Programm.schreibe(Programm.lied(0, 62), "ende.mid").getPath());
		gespielt("0:62");
		// controller 77 is set to 0 by the player's reset alone
		Set<Integer> kanaele = new TreeSet<Integer>();
		Programm.warte(3000, () -> {
			// The list is locked while it is iterated, as recorded messages may still be added to
			// it.
			synchronized (ausgang.nachrichten) {
				for (ShortMessage sm : ausgang.nachrichten)
					if (sm.getCommand() == ShortMessage.CONTROL_CHANGE && sm.getData1() == 77)
						kanaele.add(sm.getChannel());
			}
			return kanaele.size() == 16;
		});
	}

	@Test
	void urlIsDownloadedPlayedAndSaved() throws Exception {
		ByteArrayOutputStream lied = new ByteArrayOutputStream();
		MidiSystem.write(Programm.lied(0, 72, 74), 1, lied);
		// Port 0 lets the system pick a free port, which getAddress reports for the URL below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/lieder/", x -> {
			x.sendResponseHeaders(200, lied.size());
			x.getResponseBody().write(lied.toByteArray());
			x.close();
		});
		server.start();
		try {
			// The URL is given inside an HTML anchor, so nextSong has to pick it out of the tag.
			player.nextSong("<a href=\"http://127.0.0.1:" + server.getAddress().getPort() + "/lieder/abend.mid\">");
			gespielt("0:72", "0:74");
		} finally {
			server.stop(0);
		}
		// The proposed name is the last path segment of the URL.
		assertEquals("abend.mid", player.proposedFileName);
		File ziel = new File(Files.createTempDirectory("save").toFile(), "abend.mid");
		Programm.imDialog(() -> player.saveButton.doClick(), ziel);
		// Saving moves the downloaded copy: the target has the song's length and the temporary
		// source file is gone.
		assertEquals(lied.size(), ziel.length());
		assertFalse(new File(player.sourcefile).exists());
		// a second save has nothing to move and leaves the chosen file as it is
		File vorhanden = Programm.schreibe(Programm.lied(0, 60), "vorhanden.mid");
		long laenge = vorhanden.length();
		Programm.imDialog(() -> player.saveButton.doClick(), vorhanden);
		assertEquals(laenge, vorhanden.length());

		// a URL that does not answer asks the playlist for the next song
		File naechstes = Programm.schreibe(Programm.lied(0, 76), "naechstes.mid");
		// Port 1 refuses the connection. The playlist starts on that line, so its next line is the
		// local file.
		EvraRixPanel.playlist.ta.setText("http://127.0.0.1:1/weg.mid\n" + naechstes.getPath() + "\n");
		EvraRixPanel.playlist.highlightLine(0);
		EvraRixPanel.playlist.startPlaylistFunction();
		// Earlier notes are cleared so gespielt sees only key 76.
		ausgang.nachrichten.clear();
		player.nextSong("http://127.0.0.1:1/weg.mid");
		gespielt("0:76");
		// Ends the playlist so it does not carry over into later tests.
		EvraRixPanel.playlist.endPlaylistFunction();
	}
}
