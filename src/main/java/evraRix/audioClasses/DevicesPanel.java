/*
 * Lists the MIDI output ports in a combo box and switches the output receiver to the one chosen,
 * while also wiring any USB MIDI input to the piano panel. init builds the layout and calls
 * getDevices. getDevices first runs prtMidiDevices, which prints a device table, finds USB ports
 * and opens a synthesizer with a default soundbank if none is set yet. It then fills the combo box
 * with "index name" labels that also key the devs table. Choosing an entry runs actionPerformed
 * and then getNewMidiDevice, which closes the current receiver and oldDev and opens the new
 * device; stop closes what this panel opened.
 */
package evraRix.audioClasses;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import evraRix.EvraRixPanel;

/**
 *  DevicesPanel class for EvraRix
 *
 *  Lists the available MIDI devices and sets the receiver.
 */
public class DevicesPanel extends EvraRixPanel implements ActionListener, MouseListener {
	private static final long serialVersionUID = 112L;
	JLabel title;
	JTextField jtf = new JTextField(50);
	JLabel jtfLabel;
	FileFilter filter;
	JButton browseButton;
	JButton playButton;
	JButton stopButton;
	boolean stop = false;
	Sequence mySeq;
	private JComboBox receiverComboBox;

	/**
	 * Maps each combo box label (the device index, a space and the device name) to its device;
	 * getNewMidiDevice looks the current selection up here.
	 */
	Hashtable<String, MidiDevice> devs = new Hashtable<>();

	MidiDevice dev;
	boolean isInputDev, isOutputDev, isUSBDev, hasTransmitter, isSequencer, isSynthesizer;
	boolean mid = true;
	/**
	 * Hold the last USB input and USB output found by prtMidiDevices, and the output device whose
	 * receiver is in use; each stays null until set.
	 */
	MidiDevice midiUSBDevIn, midiUSBDevOut, oldDev;

	ShortMessage midiMsg;
	Transmitter transmitter;

	MidiDevice[] mididevices;

	/**
	 * Index and label of the last device whose name contains timidity, ignoring case; -1 means
	 * none was found, and gervillNo works the same way for gervill.
	 */
	int timidityNo = -1;
	String timidity = "";
	int gervillNo = -1;

	public void init() {
		// Three columns and three rows where -1 fills the remaining space, so the 200 by 100 cell
		// at 1,1 stays centered.
		double[][] d = {
				{ -1, 200, -1 },
				{ -1, 100, -1 } };

		setLayout(new TableLayout(d));

		TitledBorder titledBorder = BorderFactory.createTitledBorder(get("dp01"));
		titledBorder.setTitleColor(Color.black);

		JPanel innerpanel = new JPanel(new GridLayout(3, 1));
		innerpanel.setBorder(titledBorder);
		innerpanel.add(new JLabel(""));
		receiverComboBox = new JComboBox<>();
		receiverComboBox.setMaximumRowCount(5);
		getDevices();
		// Index 0 is selected before the action listener is added below, so this startup selection
		// triggers no device switch.
		receiverComboBox.setSelectedIndex(0);
		receiverComboBox.setAlignmentX(Component.CENTER_ALIGNMENT);
		innerpanel.add(receiverComboBox, BorderLayout.SOUTH);
		innerpanel.add(new JLabel(""));
		receiverComboBox.addActionListener(this);
		receiverComboBox.setActionCommand("Receiver");
		add(innerpanel, "1,1,1,1");
	}

	//
	// Fill the ComboBox with the available devices

