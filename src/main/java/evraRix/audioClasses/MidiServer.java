/*
 * Runs a TCP server on port 2000 that takes up to three named clients and turns each text line
 * "a,b,c" into a MIDI short message on channel index 15, sent to the receiver given through
 * setReceiver. init builds the panel: a list of local non-loopback addresses, start and halt
 * buttons, and one row per client slot holding a name field, the client address and a disconnect
 * button. start runs an accept loop on its own thread. Each accepted client must send a name line
 * first, which picks a slot, and newthread then reads that client on a further thread. The
 * connectionStop flags and currentConnections are shared by all these threads, and setReceiver
 * must be called before start or no server thread is created.
 */
package evraRix.audioClasses;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import evraRix.EvraRixPanel;

/**
 * The panel is its own listener for the start, halt and disconnect buttons, told apart by their
 * action commands.
 */
public class MidiServer extends EvraRixPanel implements ActionListener {

	private static final long serialVersionUID = 114L;

	/**
	 * A true flag marks a slot as free or asked to stop. The accept loop clears it when a client
	 * takes the slot, and the client thread sets it again when it ends.
	 */
	boolean[] connectionStop;
	boolean stop;
	Receiver receiver;
	ServerSocket serversocket;
	Socket socket;
	/**
	 * This count is raised by the accept thread and lowered in each client thread's finally block.
	 */
	int currentConnections = 0;
	Stack<Integer> stack = new Stack<>();
	/**
	 * This field is shared as a loop counter by init and setCompBackground, and as a slot index by
	 * actionPerformed.
	 */
	int i;
	/**
	 * stop() connects to this same port to wake the accept loop.
	 */
	final int port = 2000;
	int breit = 550;
	int hoch = 200;
	String sprache;
	private Border blackline = BorderFactory.createLineBorder(Color.black, 1);
	JButton start;
	JButton halt;
	JButton connect;
	JButton acceptConnect;
	JLabel title;
	JLabel statusOut;
	JLabel statusIn;
	JLabel localIP;
	boolean serverIsRunning = false;
	JComboBox adressesCB;
	int maxClients = 3;
	Socket[] clientSocket;
	JPanel connectionsPanel;
	JTextField[] nameTF;
	JLabel[] clientIPLabel;
	JButton[] disconnectBut;
	Pattern pattern = Pattern.compile("^[A-Za-z\\.,-_@#\\§&!?><]+$");

	public void init() {
		setLayout(null);
		setSize(new Dimension(breit, hoch));
		setBorder(blackline);
		title = new JLabel(get("ms04"));
		localIP = new JLabel(get("ms05"));
		start = new JButton(get("ms00"));
		halt = new JButton(get("ms01"));
		halt.setEnabled(false);
		statusIn = new JLabel(get("ms03"));

		// Tabellenlayout

		title.setBounds(10, 10, 300, 20);
		add(title);
		getIPs();
		adressesCB.setBounds(10, 35, breit - 25, 20);
		add(adressesCB);

		start.setBounds(10, 60, 150, 20);
		halt.setBounds(165, 60, 150, 20);
		add(start);
		add(halt);
		start.addActionListener(this);
		halt.addActionListener(this);
		start.setActionCommand("start");
		halt.setActionCommand("halt");
		// There is one header row plus one row per slot, so three slots give four rows.
		connectionsPanel = new JPanel(new GridLayout(maxClients + 1, 4));
		connectionsPanel.setBounds(10, 100, breit - 25, hoch - 110);
		nameTF = new JTextField[maxClients];
		clientIPLabel = new JLabel[maxClients];
		disconnectBut = new JButton[maxClients];
		clientSocket = new Socket[maxClients];
		connectionStop = new boolean[maxClients];
		connectionsPanel.add(new JLabel(" " + get("ms07")));
		connectionsPanel.add(new JLabel(" " + get("ms08")));
		connectionsPanel.add(new JLabel(""));
		for (i = 0; i < maxClients; i++) {
			connectionStop[i] = true;
			nameTF[i] = new JTextField(15);
			// Slot fields are prefilled from the properties server.pwd0, server.pwd1 and so on. A
			// client whose first line matches one of these texts gets that slot.
			String pwd = ("server.pwd" + i);
			nameTF[i].setText(getProperty(pwd));
			clientIPLabel[i] = new JLabel("", SwingConstants.CENTER);
			disconnectBut[i] = new JButton("disconnect");
			disconnectBut[i].setEnabled(false);
			// The slot index serves as the action command, so actionPerformed can parse it back.
			disconnectBut[i].setActionCommand("" + i);
			disconnectBut[i].addActionListener(this);
			connectionsPanel.add(nameTF[i]);
			connectionsPanel.add(clientIPLabel[i]);
			connectionsPanel.add(disconnectBut[i]);
		}
		add(connectionsPanel);
	}

