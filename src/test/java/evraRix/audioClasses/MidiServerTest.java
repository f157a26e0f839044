package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import evraRix.EvraRixPanel;
import evraRix.Programm;

class MidiServerTest {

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
			Thread.sleep(500);
			Programm.Mitschnitt ausgang = Programm.mitschneiden();
			// the client connects to the address of its settings with the name of the first slot
			client.connectBut[0].doClick();
			assertTrue(client.getConnected()[0]);
			Programm.warte(3000, () -> server.disconnectBut[0].isEnabled());
			EvraRixPanel.extendedPianoPanel.spieleTon(64);
			Programm.warte(3000, () -> ausgang.noten().containsAll(List.of("0:64", "15:64")));
			Thread.sleep(500);
			assertEquals(1, Collections.frequency(ausgang.noten(), "15:64"));
			client.connectBut[0].doClick();
			Programm.warte(3000, () -> !server.disconnectBut[0].isEnabled());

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
}
