package evraRix.audioClasses;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import evraRix.EvraRixPanel;
import evraRix.helperClasses.TextFragment;

public class SequenceAnalyser extends EvraRixPanel
{

	private static final long serialVersionUID = 114L;

	/**
	 * Holds 99 for a track with no channel messages; otherwise it holds 9 if the track changed
	 * program on channel 9, or else one of the channels seen in the track.
	 */
	int[] channelusedinTrack;
	String[] nameofTrack;
	int[] shortmessagesinTrack;
	int[] textmessagesinTrack;
	int[] totalmessagesinTrack;
	String[] instrumentsusedinTrack;
	/**
	 * Filled from index 1, because segmentNummer is incremented before each use; index 0 stays
	 * null.
	 */
	public TextFragment[] tfa;
	/**
	 * Text lines indexed by zeilennummer; each fragment records which entry it belongs to.
	 */
	String[] zeilen = new String[300];
	int zeilennummer = 0;
	StringBuffer aktuelleZeile = new StringBuffer();

	/**
	 * Holds one 0xAF event per text fragment, scheduled two ticks before the text event.
	 * vecEventsPlusLookahead also holds the extra 0xAE events.
	 */
	Vector<MidiEvent> vecEvents = new Vector<MidiEvent>();
	Vector<MidiEvent> vecEventsPlusLookahead = new Vector<MidiEvent>();
	ShortMessage textTimingMessage = new ShortMessage();

	MidiEvent event;
	Sequence sequence;
	MidiMessage msg;
	MetaMessage meta;
	DecimalFormat df6 = new DecimalFormat("#000000");
	DecimalFormat df2 = new DecimalFormat("#00");
	StringBuffer instrumentsInfo;
	StringBuffer trackName;
	StringBuffer lyricsBuffer;
	StringBuffer trackTextBuffer;
	StringBuffer copyRightInfo;
	StringBuffer messages;

	boolean isChannel9 = false;
	boolean isKarFile;
	int segmentNummer = 0;
	long sequencelength;
	long totaltick;

	/**
	 * Size of tfa. Once segmentNummer reaches maxFragments - 1, later text is merged into that
	 * last fragment.
	 */
	int maxFragments = 2000;
	// right shift applied to the microsecond length of the sequence
	int divisor = 17;

	int offset = 0;
	long lasttickNo = 0;

	boolean addnewline = false;
	byte[] message;
	Vector<String> copyrightInfoVector = new Vector<String>();
	String s;
	JTextArea ta;
	JTextArea zaehlerTextAreaWest;
	