	private void start() {
		if (receiver != null) {
			Runnable run = new Runnable() {
				public void run() {
					try {
						serversocket = new ServerSocket(port);
						prt(get("ms02"));
						while (!stop) {
							// accept blocks here. stop() wakes it with a loopback connection, and
							// the stop check below then leaves the loop.
							socket = serversocket.accept();
							socket.setReceiveBufferSize(64);
							if (stop) {
								break;
							}
							BufferedReader rd;
							rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
							int threadnum = 0;
							String name;
							// a client that drops its connection or sends no name within 5 s is
							// closed, and the server waits for the next one
							try {
								socket.setSoTimeout(5000);
								name = rd.readLine();
								socket.setSoTimeout(0);
							} catch (IOException e) {
								prt(e);
								socket.close();
								continue;
							}
							boolean ok = false;
							// A null name (the client closed the stream) or a name shorter than
							// two characters is rejected.
							if (name == null || name.length() < 2) {
								socket.close();
								continue;
							}
							// The first pass looks for a free slot whose field equals the name,
							// and !ok keeps only the first match. For fields "dr1","","" and the
							// name "dr1", slot 0 is chosen.
							for (int i = 0; i < maxClients; i++) {
								if (nameTF[i].getText().trim().equals(name.trim()) && connectionStop[i] && !ok) {
									threadnum = i;
									connectionStop[i] = false;
									ok = true;
								}
							}
							if (!ok) {
								// The second pass takes the first free slot with an empty field.
								// newthread then writes the name into that field, so later logins
								// must use the same name.
								for (int i = 0; i < maxClients; i++) {
									if (nameTF[i].getText().trim().equals("") && connectionStop[i] && !ok) {
										threadnum = i;
										connectionStop[i] = false;
										ok = true;
									}
								}
							}

							if (currentConnections < maxClients && ok) {
								socket.setReceiveBufferSize(64);
								if (stop) {
									break;
								}
								currentConnections++;
								newthread(socket, rd, name, threadnum);
								// The printed slot number is the connection count, not the slot
								// index.
								prt(name + " " + get("ms09") + " " + socket.getInetAddress().toString().substring(1)
										+ " port " + socket.getPort() + " slot " + currentConnections);
							} else {
								prt(" " + get("ms06") + socket.getInetAddress().toString().substring(1));
								socket.close();
							}
						}
						// This is reached after a break, so it closes the last accepted socket,
						// which is normally the wake-up connection from stop().
						socket.close();
						socket = null;
						serversocket.close();
						prt("server shutdown successfull");
					} catch (Exception e) {
						prt(e);
						try {
							serversocket.close();
						} catch (Exception e1) {
						}
					}
				}
			};
			new Thread(run).start();
		}
	}