	public void getDevices() {
		try {
			prtMidiDevices();
			Vector<String> v = new Vector<String>();
			MidiDevice.Info[] devInf = MidiSystem.getMidiDeviceInfo();
			for (int i = 0; i < devInf.length; i++) {
				// Casting to Sequencer throws for any other device, and the caught exception marks
				// it as not a sequencer; a successful cast also overwrites sequencer.
				dev = MidiSystem.getMidiDevice(devInf[i]);
				try {
					sequencer = (Sequencer) dev;
					isSequencer = true;
				} catch (Exception e) {
					isSequencer = false;
				}

				// Devices that can take receivers are listed, sequencers excluded; getMaxReceivers
				// returns -1 for unlimited, which also passes this test.
				if (dev.getMaxReceivers() != 0 && !isSequencer) { // only output-Ports

					try {
						// Example: device 3 named Gervill gives the label "3 Gervill", used both
						// as combo entry and as devs key.
						v.add(i + " " + devInf[i].getName());
						if (devInf[i].getName().toLowerCase().contains("timidity")) {
							timidity = i + " " + devInf[i].getName();
							timidityNo = i;
						}
						if (devInf[i].getName().toLowerCase().contains("gervill"))
							gervillNo = i;
						devs.put(i + " " + devInf[i].getName(), dev);
					} catch (Exception ee) {
						prt(ee);
						prt(i + " " + devInf[i].getName() + " : " + ee.getMessage());
					}
				}
			}
			receiverComboBox.setModel(new DefaultComboBoxModel<Object>(v.toArray()));
			if (timidityNo >= 0) {
				repaintAfterDelay();
			}
		} catch (MidiUnavailableException e) {
			prtv(e);
		}
	}

