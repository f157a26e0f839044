/*
 * Builds MIDI files byte by byte and checks the lenient reader. A valid file must match, event for
 * event, what MidiSystem reads. Damaged chunks, unknown chunks, stray data bytes, a RIFF RMID
 * wrapper and SMPTE timing must still give usable sequences, and a file with no MThd header is
 * rejected.
 */
package evraRix.helperClasses;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;

import evraRix.Programm;

class SloppyMidiFileReaderTest {

	/** MThd with format 1, the given track count and PPQ 96 */
	static byte[] kopf(int spuren) {
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, (byte) spuren, 0, 96 };
	}

	/**
	 * Writes the chunk ID, then laenge as four big-endian bytes, then the data bytes;
	 * ByteArrayOutputStream.write keeps only the low 8 bits. For example, 1000 becomes 0, 0, 3,
	 * 0xE8. laenge need not match the data, which is how the tests build damaged chunks.
	 */
	static byte[] chunk(String id, int laenge, int... daten) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(id.getBytes());
		b.write(laenge >> 24);
		b.write(laenge >> 16);
		b.write(laenge >> 8);
		b.write(laenge);
		for (int d : daten)
			b.write(d);
		return b.toByteArray();
	}

	/**
	 * Builds a track chunk whose declared length equals its data length.
	 */
	static byte[] track(int... daten) {
		return chunk("MTrk", daten.length, daten);
	}

	/**
	 * Concatenates the parts into a new temporary .mid file.
	 */
	static File datei(byte[]... teile) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] t : teile)
			b.writeBytes(t);
		File f = File.createTempFile("sloppy", ".mid");
		Files.write(f.toPath(), b.toByteArray());
		return f;
	}

	/**
	 * Lists each short message as tick:data1, separated by spaces, for example "0:60 96:60" for
	 * SPUR; meta events are left out.
	 */
	static String noten(Track t) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < t.size(); i++)
			if (t.get(i).getMessage() instanceof ShortMessage)
				s.append(t.get(i).getTick()).append(":").append(((ShortMessage) t.get(i).getMessage()).getData1()).append(" ");
		return s.toString().trim();
	}

	/** note on 60, running status note on 60 velocity 0, end of track */
	static final int[] SPUR = { 0, 0x90, 60, 100, 96, 60, 0, 0, 0xFF, 0x2F, 0 };

	@Test
	void wellFormedFileGivesTheSameEventsAsTheJdk() throws Exception {
		Sequence s = Programm.lied(0, 60, 62, 64);
		// A lyric meta event (type 5) at tick 10 makes the comparison cover meta messages too.
		s.getTracks()[0].add(new javax.sound.midi.MidiEvent(new javax.sound.midi.MetaMessage(5, "la".getBytes(), 2), 10));
		File f = Programm.schreibe(s, "gut.mid");
		Sequence jdk = MidiSystem.getSequence(f);
		SloppyMidiFileReader reader = new SloppyMidiFileReader();
		// The listing read through getMessages below is turned on before reading.
		reader.setDisplaySequence(true);
		Sequence sloppy = reader.getSequence(f);
		assertEquals(jdk.getResolution(), sloppy.getResolution());
		assertEquals(jdk.getTracks().length, sloppy.getTracks().length);
		for (int t = 0; t < jdk.getTracks().length; t++) {
			assertEquals(jdk.getTracks()[t].size(), sloppy.getTracks()[t].size());
			for (int i = 0; i < jdk.getTracks()[t].size(); i++) {
				assertEquals(jdk.getTracks()[t].get(i).getTick(), sloppy.getTracks()[t].get(i).getTick());
				assertArrayEquals(jdk.getTracks()[t].get(i).getMessage().getMessage(), sloppy.getTracks()[t].get(i).getMessage().getMessage());
			}
		}
		// one line per event, new for each file
		assertEquals(sloppy.getTracks()[0].size(), reader.getMessages().toString().split("\n").length);
		// The first line shows track 00, tick 0, and note-on 3C (60) at velocity 5A (90).
		assertTrue(reader.getMessages().toString().startsWith("00        0 short 90 3C 5A"));
		reader.getSequence(datei(kopf(1), track(SPUR)));
		// SPUR has three events, so three lines show that the listing starts afresh for each file.
		assertEquals(3, reader.getMessages().toString().split("\n").length);
	}

	@Test
	void damagedChunksAreReadAsFarAsTheyGo() throws Exception {
		// the track length runs past the end of the file and there is no End of Track
		File kaputt = datei(kopf(1), chunk("MTrk", 1000, 0, 0x90, 60, 100, 96, 62, 100, 96, 0x80, 60, 0));
		Sequence s = new SloppyMidiFileReader().getSequence(kaputt);
		assertEquals("0:60 96:62 192:60", noten(s.getTracks()[0]));
		// With no End of Track the length is the last event's tick, 192.
		assertEquals(192, s.getTickLength());

		// an unknown chunk between the tracks is skipped, and more tracks than the header says are read
		s = new SloppyMidiFileReader().getSequence(datei(kopf(1), track(SPUR), chunk("XFIH", 3, 1, 2, 3), track(SPUR)));
		// Both SPUR tracks are read, although the header names one.
		assertEquals(2, s.getTracks().length);
		assertEquals("0:60 96:60", noten(s.getTracks()[1]));

		// fewer tracks than the header says
		assertEquals(1, new SloppyMidiFileReader().getSequence(datei(kopf(3), track(SPUR))).getTracks().length);
	}

	@Test
	void strayBytesWrappersAndMissingHeaders() throws Exception {
		// a data byte where a status byte is due, with no running status yet, is skipped
		Sequence s = new SloppyMidiFileReader().getSequence(datei(kopf(1), track(0, 0x33, 0, 0x90, 61, 100, 0, 0xC0, 5, 10, 0xE0, 0, 64)));
		assertEquals("0:61 0:5 10:0", noten(s.getTracks()[0]));

		// RIFF RMID wrapper
		byte[] smf = Files.readAllBytes(datei(kopf(1), track(SPUR)).toPath());
		// The file is RIFF, then RMID and data, then four length bytes and the SMF bytes, so the
		// reader has to find the MThd inside.
		s = new SloppyMidiFileReader().getSequence(datei(chunk("RIFF", smf.length + 12), "RMIDdata".getBytes(), new byte[] { 0, 0, 0, (byte) smf.length }, smf));
		assertEquals("0:60 96:60", noten(s.getTracks()[0]));

		// SMPTE division: 25 frames per second, 40 ticks per frame
		s = new SloppyMidiFileReader().getSequence(datei(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, (byte) 0xE7, 40 }, track(SPUR)));
		assertEquals(Sequence.SMPTE_25, s.getDivisionType());
		assertEquals(40, s.getResolution());

		// A file that begins with MTrk has no header, and reading it must throw
		// InvalidMidiDataException.
		assertThrows(InvalidMidiDataException.class, () -> new SloppyMidiFileReader().getSequence(datei(track(SPUR))));
	}
}
