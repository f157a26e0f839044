package evraRix;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;

import evraRix.audioClasses.DevicesPanel;
import evraRix.audioClasses.ExampleExtension;
import evraRix.audioClasses.ExtendedPianoPanel;
import evraRix.audioClasses.InstrumentsPanel;
import evraRix.audioClasses.KeyboardReader;
import evraRix.audioClasses.LyricsControlPanel;
import evraRix.audioClasses.LyricsJTextPane;
import evraRix.audioClasses.LyricsSlickPanel;
import evraRix.audioClasses.MidiClient;
import evraRix.audioClasses.MidiServer;
import evraRix.audioClasses.PlayList;
import evraRix.audioClasses.PlayerPanel;
import evraRix.audioClasses.SequenceAnalyser;
import evraRix.helperClasses.Printer;
import evraRix.helperClasses.StatusLine;

/**
 * Base panel holding the shared MIDI state, settings and helper methods.
 */
public class EvraRixPanel  extends JPanel {

	private static final long serialVersionUID = 114L;

	//gui settings

	protected static String language = "en";
	protected static String size = "m";
	private static Properties languageFileContent;


	protected JButton alertButton = new JButton();
	public static Component returnFocusComponent;

	protected static boolean debug = false;
	protected static Border greyborder2 = BorderFactory.createLineBorder(Color.LIGHT_GRAY, 2);
	protected static Border blackline = BorderFactory.createLineBorder(Color.black, 1);
	protected static Color bgcol = Color.LIGHT_GRAY;

	private static Properties properties;

	protected static String fileseparator = System.getProperty("file.separator");
	protected static String lineseparator = System.getProperty("line.separator");

	private static SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd-HHmm", Locale.getDefault());
	private static JTextField chooserTF = new JTextField();

	protected static String path = System.getProperty("user.dir") + fileseparator;

	static GraphicsEnvironment g;
	protected static String [] fonts;


	private static Pattern exceptionPattern = Pattern.compile(".*\\.(.+Exception)", Pattern.CASE_INSENSITIVE); 
	private static Pattern urlPattern = Pattern.compile(".*(http[^><\"]*\\.(kar|mid|midi|zip)).*", Pattern.CASE_INSENSITIVE); 
	private static Pattern filePattern = Pattern.compile(".*\\.(kar|mid|midi|zip)$", Pattern.CASE_INSENSITIVE);

	private static Matcher matcher;
	
	//extra panels
	public static MidiPlayer midiPlayer;
	public static DevicesPanel devicesPanel;
	public static PlayerPanel playerPanel;
	public static PlayList playlist;
	public static LyricsJTextPane lyricsJTextPane;
	public static StatusLine statusLine;
	public static InstrumentsPanel instrumentsPanel;
	public static Printer printer;
	public static MidiClient midiclient;
	public static MidiServer midiserver;
	public static KeyboardReader keyboardReaderPanel;
	public static SequenceAnalyser sequenceAnalyser;
	public static ExampleExtension exampleExtension;
	public static ExtendedPianoPanel extendedPianoPanel;
	public static LyricsSlickPanel lyricsSlickPanel;
	public static LyricsControlPanel lyricsControlPanel;


	public static boolean lyricsIsActive = false;

	//gui
	public static boolean setTTT = false;
	public static boolean setContext = false;
	private static Properties colorCodes = new Properties();
	public static Color[] channelColor = new Color[16];
	public static Synthesizer synthesizer;
	public static Receiver receiver; 
	public static Sequencer sequencer;  	


	/**
	 * Only the first panel builds the synthesizer and channel colours; later instances share the
	 * static state.
	 */
	public EvraRixPanel() {
		if (synthesizer == null) {
			resetSynth(true);
			getColors();
		}
	}

