/*
 * A Swing panel that loads a MIDI or karaoke file and plays it. The file can come from the file
 * chooser, from the first MIDI entry of a zip archive, from a URL download, or from something
 * dropped on the text field. A loaded file is parsed by the lenient reader and handed to the
 * sequence analyser, which fills one mute checkbox per track. Play starts a SwingWorker that sends
 * the sequence to either the piano panel receiver or the direct receiver, polls position, tempo
 * and speed, and clears its state when the song ends. The volatile stop flag, speedNo and the
 * slider are shared between the event thread and that worker, and init() must run first because it
 * creates every control the other methods use.
 */
package evraRix.audioClasses;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import evraRix.EvraRixPanel;
import evraRix.helperClasses.SloppyMidiFileReader;
import evraRix.helperClasses.ZipUnpacker;

public class PlayerPanel extends EvraRixPanel 
                      implements ActionListener            ,
                                 MouseListener             ,
                                 ChangeListener            ,
                                 DropTargetListener         {

private static final long serialVersionUID = 114;

private Border greyline = BorderFactory.createLineBorder(Color.LIGHT_GRAY,1); 
/**
 * The most recent URL download thread; it starts as an unstarted placeholder so that stop() can
 * always interrupt it, even before any download.
 */
private Thread th = new Thread();

/**
 * breit and hoch are written only by setSize(int,int) and are not read anywhere in this class.
 */
int breit = 550;
int hoch = 180;


String sprache;
String url;
String s;
JLabel paneLabel;
JTextField jtf = new JTextField(50);
JLabel jtfLabel;
FileFilter filter;

JButton browseButton;
JButton playButton;
JButton stopButton;
JButton browseButton2;
JButton resetButton;
JButton switchPanelsButton;

JButton askFeeder;

JPanel trackCheckBoxes;
JCheckBox[] checkBox;

/**
 * Tempo factors chosen by clicking the speed label; speedNo indexes this table of 30 entries, and
 * index 11 is the normal speed 1.0.
 */
private static final double[] speeds = {0.1, 0.15, 0.2, 0.3, 0.4, 0.5, 0.6, 
                                        0.7, 0.8, 0.9, 0.95, 1.0, 1.05, 1.1, 
                                        1.2, 1.25, 1.3, 1.4, 1.5, 1.75, 2.0, 2.5, 3.0,
                                        4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0}; 
                                        /**
                                         * Volatile because mouse clicks change it on the event
                                         * thread while the play worker reads it on each poll to
                                         * adjust the tempo.
                                         */
                                        private volatile int speedNo = 11;
private JLabel speedL;
private JLabel speed;
private JLabel bpmL;
private JLabel bpm;
private JLabel posL;
private JLabel pos;
private JLabel totlenL;
private JLabel totlen;

DecimalFormat df7 = new DecimalFormat("0000000");
DecimalFormat df2 = new DecimalFormat("00");
/**
 * Shared stop flag: stop() and the pause command set it, and the play worker clears it on start
 * and leaves its poll loop when it is set.
 */
volatile boolean stop =false;

private JSlider slider;
/**
 * The sequence played next; play swaps in the analyser's version when a new file has been loaded.
 */
Sequence sequence;
Receiver[] rcvr;
String[] rcvrDescription;
/**
 * pianoPanelReceiver is the current route through the piano panel, the Backup holds the receiver
 * given to setPianoPanelReceiver, and targetReceiver is the one wired to the sequencer's
 * transmitter at each play.
 */
Receiver pianoPanelReceiver;
Receiver targetReceiver;
Receiver pianoPanelReceiverBackup;

JCheckBox bypassPianoPanelCB = new JCheckBox();

JButton saveButton;
/**
 * Path of the downloaded temporary MIDI file that the save command moves to the chosen name.
 */
String sourcefile;

protected ArrayList<String> trackChannelInstrumentAL = new ArrayList<String>(); // the instrument in each track

SloppyMidiFileReader ssmfr;

/**
 * Captures the last path segment ending in .kar or .mid, ignoring case; for example "a/b/Song.MID"
 * gives "Song.MID" in group 1.
 */
private Pattern midiPattern;
ZipUnpacker zu;
String defaultMidiFilenameFromZip;
String defaultMidiFilenameFromURL;
String currentFileName = "";
SwingWorker<Object,Integer> sequencePlayerWorker;

/**
 * When true, the next play fetches the sequence and lyric data from the analyser again instead of
 * replaying the one already held.
 */
boolean isNewFile = true;
boolean displaySequence;

String proposedFileName;
private Color bgcol;

public PlayerPanel() {
	midiPattern = Pattern.compile(".*?([^\\\\/]*\\.(kar|mid))",Pattern.CASE_INSENSITIVE)		;
	zu = new ZipUnpacker();
}



    @SuppressWarnings("serial")
	public void init() {
          try {
        	  // Throws if the property is missing; the catch below then ends the program.
        	  displaySequence = getProperty("GUI.SequencePanel").toUpperCase().equals("Y");
              // Both routes start at the inherited receiver until setPianoPanelReceiver supplies
              // the piano panel's receiver.
              pianoPanelReceiver = receiver;
        	  targetReceiver = receiver;
        	  sequencer = MidiSystem.getSequencer();
              
          } catch(Exception e) {
              prt(e);
              // Without a sequencer the panel cannot work, so any failure here ends the process.
              System.exit(0);
          }
          // TableLayout sizes, columns first and then rows; -1 is a fill column, and cells are
          // addressed below as "col1,row1,col2,row2".
          double d[][] = {
                          {10,100,40,40,-1,-1,-1,-1,-1,-1,5},
                          {15,25,2,25,2,22,15,22,22,22,22,22,22}
                         };  
          setLayout(new TableLayout(d));
          jtfLabel = new JLabel(get("pp11"));
          add(jtfLabel,"1,3,1,3");
          // Registers this panel as the drop listener for the read-only text field, so drop()
          // handles files and URLs dragged onto it.
          new DropTarget(jtf,this);
          jtf.setEditable(false);
          add(jtf,"2,3,9,3");
          bypassPianoPanelCB = new JCheckBox(get("pp01")); 
          bypassPianoPanelCB.addActionListener(this);
          bypassPianoPanelCB.setActionCommand("direct");
          bypassPianoPanelCB.setBackground(bgcol);
          add(bypassPianoPanelCB,"1,1,1,1");

          resetButton = new JButton(get("pp03"));
          saveButton = new JButton(get("pp05"));
          browseButton = new JButton(get("pp07"));
          browseButton2 = new JButton(get("pp09"));
          playButton = new JButton(get("pp15"));
          stopButton = new JButton(get("pp17"));
          speedL = new JLabel(get("pp13"));
          add(speedL,"1,7,1,7");
          // The label shows the current factor from speeds; mouseClicked steps through the table
          // when it is clicked.
          speed = new JLabel(String.valueOf(speeds[speedNo]),SwingConstants.TRAILING); 
          speed.addMouseListener(this);
          speed.setBorder(greyline);
          add(speed,"2,7,2,7");

          // setTTT and setContext are flags inherited from the base panel that switch on tooltips
          // and accessibility names.
          if (setTTT) {
              bypassPianoPanelCB.setToolTipText(get("pp02"));			
              resetButton.setToolTipText(get("pp04"));	
              saveButton.setToolTipText(get("pp06"));	
              browseButton.setToolTipText(get("pp08"));	
              browseButton2.setToolTipText(get("pp10"));	
              jtf.setToolTipText(get("pp12"));	
              speed.setToolTipText(get("pp14"));	
              playButton.setToolTipText(get("pp16"));
          }	    
          if (setContext) {
              bypassPianoPanelCB.getAccessibleContext().setAccessibleName(get("pp02"));
              resetButton.getAccessibleContext().setAccessibleName(get("pp04"));
              saveButton.getAccessibleContext().setAccessibleName(get("pp06"));
              browseButton.getAccessibleContext().setAccessibleName(get("pp08"));
              browseButton2.getAccessibleContext().setAccessibleName(get("pp10"));
              jtf.getAccessibleContext().setAccessibleName(get("pp12"));
              speed.getAccessibleContext().setAccessibleName(get("pp14"));
              playButton.getAccessibleContext().setAccessibleName(get("pp16"));

              bypassPianoPanelCB.getAccessibleContext().setAccessibleDescription(get("pp01"));
              resetButton.getAccessibleContext().setAccessibleDescription(get("pp03"));
              saveButton.getAccessibleContext().setAccessibleDescription(get("pp05"));
              browseButton.getAccessibleContext().setAccessibleDescription(get("pp07"));
              browseButton2.getAccessibleContext().setAccessibleDescription(get("pp09"));
              jtf.getAccessibleContext().setAccessibleDescription(get("pp11"));
              speed.getAccessibleContext().setAccessibleDescription(get("pp13"));
              playButton.getAccessibleContext().setAccessibleDescription(get("pp15"));
          }

          saveButton.addActionListener(this);
          playButton.addActionListener(this);
          stopButton.addActionListener(this);
          browseButton.addActionListener(this);
          browseButton2.addActionListener(this);
          resetButton.addActionListener(this);

          saveButton.setActionCommand("save");
          playButton.setActionCommand("play");
          stopButton.setActionCommand("stop");
          browseButton.setActionCommand("browse");
          browseButton2.setActionCommand("browse2");
          resetButton.setActionCommand("reset");

          stopButton.setEnabled(false);
          saveButton.setEnabled(false);
          playButton.setEnabled(false);
          resetButton.setEnabled(true);

          add(resetButton,"4,1,4,1"); 
          add(saveButton,"5,1,5,1"); 
          add(browseButton,"6,1,6,1"); 
          add(browseButton2,"7,1,7,1"); 
          add(playButton,"8,1,8,1"); 
          add(stopButton,"9,1,9,1"); 
          bpmL = new JLabel(get("pp19"));
          add(bpmL,"1,8,1,8");
          bpm = new JLabel("0",SwingConstants.TRAILING); 
          bpm.addMouseListener(this);
          add(bpm,"2,8,2,8");
          posL= new JLabel(get("pp21"));
          add(posL,"1,9,1,9");
          pos = new JLabel("0",SwingConstants.TRAILING);
          pos.addMouseListener(this);
          add(pos,"2,9,2,9");
          totlenL = new JLabel(get("pp23"));
          add(totlenL,"1,10,1,10");
          totlen = new JLabel("0",SwingConstants.TRAILING);
          totlen.addMouseListener(this);
          add(totlen,"2,10,2,10");

          // Playback position in percent, 0 to 100, snapping to whole steps; play seeks to this
          // percentage, which also lets a pause resume near the same place.
          slider = new JSlider(JSlider.HORIZONTAL, 0,100, 0); 
          slider.getLabelTable();
          slider.setPaintLabels(false);
          slider.setMinorTickSpacing(1);
          slider.setSnapToTicks(true);
          slider.setMajorTickSpacing(10);
          slider.addChangeListener(this);
          slider.setBorder(greyline);
          add(slider,"2,5,9,5");
          
          // Never added to the layout; other code calls doClick on it to send "askfeeder" through
          // actionPerformed and so to nextSong("").
          askFeeder = new JButton();
          askFeeder.setActionCommand("askfeeder");
          askFeeder.addActionListener(this);
          
          makeTrackCheckBoxes();
          // Fixed temporary names in the downloads directory, so each new zip or URL load
          // overwrites the previous one.
          defaultMidiFilenameFromZip = getPath("directories.downloads") + "lastzip.mid" ;
          defaultMidiFilenameFromURL = getPath("directories.downloads") + "lasturl.mid" ;
    }
    
    
    /**
     * Points the unpacker at the downloads directory and the fixed output name, then returns
     * whether a MIDI entry was unpacked from the archive.
     */
    private boolean unpackFirstZIP(String from) {
    	System.out.println("from: " + from);
		zu.setdefaultMidiFilename(defaultMidiFilenameFromZip);
		zu.setPath(getPath("directories.downloads"));
		zu.setZipFileName(from);
		return zu.unpackFirstMidiFile();
    }
    
    /**
     * Chooses the temporary target by extension. A zip URL is saved as lasturl.zip and its name is
     * taken later from the zip entry, while any other URL is saved as lasturl.mid and its file
     * name is proposed for saving now.
     */
    private void prepareFileFromURL(String urlname) {
        String outFile;
        if (urlname.toLowerCase().endsWith(".zip")) {
            outFile = getPath("directories.downloads") + "lasturl.zip";
 
        } else {
        	outFile = getPath("directories.downloads") + "lasturl.mid";
        	Matcher matcher = midiPattern.matcher(urlname);
        	if (matcher.find()) {
        		proposedFileName = matcher.group(1);
        		prtv("File name " + proposedFileName);
        		matcher.reset();
        	}
        }
        prtS("loading...");
    	loadFileFromURL(urlname, outFile);

    }
    /**
     * The download, unpacking and sequence start all run on a new thread stored in th, so the
     * event thread does not block and stop() can interrupt it.
     */
    private void loadFileFromURL(final String urlname,final String outFileName) {
    	 
         Runnable run = new Runnable() {
             public void run() {
            	 try {
            		    prtHeader(urlname);
            		    // A download that ends early returns false; the text field and save button
            		    // then stay unchanged and no next song is requested.
            		    boolean ok = downloadFileToFileSystem(urlname,outFileName); 
            		    if (ok) {
            		    	 if (urlname.toLowerCase().endsWith(".zip")) {
            		    		 // For a zip URL the sequence comes from the fixed unpack name and
            		    		 // the save name from the zip entry, not from the URL.
            		    		 ok = unpackFirstZIP(outFileName);
            		    		 if (ok) {
            		    			 proposedFileName = zu.getEntryName();
            		    			 sourcefile = defaultMidiFilenameFromZip;
            		    			 startNewSequence(new File(defaultMidiFilenameFromZip));
            		    		 }
            		    	 } else {
            		    		 sourcefile = defaultMidiFilenameFromURL;
            		    		 startNewSequence(new File(outFileName));
            		    	 }
            		    }
            		    // The save button is enabled only here, so only downloaded files can be
            		    // saved.
            		    if (ok) {
            		        jtf.setText(urlname);
            		        jtf.setToolTipText(urlname);
            		    	saveButton.setEnabled(true);
            		    }

            	 }
            	 catch (Exception e){
         	    	prt(e);
        	    	 // On any exception it waits briefly, shows the failure in the field and moves
        	    	 // on to the next playlist entry.
        	    	 try {
        	    		 Thread.sleep(1200);
        	    	 } catch (InterruptedException ex) {}
         			saveButton.setEnabled(false);
         			jtf.setText("URL not working");
         			askFeeder.doClick();
         	    }         	            	  
             }
             private boolean downloadFileToFileSystem(String urlname,String outFileName) throws Exception  {
            	 boolean ok = true;

     		URL url=new URL(urlname) ;
     		// This is a system-wide property, so the limit of 3 redirects affects every HTTP
     		// connection in the program.
     		System.setProperty("http.maxRedirects", "3");
            // The output file is created before the connection opens, so a failed download can
            // leave an empty or partial temporary file behind.
            BufferedOutputStream bufout= new BufferedOutputStream(new FileOutputStream(outFileName));
            HttpURLConnection urlcon = (HttpURLConnection)url.openConnection();
                        
            // Connect and read timeouts are 4000 ms each; a stalled server makes the read throw,
            // which reaches the catch in run().
            urlcon.setConnectTimeout(4000);		// 4 seconds
            urlcon.setReadTimeout(4000);

            // Sends a fixed browser-style User-agent header instead of the Java default.
            urlcon.setRequestProperty("User-agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; de; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10");

            InputStream is = urlcon.getInputStream();
            byte[] buf = new byte[ 1024];
            int ByteWritten = 0;
            int loop = 0;
            int ByteRead;
            // Counts reads of up to 1024 bytes each. After more than 800 reads the download is
            // marked failed and stopped, so the limit is in reads rather than bytes, about 800 KB
            // when every read fills the buffer.
            while ((ByteRead = is.read(buf)) != -1) {
           	 bufout.write(buf, 0, ByteRead);
                ByteWritten += ByteRead;
                loop += 1;
                if (loop > 800){
               	 prtS("url loader: stopped at 800kB");
               	 ok = false;
                    break;
                }
            }
            
            if (is != null) {
           	 is.close();
           }
              
            if (bufout != null) {
           	 bufout.close();
              }
               return ok;
          } 
         };  
         // Replaces th so that a later stop() interrupts this download.
         th = new Thread(run);
         th.start();
    }
    
    /**
     * Loads a local file or the first MIDI entry of a local zip. It returns true once the sequence
     * has started, and on any failure it asks the playlist for the next song and returns false.
     */
    private boolean prepareFile(String filename) {
   	 File file = null;
      prtv("Filename: " + filename);
  	  saveButton.setEnabled(false);
 	  prtHeader(filename);
   	 // A zip is unpacked to the fixed default name; if unpacking fails, file stays null and the
   	 // else branch below requests the next song.
   	 if (filename.toLowerCase().endsWith(".zip")) {
   		 boolean ok = unpackFirstZIP(filename);
   		 if (ok) {
   			 file = new File(defaultMidiFilenameFromZip);
   		 }
   	 } else {
   		 file = new File(filename);
   	 }
   	 // A missing file is reported here and then handled by the else branch below.
   	 if ((file != null) && !file.exists()) {prtS("file not found: " + filename);}
      if ((file != null) && file.exists()) {
     	 try {
     		 startNewSequence(file);
              jtf.setText(filename);
              jtf.setToolTipText(filename);
              return true;
          } catch (Exception ee) {  
        		prt( ee);
        		askFeeder.doClick();
        		return false;
          }
      } else {
    	  askFeeder.doClick();
    	  return false;
     }
    }
    
    /**
     * Prints the text framed in a box; new String(new char[n]) gives n NUL characters that replace
     * turns into dashes, so "abc" prints "+---+", "|abc|", "+---+".
     */
    private void prtHeader(String s) {
    	prt(" ");
        prt("+" + new String(new char[s.length()]).replace('\0', '-') +"+");
        prt("|" + s +"|");
        prt("+" + new String(new char[s.length()]).replace('\0', '-') +"+");
    }
    
    /**
     * Parses with the lenient reader, resets tempo, slider and mutes, installs the sequence and
     * optionally autostarts; errors go to the caller, which asks the playlist for the next song.
     */
    private void startNewSequence(File file) throws Exception {
    	  // Playback stops first; parsing follows, so a file that fails to parse throws before the
    	  // held sequence, slider or speed are touched.
    	  try {
    		  stop();
    		  
    		  Sequence seq = null;
    		  if (ssmfr == null) {
    			  ssmfr = new SloppyMidiFileReader();
    		  }
    		  ssmfr.setDebug(debug);
    		  ssmfr.setDisplaySequence(displaySequence);
    		  seq = ssmfr.getSequence(file);
    		  if (displaySequence) {
    			  sequenceAnalyser.updateSequencePanel(ssmfr.getMessages());
    		  }
    		  // This query uses the standard MIDI file parser; if it throws, the exception also
    		  // propagates before any player state is reset.
    		  prtv("MidiFileFormat : " + MidiSystem.getMidiFileFormat(file).getType());
    		  // The old sequence is cleared and the sequencer closed before reset(), so reset()
    		  // skips the sequencer unmute loop and only resets the checkboxes and controllers.
    		  sequence = null;
    		  stop();
    		  sequencer.close();
    		  slider.setValue(0);
    		  reset();
   			  // Every new file starts at index 11, which is factor 1.0.
   			  speedNo = 11;
   			  speed.setText(String.valueOf(speeds[speedNo]));
   			  sequencer.setTempoFactor((float) speeds[speedNo]);
    		  
    		  currentFileName = file.getName();
    		  sequence = seq;
    		  // Length shown in whole seconds: integer microseconds divided by 1,000,000, so
    		  // 185,400,000 µs shows 185.
    		  totlen.setText(String.valueOf(Math.round(sequence.getMicrosecondLength()/1000000)));
    		  bpm.setText(String.valueOf(Math.round(sequencer.getTempoInBPM())));
    		  sequencer.setSequence(sequence);
    		  // Fills and colours the track checkboxes from the analyser's view of this sequence.
    		  prepareSequence(sequence);
    		  // Autostart runs on its own thread so that this method returns first. That thread
    		  // clicks stop if something is still playing, waits 500 ms, marks the file as new so
    		  // play picks up the analyser's data, and then clicks play.
    		  if (getProperty("player.autostart").toUpperCase().equals("Y")) {
    			  Runnable run = new Runnable() {
    				  public void run() {
    					  try {
    						  if (stopButton.isEnabled()) {
    							  stopButton.doClick();
    						  }
    						  Thread.sleep(500);
    						  isNewFile = true;
    						  playButton.doClick();
    					  } catch (InterruptedException ex) {}
    				  }
    			  };
    			  new Thread(run).start();
    		  } 
    	  }
    	  catch (Exception e){
    		  throw e;
    	  }	    
    }
    
    /**
     * Dispatches on the action command; every branch ends by handing focus back to the keyboard.
     */
    public void actionPerformed(ActionEvent e) {

        if (e.getActionCommand().equals("reset")) {
            reset();
            resetButton.setEnabled(true);
            prtS("All controller settings have been reset to default");
            prt("(modulation, pan, instrument, tremolo... on all channels)");
            
        } else if (e.getActionCommand().equals("direct")) {
        	// Stopping first means the new route is wired to the transmitter when play next opens
        	// the sequencer; when unchecked the piano panel receiver is used, when checked the
        	// direct receiver.
        	stop();
            if (!bypassPianoPanelCB.isSelected()  ) {
         	         targetReceiver = pianoPanelReceiver;
                

            } else {
            	targetReceiver = receiver;

            }
        } else if (e.getActionCommand().equals("save")) {
     	   // Save moves the downloaded temporary file to the chosen name rather than copying it; a
     	   // second save therefore has no source file and leaves the chosen file as it is.
     	   String approvedFile = save("directories.downloads", ".mid", "MIDI Files", proposedFileName);
            // Without an approved name or an existing temporary file nothing happens; any file
            // already at the target is deleted so the rename can take its place.
            if (approvedFile != null && new File(sourcefile).exists()) {
            	File f1 = new File(sourcefile);
            	File f2 = new File(approvedFile);
            	if (f2.exists()) {f2.delete();}
            	f1.renameTo(f2);          

            }
        } else if (e.getActionCommand().equals("browse")
                || e.getActionCommand().equals("browse2")) {
            String approvedFile = "";
            if ((e.getActionCommand()).equals("browse")) {
                  approvedFile = browse("directories.load1", ".mid", ".kar", "MIDI Files");
            }
            if ((e.getActionCommand()).equals("browse2")) {
                 approvedFile = browse("directories.load2", ".mid", ".kar", "MIDI Files");
            }
            if (approvedFile != null ) {
                prt("");
                approvedFile.trim();
                // Only stops when something may be playing, which avoids the 400 ms wait in stop()
                // when already stopped.
                if (!stop) {stop();}
				prepareFile(approvedFile);
				isNewFile = true;
            }
        } else if (e.getActionCommand().equals("play")) {
            // Cleared here and set to true again by the worker only when the song runs to its end.
            playlist.delay(false);
        	if (isNewFile) {
        		// The analyser's sequence replaces the held one, using the lookahead setting from
        		// the lyrics panel; the lyric fragments and lines are handed over only if lyrics
        		// are active.
        		sequence = sequenceAnalyser.getSequence(lyricsControlPanel.lookaheadIsSelected());
        		if (!lyricsIsActive && sequenceAnalyser.isKarFile()) {
        			lyricsControlPanel.setIsKarFile(true);
        			try {Thread.sleep(500);} catch (InterruptedException ex) {}
        		} else {
        			lyricsControlPanel.setIsKarFile(sequenceAnalyser.isKarFile());
        		}
        		if (lyricsIsActive) {
        			lyricsControlPanel.setTextFragments(sequenceAnalyser.getTfa());
        			lyricsControlPanel.setLines(sequenceAnalyser.getZeilen());
        		}
        		// Later plays of the same file, such as after pause, reuse this sequence without
        		// asking the analyser again.
        		isNewFile = false;
        	}
         	if (sequence != null) {
         	    sequencePlayerWorker = new SwingWorker<Object,Integer>() {

					@Override
					public Object doInBackground() {
						
						 // These button changes run on the worker thread, not the event thread.
						 playButton.setEnabled(false);
						 resetButton.setEnabled(false);
						 stopButton.setEnabled(true);
						 browseButton2.setEnabled(true);
						 stop = false;
						 lyricsControlPanel.startUpdating();
						 boolean sequencerEnded = false;
						 try {
							 // The sequencer is opened and wired anew on every play because the
							 // end of this worker closes it; tempo, receiver and sequence must
							 // therefore be set again each time.
							 sequencer.open();
						     sequencer.setTempoFactor((float) speeds[speedNo]);
							 sequencer.getTransmitter().setReceiver(targetReceiver);
						     sequencer.setSequence(sequence);
						     totlen.setText(String.valueOf(Math.round(sequence.getMicrosecondLength()/1000000)));
						     // Seeks to the slider percentage: slider 25 with a length of
						     // 200,000,000 µs starts at 50,000,000 µs.
						     sequencer.setMicrosecondPosition(slider.getValue() * sequence.getMicrosecondLength()/100);
							  
							  // Only tracks the analyser enabled are muted when unchecked;
							  // disabled boxes are skipped.
							  for (int i=0;i< checkBox.length;i++){
								  if (checkBox[i].isEnabled()) {
									  if (!checkBox[i].isSelected()) {
										  sequencer.setTrackMute (i, true);
									  }								 	
								  }
							  }

							  sequencer.start();
							  double oldSpeed = 1.0;
							  // The short wait lets the sequencer report running before the first
							  // isRunning check.
							  try {Thread.sleep(300);} catch (InterruptedException ex) { }
							  // Polls about every 400 ms until stop is set; each pass publishes a
							  // tick for process(), detects the end of the song and applies any
							  // speed change clicked since the last pass.
							  for (int i = 0;   !stop; i++) {	
								  publish(i);
								  // A sequencer that is no longer running means the song finished.
								  // The worker clicks stop, rewinds the slider and records the end
								  // so that the cleanup below resets the mutes and signals the
								  // playlist.
								  if (!sequencer.isRunning()) {
									  sequencerEnded = true;
									  try {Thread.sleep(300);} catch (InterruptedException ex) { break;}
									  stopButton.doClick();
									  try {Thread.sleep(300);} catch (InterruptedException ex) { break;}
									  slider.setValue(0);
									  break;
								  }
								  // Compares the factor rather than the index, so a click that is
								  // clamped at either end of the table causes no tempo call.
								  if (oldSpeed != speeds[speedNo] ) {
									  sequencer.setTempoFactor((float) speeds[speedNo]);
									  oldSpeed = speeds[speedNo];
								  }
								  try {Thread.sleep(400);} catch (InterruptedException ex) { break;}
							  }   
							  // Reached after an end, a stop or a pause; the sequencer is stopped
							  // and closed either way, and errors while closing are ignored.
							  lyricsControlPanel.stopUpdating();
							  try {
								  sequencer.stop();
								  sequencer.close();
							  }
							  catch (Exception ee) { }
						 } 
						 catch (Exception ex1) {
							 prt(ex1);				
						 }
						 // Only a natural end resets mutes and calls playlist.delay(true); a stop
						 // or pause just enables reset again.
						 if (sequencerEnded) {
							 reset();
							 playlist.delay(true);
						 } else {
							 resetButton.setEnabled(true);
						 }
						return "done";
					}
    		    	
					@Override
					protected void process(List<Integer> chunks) {
			   	        // Runs on the event thread. The position in percent uses long arithmetic,
			   	        // so 30,000,000 µs of 120,000,000 gives 25.
			   	        bpm.setText(String.valueOf(Math.round(sequencer.getTempoInBPM())));
						int hPosition=Math.round(100L 
								* sequencer.getMicrosecondPosition() 
								/ sequence.getMicrosecondLength());
						// Slider and position label move only while playing; when stopped,
						// stateChanged writes the label instead, so the two never both update it.
						if (!stop) {
							slider.setValue(hPosition);
							pos.setText(Integer.toString(hPosition));
						}

 					}
         	    };
         	   sequencePlayerWorker.execute();
        	} else {
        		// With no sequence to play, the panel asks the playlist for the next song instead.
        		nextSong("");
        	}            
        } else if (e.getActionCommand().equals("stop")) {
               stop();
 	    } else if (e.getActionCommand().toLowerCase().equals("askfeeder")) {
     	   nextSong("");
        } else if (e.getActionCommand().equals("pause")) {
            // Pause only sets the flag and leaves the slider where it is, so the next play seeks
            // back to that percentage to the nearest whole percent.
            stop = true;
            browseButton2.setEnabled(false);
            playButton.setEnabled(true);
            stopButton.setEnabled(true);
        } else {
           // any other command is the track number of a track check box
           int trackno = 0;
           try {
               trackno = Integer.parseInt(e.getActionCommand());
               sequencer.setTrackMute(trackno, !checkBox[trackno].isSelected());
           } catch (Exception ee) {
               prt(ee);
           }
        }
        EvraRixPanel.returnFocusToKeyboard();
    }
  
    /**
     * An empty name takes the next entry from the playlist, if there is one. A name that
     * validateURL turns into a URL is downloaded, a name that validateFile accepts is loaded from
     * disk, and anything else is ignored.
     */
    public void nextSong(String filename) {
 	   if ( filename.equals("") && playlist != null) {filename = playlist.getNextFileName();}
 	   
 	   if (filename != null && !filename.equals("")) {
        	url = validateURL(filename );
  		    if (url  != null) {
  		    	prepareFileFromURL(url );
  		    } else {
  		    	if (validateFile(filename)) {
  		    		prepareFile(filename);
  		    	} 
  		    }  
    	} 
    }
    
    public void mouseClicked(MouseEvent me) {
     	// For example, right-clicking at index 11 (1.0) moves to 12 (1.05); the worker applies the
     	// new factor on its next poll.
     	if (me.getComponent() == speed) {
            if (SwingUtilities.isRightMouseButton(me)) {
                // Right click speeds up, any other click slows down.
                speedNo++;
            } else {
                speedNo--;
            }
            // Clamps to 0..29 so that repeated clicks stay inside the speeds table.
            if (speedNo < 0) {speedNo = 0;}
            if (speedNo > (speeds.length-1)) {speedNo = speeds.length-1;}
            speed.setText(String.valueOf(speeds[speedNo]));
     	}
        EvraRixPanel.returnFocusToKeyboard();
    }
    
    public void mouseEntered(MouseEvent event) {
    }
    
    /**
     * Each mouse exit, like each click, hands focus back to the keyboard.
     */
    public void mouseExited(MouseEvent event) {
        EvraRixPanel.returnFocusToKeyboard();
    }
    
    public void mousePressed(MouseEvent event) {
    }
    
    public void mouseReleased(MouseEvent event) {
    }
  
    /**
     * Swaps the piano panel route while remembering whether playback was running, which is judged
     * by the stop button being enabled.
     */
    public Receiver switchDirectReceiver(Receiver tmpReceiver) {
    	boolean running = stopButton.isEnabled();
    	stop();
    	// Null restores the receiver last given to setPianoPanelReceiver.
    	if (tmpReceiver == null) {
    		pianoPanelReceiver = pianoPanelReceiverBackup;
    	} else {
    		pianoPanelReceiver = tmpReceiver;
    		
    	}
 		// When bypass is checked the direct receiver stays in use, and the swap only matters once
 		// bypass is cleared.
 		if (!bypassPianoPanelCB.isSelected()) {
  			targetReceiver = pianoPanelReceiver;
 		} 		
    	// Play is clicked again so the restarted worker wires the new receiver; it resumes from
    	// the slider position.
    	if (running) {
    		playButton.doClick();
    	}
        return pianoPanelReceiverBackup;
    }
    
    /**
     * Sets the current route, the backup used by switchDirectReceiver and the active target all at
     * once, whatever the bypass checkbox shows.
     */
    public void setPianoPanelReceiver(Receiver pp_Receiver) {
    	  pianoPanelReceiver = pp_Receiver;
    	  pianoPanelReceiverBackup = pp_Receiver;
    	  targetReceiver = pianoPanelReceiver ;
    }

    /**
     * Sets the shared flag, interrupts any download and cancels the worker; the worker is null
     * until the first play, and the catch covers that.
     */
    public void stop() {
		stop = true;
		th.interrupt();
		try {sequencePlayerWorker.cancel(true);} catch (Exception ex) {}
		// The 400 ms wait matches the worker's poll interval, so the worker has usually left its
		// loop and closed the sequencer by the time the buttons are reset.
		try {Thread.sleep(400);} catch (InterruptedException ex) { }
    	playButton.setEnabled(true);
		stopButton.setEnabled(false);
   }
    
    /**
     * Also stores the colour in bgcol, which prepareSequence uses to reset the track checkboxes.
     */
    public void setBackground(Color c,String s) {
        setBackground(c);
        slider.setBackground(c);
        for (int i = 0;i < checkBox.length;i++){
           bgcol = c;
           checkBox[i].setBackground(c);
           trackCheckBoxes.setBackground(c);
        }
    }

    /**
     * Mirrors the slider value in the position label only while stopped, showing where the next
     * play will start.
     */
    public void stateChanged(ChangeEvent e) {
    	try {
            if (stop) {
                JSlider sl=(JSlider)e.getSource();
                pos.setText(Integer.toString(sl.getValue()));
            }
    	}
    	catch (ClassCastException cce) {}
        EvraRixPanel.returnFocusToKeyboard();
    }
    
    /**
     * Clears all 36 checkboxes, then enables, checks and colours by channel only the tracks that
     * have short messages. It also prints a table with one row per such track.
     */
    protected void prepareSequence(Sequence sequence) {
                      	
            	    	for (int i=0;i< checkBox.length;i++){
            	         checkBox[i].setBackground(bgcol);
            	         checkBox[i].setEnabled(false);
            	         checkBox[i].setSelected(false);
            	         checkBox[i].setToolTipText("");
            	    	}
            	        
            	        sequenceAnalyser.analyzeSequence(sequence);
        				int[] tchannel = sequenceAnalyser.getchannelusedinTrack();
        				String[] tname = sequenceAnalyser.getnameofTrack();
        				int[] tmessages = sequenceAnalyser.getshortmessagesinTrack();
        				int[] totalmessages = sequenceAnalyser.gettotalmessagesinTrack();
        				String[] instrumentno = sequenceAnalyser.getinstrumentsusedinTrack();
                        prt("Track ShortMessages TotalMessages Channel Instruments/TrackName");
                        prt("-------------------------------------------------------------------------------------");
                        // Tracks beyond the 36 checkboxes, or beyond the analyser's arrays, are
                        // neither shown nor listed.
                        for (int i = 0;i < tchannel.length && i < checkBox.length; i++) { 
            	    	    String text = "";
            	    	    String tttext = "";
            	    	    if (tmessages[i] > 0) {
                	    	    checkBox[i].setEnabled(true);
                	    	    // channelColor is indexed by the track's channel, so the value
                	    	    // must lie within that array.
                	    	    checkBox[i].setBackground(channelColor[tchannel[i]]);
                	    	    checkBox[i].setSelected(true);
                	    	    tttext = "Ch." + tchannel[i]+ " / ";
            	    	        // Fixed-width row; for example track 3 with 120 short and 150
            	    	        // total messages on channel 9 starts "   03       0000120
            	    	        // 0000150      09 ".
            	    	        text = "   " + df2.format(i) + "       " + df7.format(tmessages[i]) + "       " +df7.format(totalmessages[i]) + "      " +  df2.format(tchannel[i])+ " ";
            	                // Instruments come as a comma-separated list of numbers; each
            	                // non-empty entry is looked up by number and added as
            	                // "number:name" to the row and as the name to the tooltip.
            	                String[] inst =instrumentno[i].trim().split(",");
            		    	    if (inst.length > 0) {
                	    	    	for (int j=0;j<inst.length;j++) {
                	    	    		
                	    	    		inst[j] = inst[j].trim() ;
                    	    	    	
               	    	     			if (!inst[j].equals("")) {
               	    	     				 if (instrumentsPanel != null) {
               	    	     					 if (j>0) {text = text + "/";tttext = tttext + "/";}
               	    	     				 }
               	    	     				text = text 	+ inst[j] 
               	    	     				      	  		+ ":" 
               	    	     				      			+ instrumentsPanel.findInstrument(Integer.parseInt(inst[j])).trim()
               	    	     				;
               	    	     				tttext = tttext 	
               	    	     				      			+ instrumentsPanel.findInstrument(Integer.parseInt(inst[j]))
               	    	     				;
               	    	     			}
                	    	    		
                	    	    	}
            		    	     }
            	                // The track name is always appended to the printed row, but it is
            	                // added to the tooltip only when it is not blank.
            	                text = text + " (" + tname[i] + ")";
            	                prt(text);

            	                if (! tname[i].trim().equals("")) {tttext = tttext + " (" + tname[i] + ")";}
            		            checkBox[i].setToolTipText(tttext);
            	    	    }
            	     	}
        				prt("-------------------------------------------------------------------------------------");
     }
	/**
	 * Pads with spaces to len characters, e.g. "ab" with len 4 gives "ab  ".
	 */
	public String toLen(String value, int len) {
	 	    // A value already len characters long or longer comes back unchanged, not cut.
	 	    int count = len - value.length();
	 	    if (count > 0) {
	 	        StringBuffer result = new StringBuffer(len);
	 	        result.append(value);
	 	        for (int i = count; i > 0; i--)
	 	            result.append(' ');
	 	        return result.toString();
	 	    }
	 	    else
	 	        return value;
    }
    
     /**
      * Builds 36 disabled, checked track boxes whose action command is their index. They are
      * placed six per row in table columns 4..9 and rows 7..12; a component has only one parent,
      * so each box ends up in this panel's cell rather than in trackCheckBoxes.
      */
     private void makeTrackCheckBoxes() {	
	    trackCheckBoxes = new JPanel(new GridLayout(6,6));
	    checkBox = new JCheckBox[36];
	    int col = 4; 
	    int lin = 7;
	    int lin1 = 7;
	    for (int i = 0; i < checkBox.length; i++) {	
	        checkBox[i] = new JCheckBox("Track " + i);
	        trackCheckBoxes.add(checkBox[i]);
	        checkBox[i].setEnabled(false);
	        checkBox[i].setSelected(true);
	        checkBox[i].addActionListener(this);
	        checkBox[i].setActionCommand(""+i);
	        String pos = col + "," + lin + "," + col + "," + lin1;
	    	add(checkBox[i],pos);
	    	col++;
	    	// After column 9 it wraps to column 4 of the next row, so box 6 sits at column 4, row
	    	// 8.
	    	if (col>9) {col= 4;lin++;lin1++;}
	    }
    }

    /**
     * Only records the values in breit and hoch; nothing is passed on to the component itself.
     */
    public void setSize( int x, int y ) {
          breit = x;
          hoch = y;
    }

   public void dragEnter(DropTargetDragEvent dtde) {
    }

    public void dragOver(DropTargetDragEvent dtde) {
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {

    }
    public void dragExit(DropTargetEvent dte) {
    }
    /**
     * Accepts the drop first, then tries each offered flavor in turn and stops at the first one it
     * can use.
     */
    public void drop(DropTargetDropEvent e) {
    	Transferable tr = e.getTransferable();
    	DataFlavor[] flavors = tr.getTransferDataFlavors();
    	e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
    	for (int i = 0; i < flavors.length; i++) {
    		try {
    			// A flavor whose data is an InputStreamReader is read as text, joined into one
    			// string and passed to validateURL; the drop completes either way, showing "URL is
    			// invalid" when no URL is found.
    			InputStreamReader isr = (InputStreamReader) tr.getTransferData(flavors[i]);
    			BufferedReader in = new BufferedReader(isr);
    			StringBuffer sbuf = new StringBuffer();
    			String inputLine;
    			while ((inputLine = in.readLine()) != null) {
    				sbuf.append((inputLine));
    			}
    			in.close();
    			String htmlcode = sbuf.toString().replace(System.getProperty("line.separator"),"");
    			prtv("HTML String dropped : \n" + htmlcode);
    			url = validateURL(htmlcode);
    			prtv("extracted : "+url);
    			
    			
    		    if (url  != null) {
    		    	prepareFileFromURL(url );
    		    } else {
    		    	jtf.setText("URL is invalid");
    		    }

    			e.dropComplete(true);
    			return;
    		} catch (ClassCastException cce) {
    			if (flavors[i].isFlavorJavaFileListType()) {
    				try {
    					List list = (List) tr.getTransferData(flavors[i]);
                        if (validateFile( list.get(0).toString()))  {  
        					prtv("File system object dropped :\n " + list.get(0).toString());
        					prepareFile(list.get(0).toString());
        				   	e.dropComplete(true);
                            return;
                        }

    				} catch(Exception ce) {
    					prt(ce);
    				}
    			}		
    		} catch(Exception ee) { 
    			prt(ee);
    		}
    	}
    }
    
    /**
     * Unmutes every track of the held sequence and re-checks each enabled box, so mute state and
     * checkboxes agree again; controller settings are then reset through resetControllers(null).
     */
    private void reset() {
  	  // Both checks are needed because sequence is null before any file is loaded and while
  	  // startNewSequence swaps files.
  	  if (sequence != null && sequencer != null) {
     	   for (int j=0; j < sequence.getTracks().length; j++) {
     		   sequencer.setTrackMute(j, false);
     	   }
        } 

   	    for (int i = 0; i < checkBox.length; i++) { 	
     	   if (checkBox[i].isEnabled()) {
    		    checkBox[i].setSelected(true);
     	   }
        }
    	resetControllers(null);
    	  
      }
}
