/*
 * Reads a Standard MIDI File from a byte array loaded in one go, finds the MThd header by
 * searching, and builds a Sequence from its division field. It then walks the chunks and parses
 * each MTrk into a new track through readTrack. All the read helpers move the single pos cursor,
 * and getSequence resets pos and messages, so each call starts fresh. Irregularities go to prtv,
 * which reports them only when debug is set, and with displaySequence every event added is also
 * written as a hex line to messages.
 */
package evraRix.helperClasses;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Sequence;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Track;

import evraRix.EvraRixPanel;

/**
 * Standard MIDI file reader that also reads files the JDK refuses: a chunk length past the end of
 * the file, a missing End of Track, more or fewer tracks than the header says, unknown chunks and
 * stray data bytes. A RIFF (RMID) wrapper is looked through.
 */
public class SloppyMidiFileReader {

	private boolean debug = false;
	private boolean displaySequence = false;
	/**
	 * Replaced on every getSequence call; getMessages returns the buffer of the last file read.
	 */
	private StringBuffer messages = new StringBuffer();

	private byte[] data;
	private int pos;

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setDisplaySequence(boolean displaySequence) {
		this.displaySequence = displaySequence;
	}

	public StringBuffer getMessages() {
		return messages;
	}

	public Sequence getSequence(File file) throws InvalidMidiDataException, IOException {
		data = Files.readAllBytes(file.toPath());
		messages = new StringBuffer();
		// the header is searched for, so a RIFF wrapper or leading garbage is skipped
		pos = new String(data, "ISO-8859-1").indexOf("MThd");
		// The header needs 14 bytes: id, length, format, track count and division.
		if (pos < 0 || pos + 14 > data.length) {
			throw new InvalidMidiDataException("no MThd header in " + file.getName());
		}
		int headerLength = readInt(pos + 4);
		int tracks = readShort(pos + 10);
		int division = readShort(pos + 12);
		Sequence sequence;
		if ((division & 0x8000) != 0) {
			// SMPTE: high byte is minus the frames per second, low byte the ticks per frame
			int frames = -((byte) (division >> 8));
			float type = frames == 29 ? Sequence.SMPTE_30DROP : frames;
			sequence = new Sequence(type, division & 0xFF);
		} else {
			sequence = new Sequence(Sequence.PPQ, division);
		}
		// Skips by the stated header length rather than a fixed 6, so a longer header is passed
		// over.
		pos += 8 + headerLength;

		int trackNo = 0;
		while (pos + 8 <= data.length) {
			String id = new String(data, pos, 4, "ISO-8859-1");
			int length = readInt(pos + 4);
			int start = pos + 8;
			int end = start + length;
			// A length with its top bit set reads as negative and is clipped the same way.
			if (length < 0 || end > data.length) {
				prtv("chunk " + id + " runs past the end of the file, read to the end");
				end = data.length;
			}
			if (id.equals("MTrk")) {
				readTrack(sequence.createTrack(), trackNo++, start, end);
			} else {
				prtv("unknown chunk " + id + " skipped");
			}
			// The next chunk starts at the chunk's end, not where readTrack stopped, so bytes
			// after an early End of Track are skipped.
			pos = end;
		}
		if (trackNo != tracks) {
			prtv("header says " + tracks + " tracks, found " + trackNo);
		}
		return sequence;
	}

	private void readTrack(Track track, int trackNo, int start, int end) throws InvalidMidiDataException {
		pos = start;
		long tick = 0;
		int runningStatus = 0;
		while (pos < end) {
			tick += readVarLength(end);
			// The track ended in the middle of a delta time.
			if (pos >= end) {
				break;
			}
			int status = data[pos] & 0xFF;
			// Running status: a data byte in place of a status repeats the last channel status, so
			// after 90 3C 40 the bytes 3E 40 are another note on. Before any status has been seen,
			// stray bytes are dropped one at a time.
			if (status < 0x80) {
				if (runningStatus == 0) {
					prtv("track " + trackNo + " tick " + tick + ": stray data byte " + status + " skipped");
					pos++;
					continue;
				}
				status = runningStatus;
			} else {
				pos++;
			}
			MidiMessage message;
			if (status == 0xFF) {
				// A meta event cut off before its type byte counts as End of Track.
				int type = pos < end ? data[pos++] & 0xFF : 0x2F;
				byte[] bytes = readBytes(readVarLength(end), end);
				message = new MetaMessage(type, bytes, bytes.length);
				add(track, trackNo, new MidiEvent(message, tick), "meta");
				if (type == 0x2F) {
					break;
				}
			} else if (status == 0xF0 || status == 0xF7) {
				byte[] bytes = readBytes(readVarLength(end), end);
				message = new SysexMessage(status, bytes, bytes.length);
				add(track, trackNo, new MidiEvent(message, tick), "sysex");
			} else if (status > 0xF0) {
				prtv("track " + trackNo + " tick " + tick + ": status " + status + " skipped");
			} else {
				runningStatus = status;
				int data1 = pos < end ? data[pos++] & 0xFF : 0;
				int data2 = 0;
				// program change and channel pressure carry one data byte, the others two
				if ((status & 0xE0) != 0xC0) {
					data2 = pos < end ? data[pos++] & 0xFF : 0;
				}
				// Status in the low byte, data1 in the next byte and data2 in the one above that.
				message = new FastShortMessage(status | (data1 << 8) | (data2 << 16));
				add(track, trackNo, new MidiEvent(message, tick), "short");
			}
		}
	}

	private void add(Track track, int trackNo, MidiEvent event, String kind) {
		track.add(event);
		if (displaySequence) {
			// One line per event, for example "01      480 short 90 3C 64".
			messages.append(String.format("%02d %8d %-5s", trackNo, event.getTick(), kind));
			for (byte b : event.getMessage().getMessage()) {
				messages.append(String.format(" %02X", b & 0xFF));
			}
			messages.append("\n");
		}
	}

	private int readVarLength(int end) {
		int value = 0;
		int b;
		do {
			if (pos >= end) {
				return value;
			}
			b = data[pos++] & 0xFF;
			// Seven bits per byte, with the high bit meaning more bytes follow: 81 00 gives 128. A
			// value cut off by the chunk end returns what was read so far.
			value = (value << 7) | (b & 0x7F);
		} while ((b & 0x80) != 0);
		return value;
	}

	private byte[] readBytes(int length, int end) {
		// Clipped to the bytes left in the chunk and never negative.
		int n = Math.max(0, Math.min(length, end - pos));
		byte[] bytes = new byte[n];
		System.arraycopy(data, pos, bytes, 0, n);
		pos += n;
		return bytes;
	}

	private int readInt(int at) {
		// Big-endian, as in the file format.
		return ((data[at] & 0xFF) << 24) | ((data[at + 1] & 0xFF) << 16) | ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
	}

	private int readShort(int at) {
		return ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
	}

	private void prtv(String s) {
		if (debug) {
			EvraRixPanel.prt(s);
		}
	}
}