	/**
	 * reset synth object
	 */
	protected static void resetSynth(boolean setrcvr) {
		// On the first call synthesizer is still null, so close() throws and the exception is
		// deliberately swallowed.
		try {
			synthesizer.close();
		} catch (Exception e) {}
		synthesizer = null;
		try {
			synthesizer = MidiSystem.getSynthesizer();
			if (setrcvr) {
				receiver = synthesizer.getReceiver();
				prtv("receiver : " + receiver + "from " + synthesizer.getDeviceInfo());
			}
			synthesizer.open();
			// With setrcvr false the existing receiver is kept, so devicesPanel must already exist
			// to resync the USB device and reset its controllers too.
			if (!setrcvr) {
				devicesPanel.resyncUSB();
				resetControllers(devicesPanel.getUSBReceiver());
			}
			resetControllers(null);
		} catch (MidiUnavailableException e) {prt(e);}
	}


	/**
	 * reset controllers, also programs
	 */
	protected static void resetControllers(Receiver rcvr) {
		// One ShortMessage is reused; each send happens right after setMessage, before the next
		// overwrite.
		ShortMessage shortM = new ShortMessage();
		if (rcvr==null) rcvr = receiver;
		try {
			// All 16 channels are reset; an exception stops the rest and is printed.
			for (int j=0;j<16;j++) {
				shortM.setMessage(ShortMessage.PROGRAM_CHANGE+j,j,0,0);
				// A timestamp of -1 asks the receiver to act immediately rather than at a
				// scheduled time.
				rcvr.send(shortM, -1);			
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,0,0);
				rcvr.send(shortM, -1);			
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,1,0);
				rcvr.send(shortM, -1);			
				// Controller 7 is channel volume, set to full (127); 64 on controllers 8 and 10 is
				// the centre position.
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,7,127);
				rcvr.send(shortM, -1);			
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,8,64);//balance
				rcvr.send(shortM, -1);			
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,10,64);//pan
				rcvr.send(shortM, -1);			
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,11,100);//exp
				rcvr.send(shortM, -1);		
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,12,0);
				rcvr.send(shortM, -1);			
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,13,0);
				rcvr.send(shortM, -1);			
				// Controller 64 is the sustain pedal, turned off so no notes hang after the reset.
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,64,0);
				rcvr.send(shortM, -1);			
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,77,0);
				rcvr.send(shortM, -1);			
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,91,0);
				rcvr.send(shortM, -1);			
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,92,0);
				rcvr.send(shortM, -1);			
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,93,0);
				rcvr.send(shortM, -1);			
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,94,0);
				rcvr.send(shortM, -1);			
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,95,0);
				rcvr.send(shortM, -1);			
				// Controllers 123, 120 and 121 are all notes off, all sound off and reset all
				// controllers.
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,123,0);
				rcvr.send(shortM, -1);			
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,120,0);
				rcvr.send(shortM, -1);			
				shortM.setMessage(ShortMessage.CONTROL_CHANGE+j,j,121,0);
				rcvr.send(shortM, -1);	
				// Status 255 is the MIDI system reset message.
				shortM.setMessage(ShortMessage.SYSTEM_RESET);
				rcvr.send(shortM, -1);			
			}
			shortM.setMessage(ShortMessage.TIMING_CLOCK);
			rcvr.send(shortM, -1);			
		} catch (Exception e) {prt(e);}
	}

	/**
	 * MIDI channel colours, read from jar/colors.txt (channel 9 is skipped)
	 */
	private static void getColors() {
		// Maps the colour names allowed in colors.txt to hex RGB triplets separated by dashes.
		colorCodes.put("cornflowerblue","64-95-ED");
		colorCodes.put("blueviolet","8A-2B-E2");
		colorCodes.put("forestgreen","22-8B-22");
		colorCodes.put("darkcyan","00-8B-8B");
		colorCodes.put("chocolate","D2-69-1E");
		colorCodes.put("darkolivegreen","55-6B-2F");
		colorCodes.put("lightgreen","90-EE-90");
		colorCodes.put("dodgerblue","1E-90-FF");
		colorCodes.put("gold","FF-D7-00");
		colorCodes.put("brown","A5-2A-2A");
		colorCodes.put("lightsteelblue","B0-C4-DE");
		colorCodes.put("aquamarine","7F-FF-D4");
		colorCodes.put("coral","FF-7F-50");
		colorCodes.put("burlywood","DE-B8-87");
		colorCodes.put("limegreen","32-CD-32");
		colorCodes.put("cadetblue","5F-9E-A0");
		colorCodes.put("indianred","CD-5C-5C");
		String [] hx = new String[3];
		try (BufferedReader bufInput = new BufferedReader(new FileReader(path + "jar/colors.txt"))) {
			int channelNumber = 0;
			String line = bufInput.readLine();
			// Each line is a colour name for the next channel. Comment lines starting with # still
			// use up a channel, so the file is positional.
			while (line != null) {
				if (!line.trim().startsWith("#")) {
					// An unknown name makes get() return null, and the exception ends reading,
					// leaving the remaining channels without a colour.
					hx = ((String)colorCodes.get(line)).split("-");
					channelColor[channelNumber] = new Color(Integer.parseInt(hx[0],16),Integer.parseInt(hx[1],16),Integer.parseInt(hx[2],16));
				}
				line = bufInput.readLine();
				// Channel 9 is skipped, so lines map to channels 0-8 and then 10-15; at most 15
				// lines are used.
				if (++channelNumber==9) ++channelNumber;
				if (channelNumber>15) break;
			}
		} catch (Exception e) { prt(e);}	
	}


	/**
	 * set GUI language
	 */	
	public static void setLanguage(String language) {
		EvraRixPanel.language = language;
	}

	/**
	 * set BG colour
	 */	
	public static void setBgCol(Color bgCol) {
		bgcol=bgCol;
	}


	/**
	 * load gui settings from settings.txt
	 */
	public static void loadSettings() {
		properties = new Properties();
		try {
			FileInputStream settings = new FileInputStream("settings.txt");
			properties.load(settings);
			settings.close();
			language = getProperty("GUI.language");
			// getProperty returns "" for missing keys, so equals() here cannot meet a null.
			if (getProperty("GUI.debug").equals("1")) debug = true;
			size = getProperty("GUI.size");
		} catch (Exception e) {
			prt(e);
		}	
	}

	/**
	 * load tooltip and accessible context settings and language file
	 */
	public static void loadAccessibleContext() {
		// Needs loadSettings() to have run first, because getProperty reads the properties it
		// loads.
		if (getProperty("GUI.tooltiptexts").equals("Y")) setTTT = true;
		if (getProperty("GUI.accessibleContext").equals("Y")) setContext = true;
		languageFileContent = new Properties();
		String filename = path + "jar/accessible/" + language.trim() + ".txt";
		File f = new File(filename);
		// Falls back to English when there is no file for the chosen language.
		if (!(f.exists())) {
			p("file " + filename + " not found " );
			filename = path + "jar/accessible/en.txt";
			p("using " + filename);
		}
		try {
			FileInputStream languageFile = new FileInputStream(filename);
			languageFileContent.load(languageFile);
			languageFile.close();
		} catch (Exception e) {
			prt(e);
		}	
	}


	/**
	 * get language
	 * @return String language
	 */
	public String getLanguage() {
		return language.toLowerCase().trim();
	}


	/**
	 * Print a string in the printer window, or on the console if there is none.
	 *	
	 * @param  String to print
	 */

	public static void prt(String s) {
		if (printer == null) {
			System.out.println(s);			
		} else {
			printer.print(s);
		}	
	}


	/**
	 * Print an object on the console
	 * @param Object to print
	 */
	public static void p(Object o) {
		System.out.println(o);
	}

	/**
	 * Print a string in status line, in red.
	 * 
	 * @param  String to print
	 */
	public static void prtS(String s) {
		if (statusLine != null) statusLine.setRedText(s);
		prt(s);
	}


	/**
	 * Print an Exception as EXCEPTION : getMessage via prtS.
	 * @param  Exception to print
	 */	
	public static void prt(Exception e) {
		// Class.toString() gives e.g. "class java.io.IOException", from which the group takes
		// "IOException". Classes whose names do not end in Exception, such as Errors, print
		// nothing unless debug is on.
		matcher = exceptionPattern.matcher(e.getClass().toString());
		if (matcher.find()) prtS(matcher.group(1) + " : " + e.getMessage());
		if (debug) {
			e.printStackTrace();
		}	
	}

	/**
	 * If global debug is true, print an Exception
	 * @param Exception to print
	 */
	public static void prtv(Exception e) {
		if (debug) {
			prt(e.getMessage());
			e.printStackTrace();
		}	
	}

	/**
	 * If global debug is true, print a string
	 * @param  String to print
	 */
	public static void prtv(String s) {
		if (debug) {
			prt(s);
		}	
	}

	/**
	 * The font family list is fetched once and cached. Names match case-insensitively; otherwise
	 * the default text field font family is used at the requested size.
	 */
	protected static Font getFont(String name, int size) {
		if (g == null) {
			g = GraphicsEnvironment.getLocalGraphicsEnvironment();
			fonts = g.getAvailableFontFamilyNames();
		}
		for (int f=0;f<fonts.length;f++) {
			if (fonts[f].toLowerCase().equals(name.toLowerCase())) return new Font(fonts[f],Font.PLAIN,size);
		}
		prt("font '" + name + "' was not found - using " + chooserTF.getFont().getFontName());
		return new Font(chooserTF.getFont().getFamily(),Font.PLAIN,size);
	}

	/**
	 * Convert an integer to string and print it
	 * @param  Integer to convert to string and print
	 */
	public static void prt(int i) {
		prt(String.valueOf(i));
	}


	/**
	 *  set alert button
	 */
	public void setAlertButton(JButton jbutton) {
		alertButton = jbutton;
	}

	/**
	 *  click the alert button
	 */
	public void alert() {
		alertButton.doClick();
	}

	/**
	 *  set component that gets the focus back
	 */
	public void setReturnFocus(Component component) {
		returnFocusComponent = component;
	}

	/**
	 *  focus to Keyboard panel
	 */
	public static void returnFocusToKeyboard() { 
		if (returnFocusComponent != null) returnFocusComponent.requestFocus();
	}


	/* Used by the file filter of the save and browse dialogs
	 */
	private static String extension = "";
	private static String extension2 = "";
	private static String description = "";


	/**
	 * Show a save dialog and return the chosen file, or null
	 */	
	public static String save(String directoryCode, String extension, String description, String filename) {
		EvraRixPanel.description = description;
		String path = getPath(directoryCode);
		// An empty name becomes a timestamp in the form yyyy-MM-dd-HHmm followed by the extension.
		if (filename.trim().equals("")) filename = formatter.format(new Date()) + extension;
		JFrame owner = new JFrame();
		FileDialog fd = new FileDialog(owner, description, FileDialog.SAVE);
		fd.setDirectory(path);
		fd.setFile(filename);
		fd.setLocation(50, 50);
		fd.setVisible(true);
		// disposes the dialog with its owner; the chosen name stays readable
		owner.dispose();
		if (fd.getFile() != null) {
			filename = fd.getDirectory() + fd.getFile();
			// Remembers the chosen directory under its code, so the next dialog for that code
			// opens there.
			properties.setProperty(directoryCode, fd.getDirectory());
			prt("new File saved as : " + filename);
			return filename;
		} else {
			return null;
		}
	}


	// filefilter

	private static FileFilter ff = new FileFilter() {
		// The filter reads the static extension fields, so browse() must set them before the
		// chooser uses it. An empty extension2 matches every file, because endsWith("") is always
		// true.
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			if (f.getName().toLowerCase().endsWith(extension) 
					|| f.getName().toLowerCase().endsWith(extension2)) {
				return true;
			}
			return false;
		}
		public String getDescription() {
			return description;
		}
	};


	/**
	 * Show an open dialog and return the chosen file, or null
	 */	
	public static String browse(String directoryCode, String extension, String extension2, String description) {
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File(""));
		String path = getPath(directoryCode);
		if (path.endsWith("/")) path = path.substring(0,path.length()-1);
		chooser.setCurrentDirectory(new File(path));
		EvraRixPanel.extension = extension;
		EvraRixPanel.extension2 = extension2;
		EvraRixPanel.description = description;
		chooser.setFileFilter(ff);
		int returnVal = chooser.showOpenDialog(chooserTF);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			// Stores the last used directory for this code, as save() does.
			properties.setProperty(directoryCode, chooser.getCurrentDirectory().getAbsolutePath());
			return chooser.getCurrentDirectory() + "/" + chooser.getSelectedFile().getName();
		} else {
			return null;
		}
	}

	/**  
	 * get directory path
	 * @param directory code (*in etc)
	 * @return path to directory
	 */	
	protected static String getPath(String directoryCode) {
		// A missing or empty entry falls back to the working directory and is stored, so later
		// calls find it.
		String path = properties.getProperty(directoryCode);

		try {
			if (path.equals("")) {
				properties.setProperty(directoryCode, System.getProperty("user.dir"));
				path = System.getProperty("user.dir");
			}
		} catch (NullPointerException e) {
			properties.put(directoryCode, System.getProperty("user.dir"));
			path = System.getProperty("user.dir");
		}
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		// Collapses every run of slashes or backslashes into one file separator, e.g. "C:/a//b/"
		// becomes "C:\a\b\" on Windows and "C:/a/b/" elsewhere.
		path = path.replaceAll("[/\\\\]+", Matcher.quoteReplacement(fileseparator));
		prtv("Path for " + directoryCode + " is " + path);
		return path;
	}




	/** 					
	 *  Return a trimmed property from the settings.
	 *  Reports when it is empty or not found.
	 * @param String key for property
	 * @return String part after =
	 */
	protected static String getProperty(String s) {
		try {
			// A missing key makes trim() throw, which is reported and turned into "". Callers can
			// therefore compare the result without a null check.
			String value = properties.getProperty(s).trim();
			if (value.equals("")) prt("Property not found in settings.txt: " + s);
			return value;	
		} catch (Exception e) {
			prt("Property not found in settings.txt: " + s);
			return "";
		}
	}


	/** 
	 *  Return a valid URL, or null
	 * @param String string possibly contains URL 
	 * @return URL or null 
	 */
	public String validateURL(String stringWithURL) {
		boolean valid = false;
		matcher = urlPattern.matcher(stringWithURL);
		// Only the first URL ending in kar, mid, midi or zip is taken. The greedy leading .* means
		// it is the last such URL in the string.
		if (matcher.find()) {// get first url only
			prtv(matcher.group(1));
			String url = matcher.group(1).trim();
			prtv("validateURL() - found: " + url);
			// Rejects candidates that still contain markup characters or "!".
			if (!(url.contains(">") || url.contains("!") || url.contains("<") || url.contains("\"") )) valid = true;
			if (valid) return url; else return null;
		} else {
			return null;
		}
	}


	/**  
	 * vector of all properties with key syntax: code.*
	 * @param String code to look for directory paths (*in etc)
	 * @return Vector with sorted property names without the code prefix
	 */	
	public Vector<String> getAllProperties(String s) {
		Vector<String> v = new Vector<String>();
		for (String property : properties.stringPropertyNames()) {
			if (property.startsWith(s)) {
				// The extra 1 drops the separator after the code, e.g. code "in" and key
				// "in.songs" give "songs".
				v.add(property.substring(s.length()+1));
			}
		}	
		Collections.sort(v);
		return v;
	}

	/**
	 * Check if file has correct suffix
	 * @param String filename
	 * @return boolean valid suffix
	 */
	protected boolean validateFile(String filename) {
		boolean valid = false;
		// find() with the $ anchor tests only the suffix, case-insensitively.
		matcher = filePattern.matcher(filename);
		if (matcher.find()) {
			prtv("validateFile() found :" + matcher.group(0) + " and " + matcher.group(1));
			valid = true;
		} 
		return valid;
	}
	
	/**
	 * Return String from language properties 
	 * @param String string used as key , for instance  gui.label
	 * @return String from properties  or key with ??? when not found 
	 */
	public static String get(String key) {
		// Needs loadAccessibleContext() to have loaded the language file first. Missing keys come
		// back marked with ??? so they show up in the interface.
		if  (languageFileContent.getProperty(key)== null) {  
			return  key  + "???";
		} else {
			return languageFileContent.getProperty(key);
		}
	}
}
