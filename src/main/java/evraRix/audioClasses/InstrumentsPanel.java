/*
 * Shows a MIDI instrument picker with four parts: a combobox listing the default soundbank in
 * sixteen labelled groups of eight, a row of toggle buttons for configurable program numbers plus
 * a free slot for any other choice, a button that swaps between two shortcut sets, and a button
 * that loads SF2 soundfonts. loadInstruments builds the list through makeList and may start
 * background SF2 loads; loadSF2 replaces entries in allInstruments and in the combobox strings.
 * positionInCB maps program numbers to combobox rows and links the buttons to the list. init must
 * run before any loading, since it creates the buttons.
 */
package evraRix.audioClasses;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Soundbank;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import evraRix.EvraRixPanel;

public class InstrumentsPanel extends EvraRixPanel implements ActionListener {

	private static final long serialVersionUID = 112L;
	private JComboBox instrumentsCombobox;
	private String[] instrumenteArray;
	private boolean instrumentGefunden;
	private Color bgCol;
	private int numberInstruments = 0;

	// the last entry is a free slot for the button showing the current instrument
	private int[] shortcuts2 = { 40, 46, 118, 56, 27, 66, 78, 0 };

	/**
	 * Program numbers for the first shortcut set, used while the mode button shows the YAM icon;
	 * the constructor may overwrite them from a property.
	 */
	private int[] shortcuts1 = { 0, 1, 3, 6, 11, 19, 48, 0 };
	/**
	 * Refers to shortcuts1 or shortcuts2 according to currentModus; button labels and
	 * instrumentChanged read only this reference.
	 */
	private int[] shortcuts;

	private JButton quickSelectButton;
	private ImageIcon PC;
	private ImageIcon YAM;

	/**
	 * 1 means shortcuts1 with the YAM icon, 2 means shortcuts2 with the PC icon.
	 */
	private int currentModus = 1;
	private ButtonGroup bg;

	/**
	 * Index shortcuts.length - 1 is the free slot, which shows a selection that matches no other
	 * shortcut button.
	 */
	private JToggleButton[] shortcutButton;

	Instrument[] allInstruments;
	Instrument[] SF2Instruments;
	MidiChannel[] channels;

	/**
	 * Maps a program number to its combobox row, filled by makeList: program n sits at 11*(n/8) +
	 * 3 + n%8, so program 40 is at row 58, and program 128 is at row 177.
	 */
	int[] positionInCB = new int[195];
	/**
	 * Captures the name after the leading digits and whitespace, so "040 Violin" gives "Violin".
	 */
	Pattern pattern = Pattern.compile("^\\d+\\s+(.*)$");
	/**
	 * Pads to three digits (7 gives "007"), so every instrument entry starts with 0 or 1 and
	 * substring(0, 3) parses as its program number.
	 */
	DecimalFormat df3 = new DecimalFormat("#000");
	String language;
	
	/**
	 * Starts true so the first combobox event is absorbed; set again before each selection made by
	 * a shortcut button.
	 */
	boolean ignoreNextAction = true;
	boolean nonDefaultInstruments =true ;

	/**
	 * Parses the comma-separated properties into the shortcut arrays. Any exception ends parsing,
	 * keeping values already parsed and the defaults after them. A failure in the first list also
	 * skips the second list.
	 */
	public InstrumentsPanel() {

		try {
			String [] shortcuts=  getProperty("instrument.shortcuts1").trim().split(",");
			for (int i=0;i<shortcuts.length; i++ )
			   shortcuts1[i]=   Integer.parseInt(shortcuts[i]);
				
			shortcuts=  getProperty("instrument.shortcuts2").split(",");
			for (int i=0;i<shortcuts.length; i++ )
			   shortcuts2[i]=   Integer.parseInt(shortcuts[i]);
			} catch (Exception e  ) {
				}
			
		
	}

	public void init() {
		// Must come before makeGUIObjects, which sizes the button array from shortcuts.length.
		shortcuts = shortcuts1;

		setLayout(null);
		makeGUIObjects();

	}

