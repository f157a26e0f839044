/*
 * Tests the MIDI server and client tabs over a local socket on port 2000. A connected client's
 * notes must come back on channel 15, and a name the server does not know must get the connection
 * closed. Reset or silent connections must not block later clients. When writes on the piano's
 * connections fail, keys must be released on channel 15 while the local note still sounds.
 */
package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.Test;

import evraRix.EvraRixPanel;
import evraRix.Programm;

class MidiServerTest {

	/**
	 * Returns the first component of the tab pane that is an instance of typ, or null; the server
	 * and client panels are found this way because they are tabs.
	 */
	static <T> T tab(Class<T> typ) {
		for (java.awt.Component c : EvraRixPanel.midiPlayer.tabbedPane1.getComponents())
			if (typ.isInstance(c))
				return typ.cast(c);
		return null;
	}

	@Test
	void clientNotesArriveOnThePianoOnChannel15AndUnknownNamesAreRefused() throws Exception {
		Programm.start();
		MidiServer server = tab(MidiServer.class);
		MidiClient client = tab(MidiClient.class);
		server.start.doClick();
		try {
			// Gives the server time to start listening before anything connects.
			Thread.sleep(500);
			Programm.Mitschnitt ausgang = Programm.mitschneiden();
			// the client connects to the address of its settings with the name of the first slot
			client.connectBut[0].doClick();
			assertTrue(client.getConnected()[0]);
			Programm.warte(3000, () -> server.disconnectBut[0].isEnabled());
			// The note sounds locally on channel 0 and returns on channel 15 after passing through
			// the client and the server. The frequency check then makes sure it comes back only
			// once.
			EvraRixPanel.extendedPianoPanel.spieleTon(64);
			Programm.warte(3000, () -> ausgang.noten().containsAll(List.of("0:64", "15:64")));
			Thread.sleep(500);
			assertEquals(1, Collections.frequency(ausgang.noten(), "15:64"));
			client.connectBut[0].doClick();
			Programm.warte(3000, () -> !server.disconnectBut[0].isEnabled());

			// A raw socket giving the name "nobody" must be closed by the server. read returns -1,
			// end of stream, within the 3 second timeout instead of timing out.
			try (Socket fremd = new Socket("127.0.0.1", 2000)) {
				OutputStream out = fremd.getOutputStream();
				out.write("nobody\n".getBytes());
				out.flush();
				fremd.setSoTimeout(3000);
				assertEquals(-1, fremd.getInputStream().read());
			}
		} finally {
			server.halt.doClick();
		}
	}

	@Test
	void aDroppedOrSilentConnectionDoesNotStopTheServer() throws Exception {
		Programm.start();
		MidiServer server = tab(MidiServer.class);
		MidiClient client = tab(MidiClient.class);
		server.start.doClick();
		try {
			Thread.sleep(500);
			// this connection is reset while the server reads its name
			Socket weg = new Socket("127.0.0.1", 2000);
			weg.getOutputStream().write("hal".getBytes());
			// Linger time 0 makes close reset the connection instead of ending it normally.
			weg.setSoLinger(true, 0);
			weg.close();
			// this one sends no name
			try (Socket stumm = new Socket("127.0.0.1", 2000)) {
				// The silent socket stays open while the real client connects, so the server must
				// accept the client without its name ever arriving.
				client.connectBut[0].doClick();
				Programm.warte(10000, () -> server.disconnectBut[0].isEnabled());
				client.connectBut[0].doClick();
				Programm.warte(3000, () -> !server.disconnectBut[0].isEnabled());
			}
		} finally {
			server.halt.doClick();
		}
	}

	@Test
	void aLostConnectionReleasesTheKeysOnChannel15AndTheNoteStillSounds() throws Exception {
		Programm.start();
		ExtendedPianoPanel piano = EvraRixPanel.extendedPianoPanel;
		Programm.Mitschnitt ausgang = Programm.mitschneiden();
		// Every write to this writer throws IOException, as a lost connection would.
		Writer verloren = new Writer() {
			public void write(char[] cbuf, int off, int len) throws IOException {
				throw new IOException("connection lost");
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// Two slots hold failing writers and are marked connected; the third is null and not
		// connected.
		piano.setWriter(new BufferedWriter[] { new BufferedWriter(verloren), new BufferedWriter(verloren), null });
		piano.setConnected(new boolean[] { true, true, false });
		try {
			piano.send(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), -1);
		} finally {
			// Restores the client's own writers and flags so later tests see the real connection
			// state.
			MidiClient client = tab(MidiClient.class);
			piano.setWriter(client.getWriter());
			piano.setConnected(client.getConnected());
		}
		assertTrue(ausgang.noten().contains("0:60"));
		// keys 1 to 127 are released for each of the two connections
		assertEquals(2 * 127, ausgang.nachrichten.stream()
				.filter(sm -> sm.getChannel() == 15 && sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0).count());
	}
}
