/*
 * Demonstrates an extension panel that, while its toggle button is active, stands in front of the
 * player panel's direct receiver and the USB input. It counts each MIDI message and forwards it to
 * the receiver it displaced. Activation starts a background worker that refreshes the count label
 * every 300 ms until the button is turned off, and deactivation passes null to both switch
 * methods.
 */
package evraRix.audioClasses;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.List;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import evraRix.EvraRixPanel;

/**
 *
 * class which shows how to make usage of class 'EvraRixPanel' and write your own extension for EvraRix.
 */

public class ExampleExtension extends EvraRixPanel implements Receiver, ActionListener {
	private static final long serialVersionUID = 112L;
	boolean active = false;
	JToggleButton jb;
	/**
	 * Counts messages since the panel was created; deactivation does not reset it.
	 */
	int messages = 0;
	/**
	 * Pads the count to seven digits, so 42 shows as 0000042.
	 */
	DecimalFormat df7 = new DecimalFormat("#0000000");
	JLabel messagesReceived;
	JLabel header;
	/**
	 * Receiver returned by switchDirectReceiver on activation; every message is passed on to it.
	 */
	Receiver thisPanelsReceiver;

	/**
	 * Configures the panel before it gets shown.
	 */
	public void init() {
		JLabel description = new JLabel(get("ee01"));
		messagesReceived = new JLabel(get("ee03"), SwingConstants.RIGHT);
		header = new JLabel(get("ee04"));

		if (setContext) {
			messagesReceived.getAccessibleContext().setAccessibleName(get("ee01"));
			messagesReceived.getAccessibleContext().setAccessibleDescription(get("ee02"));
		}
		if (setTTT)
			messagesReceived.setToolTipText(get("ee02"));
		jb = new JToggleButton("inactive");
		jb.setBorder(blackline);
		jb.addActionListener(this);
		// Four columns and eight rows; the -1 entries take the remaining space.
		double[][] tableLayout = { { -1, 140, 100, -1 }, { 10, 25, -1, 25, 10, 25, -1, 35 } };
		setLayout(new TableLayout(tableLayout));
		add(header, "1,1,2,1");
		add(description, "1,3,1,3");
		add(messagesReceived, "2,3,1,3");
		add(jb, "2,5,2,5");
		messagesReceived.setForeground(channelColor[0]);
		header.setOpaque(true);
		header.setBackground(channelColor[12]);
	}

	/**
	 * Counts every received MIDI message and forwards it to the receiver
	 * that this panel temporarily replaced.
	 */
	@Override
	public void send(MidiMessage message, long timeStamp) {
		messages++;
		try {
			// With no forward target this call throws and the message is only counted.
			thisPanelsReceiver.send(message, timeStamp);
		} catch (Exception e) {
			// no receiver
		}
	}

	@Override
	public void close() {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		active = !active;
		if (active) {
			startUpdateProcess();
			// Both switch calls route incoming messages to send above.
			thisPanelsReceiver = playerPanel.switchDirectReceiver(this);
			devicesPanel.switchUSBReceiver(this);
			prtS("activated - temporarily replaced PianoPanel in PlayerPanel Java Class and then "
					+ "forwarding MIDI events to real PianoPanel ");
			jb.setText("active");
		} else if (!active) {
			playerPanel.switchDirectReceiver(null);
			devicesPanel.switchUSBReceiver(null);
			prtS("inactivated");
			jb.setText("inactive");
		}

	}

	private void startUpdateProcess() {
		SwingWorker<Object, Integer> worker = new SwingWorker<Object, Integer>() {

			@Override
			public Object doInBackground() {
				// Runs while active stays true, so deactivation ends the loop at its next wake-up
				// unless the panel has been activated again.
				while (active) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						return null;
					}
					// The published value is unused; process only reads messages, on the event
					// thread.
					publish(0);
				}
				return null;
			}

			@Override
			protected void process(List<Integer> newPos) {
				messagesReceived.setText(df7.format(messages));
			}
		};
		worker.execute();
	}

}