	private void makeGUIObjects() {
		// the SF2 import button is only shown if SF2 support is enabled
		int sf2importButtonSize = 0;
		// A column width of 0 hides the SF button; it is still added.
		if (getProperty("GUI.SF2support").toUpperCase().equals("Y"))
			sf2importButtonSize = 25;

		// Column 0 holds the mode button and column 1 the SF button. Columns 2 to 10 share the
		// remaining width (-1 is TableLayout.FILL), and column 11 is 60 px. Shortcut buttons take
		// columns 2 to 9 and the combobox spans 10 to 11.
		double[][] d = { 
				{ 25, sf2importButtonSize, -1, -1, -1, -1, -1, -1, -1, -1, -1, 60 },
				{ 2, 20, 2 } };
		setLayout(new TableLayout(d));

		
		
		
		quickSelectButton = new JButton();
		add(quickSelectButton, "0,1,0,1");
		PC = new ImageIcon(ClassLoader.getSystemClassLoader().getResource("general/PC.jpg"));
		YAM = new ImageIcon(ClassLoader.getSystemClassLoader().getResource("general/YAM.jpg"));

		quickSelectButton.setIcon(YAM);

		quickSelectButton.setToolTipText(get("ip01"));
		quickSelectButton.addActionListener(this);
		quickSelectButton.setActionCommand("mode");

		// A single group, so selecting any shortcut, including the free slot, deselects the rest.
		bg = new ButtonGroup();

		shortcutButton = new JToggleButton[shortcuts.length + 1];
		Font font = getFont(Font.DIALOG, 12);
		for (int i = 0; i < shortcuts.length; i++) {

			shortcutButton[i] = new JToggleButton();
			// Button i goes to column i + 2, so button 0 gets "2,1,2,1".
			String pos = "" + (i + 2) + ",1," + (i + 2) + ",1";
			add(shortcutButton[i], pos);

			shortcutButton[i].addActionListener(this);

			shortcutButton[i].setBackground(bgCol);
			shortcutButton[i].setFont(font);
			shortcutButton[i].setBorder(blackline);

			bg.add(shortcutButton[i]);

		}
		shortcutButton[0].setSelected(true);

		instrumentsCombobox = new JComboBox<String>();
		instrumentsCombobox.setMaximumRowCount(30);
		instrumentsCombobox.setActionCommand("Instrument");
		instrumentsCombobox.addActionListener(this);
		add(instrumentsCombobox, "10,1,11,1");

		JButton loadSF2 = new JButton("SF");
		loadSF2.setActionCommand("SF2");
		loadSF2.addActionListener(this);
		loadSF2.setBorder(blackline);
		if (setTTT)
			loadSF2.setToolTipText(get("ip04"));
		add(loadSF2, "1,1,1,1");
		
	}

	public void actionPerformed(ActionEvent e) {

		if (e.getActionCommand().equals("Instrument")) {
			// to get correct position in combobox :
			// skip group headers and spacers until an instrument entry is selected

			if (!ignoreNextAction) {
				// Instrument entries begin with a program number from 000 to 128, so a first
				// character other than 0 or 1 marks a header or separator. The selection moves
				// forward until it reaches an instrument; for example, the header at row 45 lands
				// on row 47, which is program 32.
				while (!instrumentsCombobox.getSelectedItem().toString().substring(0, 1).equals("0")
						&& !instrumentsCombobox.getSelectedItem().toString().substring(0, 1).equals("1"))
					instrumentsCombobox.setSelectedIndex(instrumentsCombobox.getSelectedIndex() + 1);
				instrumentChanged();
				alert();
			}
			
			// Cleared on both paths, so one programmatic selection is absorbed and the next user
			// choice is handled.
			ignoreNextAction = false;
		}

		else if (e.getActionCommand().equals("mode")) {
			switch (currentModus) {
			case 1:
				currentModus = 2;

				quickSelectButton.setIcon(PC);
				shortcuts = shortcuts2;
				break;

			case 2:
				currentModus = 1;

				quickSelectButton.setIcon(YAM);
				shortcuts = shortcuts1;
				break;

			default:
				break;

			}

			// Relabels the buttons for the new set, then moves the highlight to whichever button
			// matches the current selection.
			updateInstrumentsPanel();
			instrumentChanged();

		}

		else if (e.getActionCommand().equals("SF2")) {
			// Runs off the event thread; a null file makes loadSF2 ask the user to choose one.
			SwingWorker<Object, Integer> worker = new SwingWorker<Object, Integer>() {

				@Override
				public Object doInBackground() {
					loadSF2(null);
					return null;
				}

			};
			worker.execute();

		}

		else if (!e.getActionCommand().equals("")) {
			// A shortcut button's command is its program number. The flag keeps the resulting
			// combobox event from re-running the skip loop, and the button group has already
			// selected the clicked button.
			ignoreNextAction = true;
			instrumentsCombobox.setSelectedIndex(positionInCB[Integer.parseInt(e.getActionCommand())]);
			alert();
		}
		returnFocusToKeyboard();

	}