	public void analyzeSequence(Sequence sequence)
	{
		this.sequence = sequence;
		lyricsBuffer = new StringBuffer();
		trackTextBuffer = new StringBuffer();
		copyRightInfo = new StringBuffer();
		trackName = new StringBuffer();
		instrumentsInfo = new StringBuffer();
		zeilen = new String[300];
		zeilennummer = 2;
		lastLineWasEmpty = true;
		segmentNummer = 0;
		offset = 0;
		lasttickNo = 0;
		Track[] tracks = sequence.getTracks();
		vecEvents = new Vector<MidiEvent>();
		vecEventsPlusLookahead = new Vector<MidiEvent>();
		textTimingMessage = new ShortMessage();
		textmessagesinTrack = new int[tracks.length];
		channelusedinTrack = new int[tracks.length];
		nameofTrack = new String[tracks.length];
		shortmessagesinTrack = new int[tracks.length];
		totalmessagesinTrack = new int[tracks.length];
		instrumentsusedinTrack = new String[tracks.length];
		zeilen = new String[300];
		for (int i = 0; i < 300; i++)
		{
			zeilen[i] = "";
		}

		for (int i = 0; i < tracks.length; i++)
		{
			textmessagesinTrack[i] = 0;
			channelusedinTrack[i] = 99;
			nameofTrack[i] = "";
			shortmessagesinTrack[i] = 0;
			totalmessagesinTrack[i] = tracks[i].size();
			instrumentsusedinTrack[i] = "";
		}

		// Microseconds shifted right by 17, i.e. divided by 131072; a 3-minute song (180,000,000
		// µs) gives 1373.
		sequencelength = sequence.getMicrosecondLength() >> divisor;
		totaltick = sequence.getTickLength();
		tfa = new TextFragment[maxFragments];
		prtv("");
		prtv("Tick Length sequence: " + sequence.getTickLength());
		prtv("Division Type" + sequence.getDivisionType());
		prtv("Resolution ( Ticks ): " + sequence.getResolution());
		prtv("Tracks:" + sequence.getTracks().length);
		int meta1 = 0;
		int meta5 = 0;
		Set<Integer> instruments = new HashSet<Integer>();
		Set<Integer> channels = new HashSet<Integer>();

		copyrightInfoVector.clear();
		if (tracks != null)
		{
			boolean vecEventsIsFull = false;
			for (int i = 0; i < tracks.length; i++)
			{
				// Once 15 or more timing events have been collected, the text collection stops for
				// the later tracks (vecEventsIsFull), so lyrics found in a second track are not
				// added twice.
				if (vecEvents.size() < 15)
				{
					// Timing events from a track that produced fewer than 15 are discarded, but
					// the lines and fragments it wrote to zeilen and tfa remain.
					vecEvents.clear();
				}
				else
				{
					vecEventsIsFull = true;
				}
				segmentNummer = 0;
				offset = 0;
				addnewline = false;
				instrumentsInfo.delete(0, instrumentsInfo.length());
				trackName.delete(0, trackName.length());
				trackTextBuffer.delete(0, trackTextBuffer.length());
				copyRightInfo.delete(0, copyRightInfo.length());
				lyricsBuffer.delete(0, copyRightInfo.length());
				instruments.clear();
				channels.clear();
				isChannel9 = false;
				try
				{
					Track track = tracks[i];

					for (int j = 0; j < track.size(); j++)
					{
						event = track.get(j);
						msg = event.getMessage();
						if (msg instanceof ShortMessage)
						{
							ShortMessage shortm = (ShortMessage) event.getMessage();
							channels.add(shortm.getChannel());
							int cmd = shortm.getCommand();
							// 0xC0 - 0xCF ProgramChanges
							
							if (cmd >= ShortMessage.PROGRAM_CHANGE && cmd <= 0xCF 
									&& shortm.getData1() != 0x0B)
							{
								if (shortm.getChannel() != 9)
								{
									instruments.add(shortm.getData1());
								}
								else
								{
									isChannel9 = true;
								}
							}
							// getCommand masks off the channel bits, so this counts only note-on
							// commands (0x90).
							if (cmd > 0x8f && cmd < 0xa0) shortmessagesinTrack[i]++;
						}

						else if (msg instanceof MetaMessage)
						{

							meta = (MetaMessage) event.getMessage();
							int len = meta.getData().length;
							byte[] b = meta.getData();
							// The data bytes are copied from the raw message, where they are its
							// last len bytes, after the status, type and length bytes.
							System.arraycopy(meta.getMessage(), meta.getMessage().length - len, b, 0, len);
							// Meta events with no data bytes are ignored.
							if (len > 0)
							{
								s = new String(b);
								switch (meta.getType())
								{
								case 0x01:
									// Text events (type 0x01) are taken as lyrics only while at
									// most 15 lyric events (type 0x05) have been taken, and the
									// reverse holds in case 0x05. This way a file using mostly one
									// type does not mix in the other. Text at tick 0, or text not
									// taken, is printed without its "@" when it starts with one.
									if (meta5 <= 15 && event.getTick() != 0)
									{
										if (!vecEventsIsFull)
										{
											meta1++;
											addTextEventToTrackZero(s, event.getTick(), i);
										}
									}
									else
									{
										if (s.startsWith("@"))
										{
											prt(s.substring(1));
										}
									}
									break;
								case 0x02:
									copyRightInfo.append(s.trim());
									break;
								case 0x03:
									trackName.append(s.trim() + " ");
									break;
								case 0x04:
									instrumentsInfo.append(s.trim() + " ");
									break;

								case 0x05:
									if (meta1 <= 15 && event.getTick() != 0)
									{
										if (!vecEventsIsFull)
										{
											meta5++;
											addTextEventToTrackZero(s, event.getTick(), i);
										}
									}
									else
									{
										if (s.startsWith("@"))
										{
											prt(s.substring(1));
										}
									}
									break;
								}
							}
						}
					}
					nameofTrack[i] = trackName.toString();
					if (instruments.size() > 0)
					{
						for (Integer inst : instruments)
						{
							// Builds a comma-separated list with a trailing comma, such as
							// "0,24,"; the order follows HashSet iteration.
							instrumentsusedinTrack[i] = instrumentsusedinTrack[i] + inst + ",";
						}
					}

					// Channel 9 takes precedence; otherwise the value left is whichever channel
					// the HashSet iterates last.
					if (isChannel9) channelusedinTrack[i] = 9;
					if (!isChannel9)
					{
						for (int j : channels)
						{
							channelusedinTrack[i] = j;
						}
					}

					if (!copyRightInfo.toString().trim().equals(""))
						copyrightInfoVector.add(copyRightInfo.toString().trim());

					// A track with no note-on commands also contributes its trimmed name, even
					// when that name is empty.
					if (shortmessagesinTrack[i] == 0)
						copyrightInfoVector.add(trackName.toString().trim());

				}
				catch (Exception e)
				{
					prt(e);
				}
			}
		}

		for (String s : copyrightInfoVector)
		{
			prt(s);
		}

		// More than 20 timing events mark a karaoke file; hasLyrics demands more than 45.
		if (vecEvents.size() > 20)
			isKarFile = true;
		else
			isKarFile = false;
		String lasttext = null;
		int lasti = 0;
		
		if (isKarFile)
		{
			// Concatenates the text of every non-null fragment in index order to form the lyrics.
			for (int i = 0; i < tfa.length; i++)
			{
				if (tfa[i] != null)
				{
					lasti = i;
					lyricsBuffer.append(tfa[i].text);
				}
				else if (lasttext != null && tfa[i] != null)
				{
					tfa[i] = new TextFragment();
					tfa[i].endOffset = tfa[lasti].endOffset;
				}
			}
		}
	}

