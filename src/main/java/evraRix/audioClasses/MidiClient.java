/*
 * Panel of maxServers rows, each with a host field, a second text field and a connect button. A
 * button opens a TCP connection to port 2000 on that host, sends the second field's text as the
 * first line and then toggles to disconnect. Other code sends data through the arrays returned by
 * getWriter and getConnected. init must run before any other method, because it creates every
 * array.
 */
package evraRix.audioClasses;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;

import evraRix.EvraRixPanel;

public class MidiClient extends EvraRixPanel implements 	ActionListener {
	private static final long serialVersionUID = 114L;
	/**
	 * i is a field shared as the loop index in init and check and as the row index in
	 * actionPerformed.
	 */
	int breit=550,hoch=200,i;
	String language;
	private Border blackline = BorderFactory.createLineBorder(Color.black,1);	
	JLabel title;
	JLabel[] columnTitle;
	BufferedWriter[] writer;
	Socket[] socket;
	int maxServers=3;
    JPanel connectionsPanel;
	JTextField[] nameTF,remoteIPTF;
	JButton[] connectBut;
	boolean[] connected;

    public void init() {
  	    UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE); //  enter in textfield > klick on jbutton
        setLayout(null);
        setSize(new Dimension(breit,hoch));
        setBorder(blackline);
        title =new JLabel(get("mc00"));
        title.setBounds(10,10,300,20);
        add(title);
        //presetting arrays
		writer=new BufferedWriter[maxServers];
		socket=new Socket[maxServers];
		// One header row plus one row per server, with three components added per row.
		connectionsPanel=new JPanel(new GridLayout(maxServers+1,4));
		columnTitle=new JLabel[3];
		columnTitle[0]=new JLabel(get("mc03"));
		columnTitle[1]= new JLabel(get("mc04"));
		columnTitle[2]= new JLabel(""); //connectBut gets his label later
		connectionsPanel.add(columnTitle[0]);
		connectionsPanel.add(columnTitle[1]);
		connectionsPanel.add(columnTitle[2]);
		remoteIPTF=new JTextField[maxServers];
		nameTF=new JTextField[maxServers];
		connectBut=new JButton[maxServers];
		connected=new boolean[maxServers];
        for(i=0;i<maxServers;i++) { // creating all jtextfields for server connections
            connected[i]=false;
            // IP-TEXTFIELD
        	remoteIPTF[i]=new JTextField("");
            // Fields start with the stored properties client.ip0, client.pwd0 and so on.
            remoteIPTF[i].setText(getProperty("client.ip"+i));
            remoteIPTF[i].addActionListener(this);
            remoteIPTF[i].setActionCommand("tf");
            //PASSWORD
            nameTF[i]=new JTextField(15);
            nameTF[i].addActionListener(this);
            nameTF[i].setActionCommand("tf");
            nameTF[i].setText(getProperty("client.pwd"+i));
            //CONNECT
            connectBut[i]=new JButton(get("mc01"));
            connectBut[i].setEnabled(false);
            // The button's action command is its row index, parsed in actionPerformed; the text
            // fields use "tf".
            connectBut[i].setActionCommand(""+i);
            connectBut[i].addActionListener(this);
            //ADD TO PANEL
            connectionsPanel.add(remoteIPTF[i]);
            connectionsPanel.add(nameTF[i]);
            connectionsPanel.add(connectBut[i]);
        }//for
        connectionsPanel.setBounds(10,100,breit-25,hoch-110);
        add(connectionsPanel);        
		// Enables buttons for rows already filled in from the properties.
		check();
    }//init
    public boolean checkIP(String ip){
        Socket socket;
        for (int i=0;i<this.socket.length;i++){
            socket=this.socket[i];
            
            
        }
        return false;
    }
	/**
	 * On success the host and second fields are locked and the button is relabeled with mc02.
	 */
	public void newConnection(int i){
    	try {
	        InetAddress addr = InetAddress.getByName(remoteIPTF[i].getText().trim());
	        int port = 2000;
	        SocketAddress sockaddr = new InetSocketAddress(addr, port);   
            socket[i] = new Socket();
	        int timeoutMs = 2000; // 2 Sekunden
            socket[i].connect(sockaddr, timeoutMs);
            // connection build from now !
    	    prt("new Connection: "+i);
    	    writer[i]=new BufferedWriter(new OutputStreamWriter(socket[i].getOutputStream()));
    	    writer[i].write(nameTF[i].getText().trim()+'\n');
		    writer[i].flush();		
    	    connected[i]=true;
    	    alert();
    	    remoteIPTF[i].setEnabled(false);
    	    nameTF[i].setEnabled(false);
    	    connectBut[i].setText(get("mc02"));
    	    connectBut[i].setMnemonic('\n');
    	}catch(IOException e){
    	    prt(e);
    	    // On a failed connect, killConnection changes nothing, because connected[i] is still
    	    // false at that point, so the socket is closed here.
    	    try { socket[i].close(); } catch (IOException e1) {}
    	    killConnection(i);
    	}
	}
	public void killConnection(int i){
	    // On disconnect it sends the line "192,1,0" and then this value as a single character
	    // before closing.
	    char c=26;
	    // Rows that are not connected are skipped, so stop can call this for every row.
	    if (connected[i]) {
		    try{
		      	writer[i].write("192,1,0\n");
			    writer[i].flush();
		      	writer[i].write(c); 
			    writer[i].flush();
		      writer[i].close();	
		    }catch (Exception ee){prt(ee);}
		    // closed also when the peer has gone and the writes above failed
		    try { socket[i].close(); } catch (IOException e) {}
		    connected[i]=false;
		    alert();
	    	remoteIPTF[i].setEnabled(true);
	    	nameTF[i].setEnabled(true);
	    	connectBut[i].setText(get("mc01"));
	    }
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Enter in a text field only re-checks the rows; any other command is a row index that
		// toggles that row's connection.
		if (e.getActionCommand().equals("tf")) {
			check();
		}else {
			try {
			    i =Integer.parseInt(e.getActionCommand());
			    if (connected[i]){
			    	killConnection(i);
			    }else {
			        newConnection(i);
			    }
			}catch (Exception e1) {}
		}
	}
	public void check() {
		for(i=0;i<maxServers;i++) {
			// A row is enabled when the second field has at least two non-blank characters and the
			// host field is not empty; "a" keeps it disabled.
			if( nameTF[i].getText().trim().length()>1 && 
		    	remoteIPTF[i].getText().trim().length()>0 ) {
				connectBut[i].setEnabled(true);
				if (!connected[i]){
				    // Focus moves to the button, so with defaultButtonFollowsFocus a following
				    // Enter presses it.
				    connectBut[i].requestFocus();
				}
			}else {
			    connectBut[i].setEnabled(false);
			}
		}
	}
	public void setCompBackground(Color c){
		super.setBackground(c);
		connectionsPanel.setBackground(c);
	}
	/**
	 * Only stores the size that init uses for its layout, so it must be called before init to take
	 * effect.
	 */
	public void setSize(int x,int y){
	    breit=x;
	    hoch=y;		
	}
	/**
	 * Returns the live arrays; entries for rows never connected are null.
	 */
	public BufferedWriter[] getWriter() {
	    return writer;
	}
	public boolean[] getConnected() {
	    return connected;
	}
  	public void stop(){ //stop app
  		for (int i=0;i<maxServers;i++){
  			killConnection(i);
  		}
  	}
	
}//class
