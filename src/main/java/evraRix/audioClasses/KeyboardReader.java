/*
 * Turns PC key presses into MIDI note messages sent to a Receiver, using a configurable layout of
 * left-hand and right-hand keys. keyPressed puts the mapped note into a shared queue. Each of the
 * worker threads started by threadsStarten polls that queue through the synchronized
 * getKeyPressed, sends a note-on and records itself in midiThreadHash. keyReleased looks up that
 * thread and hands the note to the thread's own queue in q, so the note-off is sent by the same
 * thread that sent the note-on. A stop flag ends the workers and the focus thread.
 */
package evraRix.audioClasses;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import evraRix.EvraRixPanel;

public class KeyboardReader extends EvraRixPanel implements KeyListener, ActionListener {
  private static final long serialVersionUID = 114L;  
  Properties p = new Properties();
  String language;
  
  /**
   * Number of worker threads, and the size of q; init sizes q from this value, so setThreads must
   * be called before init.
   */
  int threads;
  Receiver receiver;
  ShortMessage shortM = new ShortMessage();  
  boolean stop = false;
  public JTextArea focusMe;
  Border blackline = BorderFactory.createLineBorder(Color.black, 1);  
 
	private Border greyline2 = BorderFactory.createLineBorder(Color.LIGHT_GRAY, 5);
  
  JLabel rechteHand = new JLabel();
  JLabel linkeHand = new JLabel();
  JButton starten, stoppen;
  int grundton = 60;
  /**
   * Semitone steps between neighbouring keys, read at indices 1 to 8; delta[1] stays 0, so the
   * first mapped key sounds grundton itself, and steps 2,2,1,2,2,2,1 form a major scale.
   */
  public int[] delta = new int[9];
  
  String[] linkeTasten, rechteTasten;
  Hashtable<String,Integer> keysBoardMapping = new Hashtable<String, Integer>();
  /**
   * Pressed notes not yet claimed by a worker; keyPressed and getKeyPressed reach it only while
   * holding this object's monitor.
   */
  Queue<Integer> queue = new LinkedList<Integer>();
  Queue<Integer> tonAus = new LinkedList<Integer>();
  /**
   * Maps a note to the index of the thread that sent its note-on.
   */
  Hashtable<Integer, Integer> midiThreadHash = new Hashtable<Integer, Integer>();  
  Queue<Integer>[] q;

  int midiNum, midiNum2;  
  /**
   * Notes currently held; auto-repeat sends repeated keyPressed events, and add returns false for
   * a held note, so each press is queued once.
   */
  Set<Integer> aktiveToene = new HashSet<Integer>();
  Hashtable<String, String> sprachMappings = new Hashtable<String, String>();
  String[] sprachen;
  JComboBox combobox;
  int breit = 200;
  int hoch = 160;
  
  public KeyboardReader(){  
    delta[2]=2; delta[3]=2; delta[4]=1; delta[5]=2; delta[6]=2; delta[7]=2; delta[8]=1;  
    threads = 5;
  }
  
  public void setThreads(int threads){
    this.threads= threads;
  }
  
  
  
  public void init(){
    double[][] d = {{-1, breit, -1},
                    { -1, hoch, -1}};
    // TableLayout treats -1 as fill, so innerpanel sits centred in a fixed cell of breit by hoch
    // pixels.
    setLayout(new TableLayout(d));

    TitledBorder titledBorder = BorderFactory.createTitledBorder(get("kr00"));
		titledBorder.setTitleColor(Color.black);
    JPanel innerpanel = new JPanel(new GridLayout(4,1));
    innerpanel.setBorder(titledBorder);
    
    JPanel startstop = new JPanel(new GridLayout(1,2));
    starten = new JButton("start");
    stoppen = new JButton("stop");
    starten.addActionListener(this);
    starten.setActionCommand("starten");    
    stoppen.addActionListener(this);
    stoppen.setActionCommand("stoppen");       
    stoppen.setEnabled(false);
    starten.setEnabled(true);
    starten.setToolTipText(get("kr03"));
    starten.setBorder(greyline2);
    stoppen.setBorder(greyline2);
    startstop.add(starten);
    startstop.add(stoppen);    
    
    //get all keyboard mappings from properties as PCkeyboards.xxx:
    getMappings();        
    // Layouts appear in the Hashtable's key order, so whichever key it yields first is
    // preselected.
    sprachen = new String[sprachMappings.size()];
    int i=0;
    for (String s : sprachMappings.keySet()){
      sprachen[i]=s; ++i;
    }
    combobox = new JComboBox(sprachen);
    combobox.setSelectedIndex(0);    
    combobox.addActionListener(this);
    combobox.setActionCommand("combobox");
    combobox.setBorder(greyline2);
    
    linkeHand.setBorder(greyline2);
    rechteHand.setBorder(greyline2);
    
    innerpanel.add(startstop);
    innerpanel.add(combobox);
    innerpanel.add(linkeHand);
    innerpanel.add(rechteHand);
    
    add(innerpanel,"1,1,1,1");        
    
    focusMe = new JTextArea(10,1);
    // changeKeyboard needs the combobox and both hand labels built above, and builds the key
    // mapping before any thread can start.
    changeKeyboard();
    setReceiver(null);
    
    q = new Queue[threads];    
  }
  
  
  private void getMappings(){
    try{
    // Each property under the PCkeyboards prefix holds one layout: left-hand keys, then "#", then
    // right-hand keys, comma separated.
    Vector<String> v = super.getAllProperties("PCkeyboards");
    for (String s:v)
      sprachMappings.put(s,EvraRixPanel.getProperty("PCkeyboards."+s));
    }catch(Exception e){
      // The built-in layouts are used only when reading the properties throws.
      prt(e);
      sprachMappings.put("english","1,2,3,4,5,t,g,b, #h,y,7,8,9,0,-,[");
      sprachMappings.put("deutsch","1,2,3,4,5,t,g,b, #h,z,7,8,9,0,ß,ü");
      sprachMappings.put("suisse","1,2,3,4,5,t,g,b, #h,z,7,8,9,0,p,ö");
      System.out.println("loaded english/german keyboard mappings as default");
    }    
  }
  