	/**
	 * Selects the timidity label on a worker thread, then repaints the combo box after 1.5
	 * seconds; an interrupt only cuts the wait short.
	 */
	private void repaintAfterDelay() {
		SwingWorker<Object, Integer> worker = new SwingWorker<Object, Integer>() {

			@Override
			public Object doInBackground() {
				receiverComboBox.setSelectedItem(timidity);
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					// do nothing
				}
				receiverComboBox.repaint();
				return null;
			}
		};
		worker.execute();
	}

	public void aktivieren(boolean aktivieren) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Every action the combo box fires stops playback and waits half a second before
		// switching, whatever its command.
		playerPanel.stop();
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {
		}
		getNewMidiDevice();
		alert();
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		returnFocusToKeyboard();
	}

	@Override
	public void mouseEntered(MouseEvent me) {
	}

	@Override
	public void mouseExited(MouseEvent me) {
		returnFocusToKeyboard();
	}

	@Override
	public void mousePressed(MouseEvent me) {
	}

	@Override
	public void mouseReleased(MouseEvent me) {
	}

	int usbDevInNo = 0;
	MidiDevice.Info[] devInf;

	public void prtMidiDevices() {
		// Each device gets one printed row with its index and its out, in, USB, sequencer and
		// synthesizer flags.
		devInf = MidiSystem.getMidiDeviceInfo();
		prt("\n----------------------------------------------------------------------\n"
				+ "No \tout\tin\tUSB\tSeq\tSynth\tName\n"
				+ "----------------------------------------------------------------------");
		for (int i = 0; i < devInf.length; i++) {
			try {
				dev = MidiSystem.getMidiDevice(devInf[i]);
				isInputDev = dev.getMaxTransmitters() != 0;
				isOutputDev = dev.getMaxReceivers() != 0;
				// The USB match is case sensitive here, while getNewMidiDevice upper-cases the
				// label before matching.
				isUSBDev = devInf[i].getName().contains("USB");
				if (isInputDev && isUSBDev) {
					usbDevInNo = i;
					midiUSBDevIn = dev;
					prtv("should accept input from USB device " + devInf[i].getName() + "(" + i + ") ");
					// A USB input gets a transmitter feeding the piano panel and is opened at
					// once; with several USB inputs the last one found is kept.
					midiUSBDevIn.getTransmitter().setReceiver(extendedPianoPanel);
					midiUSBDevIn.open();
				} else if (isOutputDev && isUSBDev) {

					midiUSBDevOut = dev;
					prtv("can send messages to USB device " + devInf[i].getName() + "(" + i + ") ");
				} else
					try {
						sequencer = (Sequencer) dev;
						isSequencer = true;
					} catch (Exception e) {
						isSequencer = false;
					}

				try {
					Synthesizer synth = (Synthesizer) dev;
					isSynthesizer = true;
					// Only a synthesizer with a default soundbank is taken, and only the first
					// such one, since later ones find synthesizer already set; it is opened and
					// its receiver becomes the output.
					if (synth.getDefaultSoundbank() != null) {
						prtv("Synthesizer found: " + devInf[i].getName());
						if (synthesizer == null) {
							prtv("dev panel: setting static synthesizer to" + synth);
							synthesizer = synth;
							synthesizer.open();
							receiver = synthesizer.getReceiver();
						}
					}
				} catch (Exception e) {
					isSynthesizer = false;
				}
				prt(i + "\t" + isOutputDev + "\t" + isInputDev + "\t" + isUSBDev + "\t" + isSequencer + "\t" + isSynthesizer + "\t" + devInf[i].getName());
			} catch (Exception e) {
				prtv(e);
			}
		}
		prt("----------------------------------------------------------------------");
	}

	public void resyncUSB() {
		// midiUSBDevIn stays null when no USB input was found. Closing and reopening re-attaches
		// its transmitter to the piano panel.
		if (midiUSBDevIn != null && midiUSBDevIn.isOpen()) {
			midiUSBDevIn.close();
			try {
				midiUSBDevIn.getTransmitter().setReceiver(extendedPianoPanel);
				midiUSBDevIn.open();
			} catch (MidiUnavailableException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when there is no USB output or it cannot supply a receiver.
	 */
	public Receiver getUSBReceiver() {
		if (midiUSBDevOut == null)
			return null;
		try {
			return midiUSBDevOut.getReceiver();
		} catch (MidiUnavailableException e) {
			prt(e);
		}
		return null;
	}

	public void getNewMidiDevice() {
		try {
			// A label containing USB in any case selects midiUSBDevOut instead of a devs lookup.
			if (((String) receiverComboBox.getSelectedItem()).toUpperCase().contains("USB")) {
				if (midiUSBDevIn != null) {
					// The USB input is closed first; if it still reports open, a 200 ms pause
					// gives it time.
					midiUSBDevIn.close();
					if (midiUSBDevIn.isOpen()) {
						p("midi from usb still open");
						Thread.sleep(200);
					}
				}
				// Errors are ignored because receiver and oldDev can still be null before the
				// first switch.
				try {
					receiver.close();
				} catch (Exception e) {
				}
				try {
					oldDev.close();
				} catch (Exception e) {
				}
				oldDev = midiUSBDevOut;
				receiver = oldDev.getReceiver();
			} else { // Output
				try {
					receiver.close();
				} catch (Exception e) {
					prt(e);
				}
				try {
					oldDev.close();
				} catch (Exception e) {
					prt(e);
				}
				// The selected label is the devs key written by getDevices.
				oldDev = devs.get(receiverComboBox.getSelectedItem());
				receiver = oldDev.getReceiver();
				// After moving to a non-USB output, USB input is routed back to the piano panel
				// through one new transmitter; the earlier ones are closed.
				if (midiUSBDevIn != null) {
					for (Transmitter t : midiUSBDevIn.getTransmitters())
						t.close();
					midiUSBDevIn.getTransmitter().setReceiver(extendedPianoPanel);
					midiUSBDevIn.open();
				}
			}
			oldDev.open();
			// substring(2) drops the index and space for one-digit indices, so "3 Gervill" logs
			// Gervill, while "12 Port" would log " Port" with a leading space.
			p("changed Synthesizer/Soundbank to "
					+ ((String) receiverComboBox.getSelectedItem()).substring(2));
			resetSynth(false);
		} catch (Exception e) {
			e.printStackTrace();
			prt(e);
		}
	}

	public Sequencer getSequencer() {
		return sequencer;
	}

	public void close() {
	}

	/**
	 * Closes every transmitter of the open USB input and opens one new transmitter sending to
	 * receiver; nothing happens when no USB input is open.
	 */
	public void switchUSBReceiver(Receiver receiver) {
		if (midiUSBDevIn != null && midiUSBDevIn.isOpen()) {
			try {
				for (Transmitter t : midiUSBDevIn.getTransmitters())
					t.close();
				midiUSBDevIn.getTransmitter().setReceiver(receiver);
			} catch (MidiUnavailableException e) {
				prt(e);
			}
		}
	}

	/**
	 * Each close has its own try, so a null or failing resource does not keep the later ones from
	 * closing.
	 */
	public void stop() {
		try {
			sequencer.close();
		} catch (Exception e) {
		}
		try {
			transmitter.close();
		} catch (Exception e) {
		}
		try {
			midiUSBDevIn.close();
		} catch (Exception e) {
		}
		try {
			midiUSBDevOut.close();
		} catch (Exception e) {
		}
		try {
			oldDev.close();
		} catch (Exception e) {
		}
	}

}