	private boolean twostep = false;
	private boolean lastLineWasEmpty = false;
	/**
	 * Reads the tick from the field event, not from its parameters. Trace: chunks "Hel", "lo",
	 * "/World" give zeilen[2]="Hello\n" and zeilen[3]="World". The fragments end at offsets 3, 5
	 * and 11, since the line break adds one to offset. So endOffset is a position in the lines
	 * joined with single newlines, or two for "\".
	 */
	private void addTextEventToTrackZero(String s, long l, int i)
	{

		if (event.getTick() > 0)
		{
			// some Karfiles add multiple line- and carriage-returns besides the / and \\
			// the following line handles only for single new line or carriage return,
			// as we have to remind the enumeration of the zeilennummer

			if (!lastLineWasEmpty)
			{
				// A "/" starts a new line and a "\" leaves one blank line, but only when the
				// previous chunk was not already a break.
				if (s.contains("/"))
				{
					zeilennummer++;
					lastLineWasEmpty = true;

				}
				else if (s.contains("\\"))
				{
					zeilennummer += 2;
					lastLineWasEmpty = true;
					twostep = true;
				}
			}

			// Unlike "/", a blank chunk advances the line even right after another break, so
			// consecutive blanks each add a line.
			if (s.trim().equals(""))
			{
				zeilennummer++;
				lastLineWasEmpty = true;
			}

			// Whitespace runs, including CR/LF, collapse to one space before the slashes are
			// stripped.
			s = s.replaceAll("[\\s]+", " ");
			s = s.replaceAll("[/\\\\]+", "");

			// A chunk reduced to nothing keeps any line advance but creates no fragment or timing
			// event.
			if (s.trim().equals("")) return;

			// The newline is appended to the previous line, and offset counts it, so fragment
			// offsets stay aligned with the joined text.
			if (lastLineWasEmpty && segmentNummer > 0)
			{
				if (zeilennummer > 0)
				{
					zeilen[zeilennummer - 1] = zeilen[zeilennummer - 1] + "\n";
					offset++;
					
					if (twostep)
					{
						zeilen[zeilennummer - 1] = zeilen[zeilennummer - 1] + "\n";
						offset++;
					}
				}
			}

			zeilen[zeilennummer] = zeilen[zeilennummer] + s;
			textmessagesinTrack[i]++;

			if (segmentNummer < maxFragments - 1)
			{
				segmentNummer++;
				tfa[segmentNummer] = new TextFragment();
				tfa[segmentNummer].zeile = zeilennummer;

			}

			// When the fragment cap is reached, these assignments overwrite the last fragment's
			// offsets instead of creating a new one.
			tfa[segmentNummer].substringLength = zeilen[zeilennummer].length();
			tfa[segmentNummer].startOffset = zeilen[zeilennummer].length() - s.length();
			tfa[segmentNummer].text = tfa[segmentNummer].text + s;
			offset += s.length();
			tfa[segmentNummer].endOffset = offset;
			lastLineWasEmpty = false;
			twostep = false;
			// Splits segmentNummer into two 7-bit data bytes, low part first. For example, 300
			// gives t1=44 and t2=2, and at most 16383 fits.
			int t1 = (segmentNummer & 0x007F);
			int t2 = ((segmentNummer >> 7) & 0x007F);
			try
			{
				textTimingMessage.setMessage(0xAF, t1, t2);

				// Each event gets a clone because setMessage reuses textTimingMessage; without the
				// clone, every queued event would share the last values.
				vecEvents.add(new MidiEvent((ShortMessage) textTimingMessage.clone(), event.getTick() - 2));
				vecEventsPlusLookahead.add(new MidiEvent((ShortMessage) textTimingMessage.clone(),
						event.getTick() - 2));

				// If more than 4 × resolution ticks have passed since the previous text, an 0xAE
				// event is placed 2 × resolution ticks earlier. With resolution 480, that means a
				// gap over 1920 ticks and an event at tick - 960.
				if (event.getTick() - lasttickNo > (sequence.getResolution() << 2))
				{
					textTimingMessage.setMessage(0xAE, t1, t2);

					vecEventsPlusLookahead.add(new MidiEvent((ShortMessage) textTimingMessage.clone(), event.getTick()
							- (sequence.getResolution() << 1)));
				}

				// lasttickNo is reset per analysis but not per track, so the gap is measured
				// across track boundaries.
				lasttickNo = event.getTick();
			}

			catch (InvalidMidiDataException e)
			{
			}
		}
	}