	/** Startet die Threads, die gedrueckte Tasten als Note-On und losgelassene als Note-Off senden. */
  private void threadsStarten(final int threads){
    stop = false;
    final Runnable[] t = new Runnable[threads];
    super.setReturnFocus(focusMe);
    focusMe.addKeyListener(this);
    for (int i =0; i<threads; i++){    
    final int ii=i;
      t[i]= new Runnable(){
        public void run(){
          int midiOn=0, midiOff=0;
          ShortMessage shortM = new ShortMessage();
          // Each thread creates its own queue when it starts, so q[ii] is null until that thread
          // has run. The event thread adds to it while this thread takes from it.
          q[ii] = new ConcurrentLinkedQueue<Integer>();
          prtv("PC keyboard thread "+ii+" started");
          // Each pass sleeps 25 ms, sends at most one new note-on and then at most one pending
          // note-off from this thread's own queue.
          while (!stop){
            try{
              Thread.sleep(25);
              midiOn = 0; 
              midiOn = getKeyPressed(ii);
              if (midiOn>0){
                try{
                  // A note-on on channel 0; each thread has its own shortM.
                  shortM.setMessage(ShortMessage.NOTE_ON, 0, midiOn, 80);
                  receiver.send(shortM, -1);
                } catch (InvalidMidiDataException e) {                  
                }
              }
            }catch(InterruptedException e){
            }
            try{
              if (!q[ii].isEmpty()){
                midiOff = q[ii].remove();
                try{
                  // A note-on with velocity 0 is the MIDI form of note-off.
                  shortM.setMessage(ShortMessage.NOTE_ON, 0, midiOff, 0);
                  receiver.send(shortM,-1);
                } catch (InvalidMidiDataException e) {
                  }
              }
            }      
            catch(Exception e){}        
          }
          prtv("PC keyboard thread "+ii+" stopped");
        }
      };//runnable
      new Thread(t[i]).start();
      returnFocusToKeyboard();
    }
  }
  
  private void requestFocusThread(){
    Runnable run = new Runnable(){
      public void run(){
        // Every 2 seconds, until stopped, the keyboard focus is requested again.
        while (!stop){
          try {
            Thread.sleep(2000);
          } catch (InterruptedException e) {
          }
          focusToKeyboard();
        }
      }
    };
    new Thread(run).start();
  }
  
  public void focusToKeyboard(){
    returnFocusToKeyboard();
  }  
  
  public void threadsStoppen(){
    focusMe.removeKeyListener(this);
    super.setReturnFocus(null);
     // Workers see the flag at their next loop check, up to one 25 ms sleep later.
     stop=true;     
  }

  synchronized int getKeyPressed(int thread){
    // midiNum is a shared field, so it must be reset; a null queued for an unmapped key throws
    // when unboxed, is caught, and leaves 0, which callers treat as no note.
    midiNum = 0;//wichtig    
    try{
      if (!queue.isEmpty()){
        midiNum=queue.remove();
      }              
    }catch(NullPointerException e){}
    if (midiNum>0) midiThreadHash.put(midiNum, thread);
    return midiNum;
  }
  
  public synchronized void keyPressed(KeyEvent e) {    
    // An unmapped key gives null, which both the set and the queue accept, so null is queued and
    // later dropped by getKeyPressed.
    if (aktiveToene.add( keysBoardMapping.get(String.valueOf(e.getKeyChar())) ))
      queue.add(keysBoardMapping.get(String.valueOf(e.getKeyChar())));
  }
  