	// -----------------------
	public void loadSF2Files() {

		File f = new File(getProperty("directories.SF2"));

		if (!f.exists() || !f.isDirectory())
			return;
		final File[] listOfFiles = f.listFiles();
		// Files load in path order. Each file replaces slots by program number, so a later file
		// wins where two files share a program number.
		Arrays.sort(listOfFiles);

		SwingWorker<Object, Integer> worker = new SwingWorker<Object, Integer>() {

			@Override
			public Object doInBackground() {
				// A single worker handles all files, so they load one after another rather than
				// concurrently.
				for (int i = 0; i < listOfFiles.length; i++) {

					if (listOfFiles[i].getName().toLowerCase().endsWith("sf2")) {
						loadSF2(listOfFiles[i]);
					}

				}
				return null;
			}

		};
		worker.execute();

	}

	// ----------------------------
	private void loadSF2(File f) {

		boolean duringInitialLoad = false;
		try {
			String filename;
			// Null means an interactive load started by the SF button; a file means an autoload.
			if (f == null) {
				filename = browse("directories.SF2", ".sf2", ".SF2", "Sound Font Files");
				prt("loading " + path);
				f = new File(filename);
			}
			else {
				duringInitialLoad = true;
				filename = f.getName();
			}
			if (!f.exists()) {
				prt("file not found");
				return;
			}
			// see if memory is sufficiant
			long freememory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
			// For example, a 30,000,000-byte file requires 40,000,000 bytes. This is compared with
			// maxMemory minus totalMemory, the heap the JVM may still grow into.
			long requiredmemory = Math.round(f.length() + 10000000);
			prt("required available memory  for soundfont: " + requiredmemory);
			prt("available Java runtime memory : " + freememory);

			if (requiredmemory > freememory) {
				prt("change run.bat and restart with bigger xmx parameter");
				prtS("Java Heap Space too small ");
				return;
			}
			prtS(get("ip05") + " " + filename + " ...");

			Soundbank soundbank = MidiSystem.getSoundbank(f);
			prt("");
			prt("----------------------------------------------------------------------------");
			prt("Soundbank name: " + soundbank.getName());
			prt("Soundbank version: " + soundbank.getVersion());
			prt("Description: " + soundbank.getDescription());
			prt("Author:  " + soundbank.getVendor() + ".");
			prt("Number of instruments: " + soundbank.getInstruments().length);

			Instrument[] sf2Instruments = soundbank.getInstruments();
			// Works on a copy, so allInstruments stays unchanged until every slot has been tried.
			Instrument[] newInstruments = allInstruments.clone();
			
			int replaced = 0;

			prtv("\n available:" + synthesizer.getAvailableInstruments().length + " loaded:"
					+ synthesizer.getLoadedInstruments().length);

			prtv("soundbank is supported:" + synthesizer.isSoundbankSupported(soundbank));
			receiver = synthesizer.getReceiver();

			// Each SF2 instrument i is stored under its own program number. Any failure (fewer
			// than 128 instruments, a load error) keeps the old instrument in the slots that no
			// SF2 instrument fills.
			for (int i = 0; i < 128; i++) {
				try {
					int num = sf2Instruments[i].getPatch().getProgram();

					synthesizer.loadInstrument(sf2Instruments[i]);
					newInstruments[num] = sf2Instruments[i];

					// Overwrites the default name in place at that program's row, so program 40
					// updates row 58. The bank is not consulted, so a later instrument with the
					// same program number replaces an earlier one.
					instrumenteArray[positionInCB[num]] = df3.format(num) + " "
							+ sf2Instruments[i].getName().replace("Steinway", "S.Way");

					replaced++;

				} catch (Exception e) {
				}

			}

			prtv("\n now loaded on synthesizer: ");
			printInstruments(synthesizer.getLoadedInstruments());

			// The model copies the names, so it is replaced on the event thread once they are
			// changed, also after an autoload, which ends after loadInstruments has set its model.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					int selected = instrumentsCombobox.getSelectedIndex();
					instrumentsCombobox.setModel(new DefaultComboBoxModel(instrumenteArray));
					instrumentsCombobox.setSelectedIndex(selected);
				}
			});
			prtS(filename + " " + get("ip06") + ". " + get("ip07") + " : " + replaced + " " + get("ip08"));

			// Published only after the loop; updateInstrumentsPanel then relabels the buttons from
			// the new array.
			allInstruments = newInstruments;

			updateInstrumentsPanel();
			nonDefaultInstruments = true;
			repaintAfterDelay();

		} catch (Exception e) {
			prt(e);
		}
	}

	private void printInstruments(Instrument[] instruments) {

		for (Instrument instrument : instruments) {
		
			// Lists only bank 0 entries.
			if (instrument.getPatch().getBank() == 0) {
				prtv("Bank=" + instrument.getPatch().getBank() + " Patch=" + instrument.getPatch().getProgram()
						+ " Instr.=" + instrument);
			} 

		}

	}

	// -------------------------
	public void loadInstruments() {

		// Set just before it is tested, so the load runs on every call; it is cleared once the
		// default list is shown.
		nonDefaultInstruments = true;

		if (nonDefaultInstruments) {

			try {

				Soundbank soundbank = synthesizer.getDefaultSoundbank();
				if (soundbank != null) {
					// Must be assigned before makeList, which reads these names.
					allInstruments = soundbank.getInstruments();

					makeList();
					prt("Soundbank: " + soundbank.getName() + " / " + soundbank.getDescription() + " / "
							+ soundbank.getVendor());

					// Only starts background workers; their name changes reach the combobox later
					// through invokeLater.
					if (getProperty("instrument.autoloadSF2").toUpperCase().equals("Y"))
						loadSF2Files();

					updateInstrumentsPanel();

					instrumentsCombobox.setModel(new DefaultComboBoxModel(instrumenteArray));
					
					
					nonDefaultInstruments = false;
					// Row 3 is program 000, after the first group's separator, header and
					// separator.
					instrumentsCombobox.setSelectedIndex(3);
					repaintAfterDelay();
				}

				else {
					prt("Could not load soundbank  from synthesizer \n" + synthesizer.toString());
					prt("\nAvailable instruments in synthesizer: " + synthesizer.getAvailableInstruments().length);
				}

			} catch (Exception e) {
				prt(e);
			}

		}
	}

	/**
	 * Waits one second in a worker, then repaints, so name changes made shortly after appear
	 * without blocking the caller.
	 */
	private void repaintAfterDelay() {
		SwingWorker<Object, Integer> worker = new SwingWorker<Object, Integer>() {

			@Override
			public Object doInBackground() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				instrumentsCombobox.repaint();

				return null;
			}

		};
		worker.execute();
	}

	// //-------------------

	private void makeList() {
		boolean firstMidiBankOnly = true;
		

		numberInstruments = allInstruments.length;
		if (firstMidiBankOnly) {
			// For example, 235 soundbank instruments become 127.
			numberInstruments = Math.min(numberInstruments, 127);
		}

		// With 127 instruments this is 194 slots. The list fills 178: 16 blocks of 11 rows, then a
		// separator and the program 128 entry.
		instrumenteArray = new String[numberInstruments + 3 + 64];
		String[] ig = { get("ig00"), get("ig01"), get("ig02"), get("ig03"), get("ig04"), get("ig05"), get("ig06"),
				get("ig07"), get("ig08"), get("ig09"), get("ig10"), get("ig11"), get("ig12"), get("ig13"), get("ig14"),
				get("ig15") };
		int placeOnList = 0;
		int currentInstrumentNumber = 0;
		String spacer = " ";
		String spacer2 = "------------------------------";
		for (int i = 0; i < 16; i++) {

			// Each block is a separator, a header, a separator, eight instruments and a spacer,
			// which is 11 rows.
			instrumenteArray[placeOnList++] = spacer2;
			// Each separator grows by a space, so no two entries are equal strings. A combobox
			// model locates items by equality, so equal strings would be indistinguishable.
			spacer2 += " ";
			instrumenteArray[placeOnList++] = ig[i];
			instrumenteArray[placeOnList++] = spacer2;
			spacer2 += " ";
			for (int j = 0; j < 8; j++) {
				positionInCB[currentInstrumentNumber] = placeOnList;
				instrumenteArray[placeOnList] = df3.format(currentInstrumentNumber) + " "
						+ allInstruments[currentInstrumentNumber].getName();
				placeOnList++;
				currentInstrumentNumber++;
			}
			spacer += " ";
			instrumenteArray[placeOnList++] = spacer;

			}
		
		spacer2 += " ";
		instrumenteArray[placeOnList++] = spacer2;
		// Program 128 is the final entry, at row 177, and holds no instrument: getInstrument
		// returns null for it and instrumentChanged prints nothing.
		positionInCB[currentInstrumentNumber] = placeOnList;
		instrumenteArray[placeOnList] = df3.format(currentInstrumentNumber) + " " + get("ip03");
		
	}

	public String findInstrument(int i) {
		return allInstruments[i].getName();
	}

	// ----------------------------------

	public Instrument getInstrument() {
		// The first three characters are the program number; 128 is the non-instrument entry.
		int number = Integer.parseInt(instrumentsCombobox.getSelectedItem().toString().substring(0, 3));
		if (number < 128)
			return allInstruments[number];
		else
			return null;
	}

	// -----------------------------------

	private void updateInstrumentsPanel() {
		// Stops before the last button, which is the free slot managed by instrumentChanged.
		for (int i = 0; i < shortcuts.length - 1; i++) {

			shortcutButton[i].setActionCommand("");
			// Uses the same "S.Way" replacement as the SF2 list names, so instrumentChanged's text
			// comparison can match them.
			shortcutButton[i].setText(allInstruments[shortcuts[i]].getName().replace("Steinway", "S.Way"));
			shortcutButton[i].setActionCommand(shortcuts[i] + "");
		}
	}

	// ------------------------------------

	private void instrumentChanged() {
		instrumentGefunden = false;
		for (int i = 0; i < shortcuts.length - 1; i++) {
			// substring(4) drops the "NNN " prefix, so "040 Violin" is compared as "Violin".
			if (instrumentsCombobox.getSelectedItem().toString().substring(4).equals(shortcutButton[i].getText())) {
				shortcutButton[i].setSelected(true);
				instrumentGefunden = true;

				break;
			} else {
				shortcutButton[i].setSelected(false);

			}

		}

		// The free slot takes the name and program number, so clicking it later reselects that
		// entry through positionInCB.
		if (!instrumentGefunden) {
			Matcher m = pattern.matcher(instrumentsCombobox.getSelectedItem().toString());

			if (m.find()) {
				shortcutButton[shortcuts.length - 1].setSelected(true);
				shortcutButton[shortcuts.length - 1].setText(m.group(1));
				shortcutButton[shortcuts.length - 1].setToolTipText(m.group(1));
				int pgmNo = Integer.parseInt(instrumentsCombobox.getSelectedItem().toString().substring(0, 3));
				shortcutButton[shortcuts.length - 1].setActionCommand(pgmNo + "");
			}
		}

		// Prints the bank and program only for real instruments, below 128.
		int pgmNo = Integer.parseInt(instrumentsCombobox.getSelectedItem().toString().substring(0, 3));
		if (pgmNo < 128)
			prt(get("ip02") + " " + pgmNo + "\tbank " + allInstruments[pgmNo].getPatch().getBank() + ",\t#"
					+ allInstruments[pgmNo].getPatch().getProgram() + " " + allInstruments[pgmNo].getName());

	}

}