	private void newthread(Socket socket, BufferedReader rd, String name, int threadnum) {
		Runnable run = new Runnable() {
			public void run() {
				ShortMessage shortM = new ShortMessage();
				String str;
				int fehler = 0;
				try {
					clientSocket[threadnum] = socket;
					disconnectBut[threadnum].setEnabled(true);
					clientIPLabel[threadnum].setText(clientSocket[threadnum].getInetAddress().toString().substring(1));
					nameTF[threadnum].setText(name);
					// Reading ends at end of stream, when the slot's stop flag is set, or after
					// ten bad lines.
					while ((str = rd.readLine()) != null && !connectionStop[threadnum] && fehler < 10) {
						// For "144,60,100", the message gets command 144, data 60 and data 100 on
						// channel index 15.
						String msg[] = str.split(",");
						try {
							// A non-number, a line with fewer than three fields, or values the
							// message rejects all land in the catch and count as one error.
							shortM.setMessage(Integer.parseInt(msg[0]), 15, Integer.parseInt(msg[1]),
									Integer.parseInt(msg[2]));
							receiver.send(shortM, -1);
						} catch (Exception e) {
							prt("falsches Format");
							fehler++;
						}
					}
				} catch (Exception e) {
					prt(e.getMessage());
				} finally {
					try {
						// This cleanup runs however the loop ends. It frees the slot and resets
						// its row so a new client can take it.
						currentConnections--;
						rd.close();
						clientSocket[threadnum].close();
						prt(" user " + name + " from " + socket.getInetAddress().toString().substring(1) + " port "
								+ socket.getPort() + " disconnected");
						clientIPLabel[threadnum].setText("");
						disconnectBut[threadnum].setEnabled(false);
						connectionStop[threadnum] = true;
					} catch (IOException e) {
					}
				}
			}
		};
		new Thread(run).start();
	}

	public void setReceiver(Receiver rcv) {
		this.receiver = rcv;
	}

	public void stop() {
		if (!stop) {
			try {
				// Closing each client socket makes its blocked readLine throw, which ends that
				// client thread.
				for (int i = 0; i < connectionStop.length; i++)
					stop(i);
			} catch (Exception e) {
			}
			try {
				serverIsRunning = true;
				if (serverIsRunning) {
					stop = true;
					// connect to the own server once so the blocking accept() returns
					InetAddress addr = InetAddress.getLoopbackAddress();
					SocketAddress sockaddr = new InetSocketAddress(addr, port);
					// Create an unbound socket
					Socket sock = new Socket();
					int timeoutMs = 1000;
					sock.connect(sockaddr, timeoutMs);
					char c = 26;
					sock.getOutputStream().write(c);
					sock.getOutputStream().flush();
					Thread.sleep(200);
					sock.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The flag is set before the socket is closed, so the client loop stops at its next check even
	 * when no read fails.
	 */
	public void stop(int i) {
		connectionStop[i] = true;
		try {
			if (clientSocket[i] != null)
				clientSocket[i].close();
		} catch (IOException e) {
		}
	}

	/**
	 * Each entry joins all of an interface's addresses, then " on " and its display name cut to 35
	 * characters. substring(1) drops the entry's first character, which is the leading "/" of the
	 * address text.
	 */
	private void getIPs() {
		Vector<String> v = new Vector<>();
		StringBuffer buf = new StringBuffer();
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netint : Collections.list(e)) {
				Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
				for (InetAddress inetAddress : Collections.list(inetAddresses)) {
					buf.append(inetAddress);
				}
				String s = netint.getDisplayName();
				if (s.length() < 36)
					buf.append(" on " + s);
				else
					buf.append("  on  " + s.substring(0, 35));
				// Interfaces whose text contains "loopback" in any letter case are left out of the
				// list.
				if (!buf.toString().toLowerCase().contains("loopback"))
					v.add(buf.toString().substring(1));
				buf = new StringBuffer();
			}

		} catch (Exception e) {
		}
		adressesCB = new JComboBox<>(v);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("start")) {

			stop = false;
			serverIsRunning = true;
			start.setEnabled(false);
			start();
			halt.setEnabled(true);
			adressesCB.setEnabled(false);
		} else if (e.getActionCommand().equals("halt")) {
			halt.setEnabled(false);
			serverIsRunning = false;
			stop();
			start.setEnabled(true);
			adressesCB.setEnabled(true);
		} else {
			try {
				// Any other command comes from a disconnect button and holds a slot index. Text
				// that does not parse is ignored.
				i = Integer.parseInt(e.getActionCommand());
				stop(i);
			} catch (Exception ex) {

			}
		}
	}

	public void setCompBackground(Color c) {
		super.setBackground(c);
		connectionsPanel.setBackground(c);
		for (i = 0; i < maxClients; i++) {
			clientIPLabel[i].setBackground(c);
		}
	}

	/**
	 * Only the stored width and height change, and init reads them, so this must be called before
	 * init to affect the layout.
	 */
	public void setSize(int x, int y) {
		breit = x;
		hoch = y;
	}

}