  public void keyReleased(KeyEvent e) {
    int num=0;
    // an unmapped key, such as a modifier, has no note to end
    if (keysBoardMapping.get(String.valueOf(e.getKeyChar())) == null) return;
    try{
      midiNum2 = keysBoardMapping.get(String.valueOf(e.getKeyChar()));
      tonAus.add(midiNum2);
      aktiveToene.remove(midiNum2);
      // If no worker has claimed the note yet, because the key was released within the polling
      // gap, get returns null and unboxing throws; the catch waits 40 ms and looks again.
      num= midiThreadHash.get(midiNum2);
      midiThreadHash.remove(midiNum2);
    }catch(NullPointerException ee){
      try{
        Thread.sleep(40);//to ensure thread has had the 1st note pressed
        num= midiThreadHash.get(midiNum2);
        midiThreadHash.remove(midiNum2);
      }    
     catch(NullPointerException | InterruptedException eee){}
    } 
    // If neither lookup found a thread, num is still 0 and thread 0 sends the note-off; the catch
    // also covers a queue its thread has not created yet.
    try{
    q[num].add(midiNum2);
    } catch (Exception ex){
      //if not enough simultaneity possible
    }
  }
    
  public void keyTyped(KeyEvent e) {  
    // Consuming typed characters makes Swing skip its key bindings, so the text area does not fill
    // with the played keys.
    e.consume();    
    }

  public void setReceiver(Receiver rcv){
    receiver=rcv;
    if (rcv==null)
      try{
        // With no receiver given, the inherited synthesizer's receiver is used; if that fails the
        // stop flag is set.
        receiver=synthesizer.getReceiver();
      } catch(Exception e){
          prt(e);
          stop();
      }
  }
  
  public void stop(){
    stop=true;    
  }  
  
  public void setGrundton(int newGrundton){
    grundton = newGrundton;
    keyBrdMapping();
  }
  
  public void setDelta(int[] d){
    // The caller's array is kept, not copied, and must have at least 9 entries.
    delta = d;
    keyBrdMapping();
  }

  public void changeKeyboard(){   
    // The default English string splits into left keys 1,2,3,4,5,t,g,b and a space, and right keys
    // h,y,7,8,9,0,-,[.
    String[] tasten = ( sprachMappings.get(combobox.getSelectedItem()) ).split("#");
    prt("PC keyboard layout set to "+combobox.getSelectedItem()+" : "+tasten[0]+"  "+tasten[1]);
    linkeTasten = tasten[0].split(",");
    rechteTasten = tasten[1].split(",");
    linkeHand.setText(get("kr02")+tasten[0]);
    rechteHand.setText(get("kr01")+tasten[1]);
    keyBrdMapping();
  }
  
  private void keyBrdMapping(){
    int startMidi=0;    
    keysBoardMapping.clear();    
//link1
    startMidi=grundton;
    // Left keys 1 to 8 climb from grundton; with grundton 60 and the default deltas, "2" gives 60,
    // "3" 62, "4" 64, "5" 65, "t" 67, "g" 69, "b" 71 and the space 72.
    for (int ii = 1; ii<9; ii++){
      keysBoardMapping.put(linkeTasten[ii], startMidi+delta[ii]);
      startMidi+=delta[ii];
    }
//mitt
    startMidi=grundton+12;    
    // Right keys start an octave higher; with grundton 60 "h" gives 72 and "[" gives 84.
    for (int ii = 0; ii<8; ii++){
      keysBoardMapping.put(rechteTasten[ii], startMidi+delta[ii+1]);
      startMidi+=delta[ii+1];
    }
//nach unten offen:
    startMidi=grundton;
    // The first left key lies one step of delta[8] below grundton; with the defaults "1" gives 60
    // minus 1, that is 59.
    keysBoardMapping.put(linkeTasten[0], startMidi-delta[8]);
    returnFocusToKeyboard();    
  }
  
  public JTextArea getFocusArea(){
    return focusMe;
  }
  
  public void actionPerformed(ActionEvent e){
    if (e.getActionCommand().equals("combobox")){
      changeKeyboard();
    }
    if (e.getActionCommand().equals("starten")){
      // Threads start before the focus thread, and both loops run until the stop flag is set.
      threadsStarten(threads);
      stoppen.setEnabled(true);
      starten.setEnabled(false);
      prt(get("kr04"));
      requestFocusThread();
    }
    if (e.getActionCommand().equals("stoppen")){
      threadsStoppen();
      stoppen.setEnabled(false);
      starten.setEnabled(true);
      prt(get("kr05"));
    }
    returnFocusToKeyboard();
  }
}