	public int[] getchannelusedinTrack()
	{
		return channelusedinTrack;
	}

	public int[] getshortmessagesinTrack()
	{
		return shortmessagesinTrack;
	}

	public int[] gettotalmessagesinTrack()
	{
		return totalmessagesinTrack;
	}

	public String[] getnameofTrack()
	{
		return nameofTrack;
	}

	public String[] getinstrumentsusedinTrack()
	{
		return instrumentsusedinTrack;
	}

	public Vector<String> getCopyRightInfo()
	{
		return this.copyrightInfoVector;
	}

	public String getLyrics()
	{
		return lyricsBuffer.toString();
	}

	public String[] getZeilen()
	{
		return zeilen;
	}

	public TextFragment[] getTfa()
	{
		return tfa;
	}

	public boolean hasLyrics()
	{

		if (vecEvents.size() > 45)
			return true;
		else
			return false;
	}

	public boolean isKarFile()
	{
		return isKarFile;
	}

	/**
	 * Adds the events directly to track 0 of the analysed sequence, so each call adds them again.
	 */
	public Sequence getSequence(boolean lookahead)
	{

		Track[] tracks = this.sequence.getTracks();
		if (hasLyrics())
		{
			if (lookahead)
			{
				for (MidiEvent sm : vecEventsPlusLookahead)
				{
					tracks[0].add(sm);
				}
			}
			else
			{
				for (MidiEvent sm : vecEvents)
				{
					tracks[0].add(sm);
				}
			}
		}
		return this.sequence;
	}

	public JPanel getPanel()
	{
		// A 2-pixel margin surrounds one filling cell that holds the scroll pane.
		double[][] d = { { 2, -1, 2 }, { 2, -1, 2 } };

		this.setLayout(new TableLayout(d));
		this.ta = new JTextArea();
		this.ta.setBackground(bgcol);
		ta.setBorder(this.greyborder2);
		ta.setFont(getFont("Courier new", 12));
		ta.setEditable(true);

		zaehlerTextAreaWest = new JTextArea("00001 ");

		zaehlerTextAreaWest.setBackground(Color.WHITE);
		zaehlerTextAreaWest.setForeground(Color.lightGray);
		zaehlerTextAreaWest.setBorder(BorderFactory.createEtchedBorder());
		zaehlerTextAreaWest.setEditable(false);
		zaehlerTextAreaWest.setFont(getFont("Courier new", 12));
		// A 45-pixel gutter and a 1-pixel gap sit left of the editable text area, both in the same
		// 12-point font so the numbers line up with the text rows.
		JPanel numberedTa = new JPanel(new TableLayout(new double[][] { { 45, 1, -1 }, { 1, -1, 1 } }));
		numberedTa.add(zaehlerTextAreaWest, "0,1,0,1");
		numberedTa.add(ta, "2,1,2,1");
		JScrollPane sp = new JScrollPane(numberedTa);

		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		sp.getVerticalScrollBar().setUnitIncrement(24);
		this.add(sp, "1,1,1,1");
		return this;
	}


	/**
	 * Requires getPanel to have created ta and zaehlerTextAreaWest. Numbers are zero-padded to
	 * five digits, one per row, matched to ta's line count after the text is set.
	 */
	public void updateSequencePanel(final StringBuffer s)
	{		
			ta.setText(s.toString());
			StringBuffer lineNumbers = new StringBuffer("00001 \n");
			NumberFormat formatter = new DecimalFormat("00000");
			for (int i = 2; i < ta.getLineCount(); i++)
			{

				lineNumbers.append(formatter.format(i) + " \n");
			}
			zaehlerTextAreaWest.setText(lineNumbers.toString());	
	}
}
