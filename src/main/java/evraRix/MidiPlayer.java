/*
 * Builds and runs the main window of a MIDI tool. main makes the instance and calls init, which
 * wires the alert buttons to actionPerformed, builds the main panel and shows a JFrame on the
 * event dispatch thread. createMainPanel builds the piano and player panels, then createPanels
 * adds the remaining panels, most of them only when an EvraRixPanel property is "Y". Each alert
 * button is handed to a panel and carries an action command that actionPerformed routes to the
 * piano, pitch trainer, instruments or keyboard reader. Most built objects are also published in
 * static EvraRixPanel fields, and exit stops them before ending the JVM.
 */
package evraRix;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;

import evraRix.audioClasses.DevicesPanel;
import evraRix.audioClasses.ExampleExtension;
import evraRix.audioClasses.ExtendedPianoPanel;
import evraRix.audioClasses.InstrumentsPanel;
import evraRix.audioClasses.KeyboardReader;
import evraRix.audioClasses.LyricsControlPanel;
import evraRix.audioClasses.LyricsJTextPane;
import evraRix.audioClasses.LyricsSlickPanel;
import evraRix.audioClasses.MetronomePanel;
import evraRix.audioClasses.MidiClient;
import evraRix.audioClasses.MidiServer;
import evraRix.audioClasses.PitchTrainerPanel;
import evraRix.audioClasses.PlayList;
import evraRix.audioClasses.PlayerPanel;
import evraRix.audioClasses.SequenceAnalyser;
import evraRix.helperClasses.Printer;
import evraRix.helperClasses.StatusLine;

/** Hauptpanel in dem sich alle anderen Panels befinden.
 *   */
public class MidiPlayer implements ActionListener, ChangeListener {

  // Look and Feel
  int lookAndFeel = 0; // 0 metal  1 windows   2 benutzer
  boolean midiEnabled = true;
  boolean stop = false;

  /**
   * Created only inside the Runnable that init queues on the event dispatch thread, so it is null
   * until that has run.
   */
  private JFrame frame;

  /**
   * Shared background color; every panel built here receives it through getBgCol.
   */
  private Color bgCol = new Color(211, 206, 200);
  /**
   * Handed to the piano panel as its alert button; its command "tonartPanel" copies tonality into
   * the keyboard reader, and createPanels clicks it once so the first values get there.
   */
  private JButton tonalityAlertButton = new JButton();
  private JButton devicesAlertButton = new JButton();
  private JButton instrumentAlertButton = new JButton();
  /**
   * Given to the piano panel as its right click button; its command makes the pitch trainer start
   * a test.
   */
  private JButton pitchTrainerRightClickAlertButton = new JButton();
  private JButton pitchTrainerLeftClickAlertButton = new JButton();
  /**
   * Given to the MIDI client panel; its command "Client" refreshes the piano's connection state.
   */
  private JButton clientConnectionButton = new JButton();
  private JButton serverConnectionButton = new JButton();
  private JButton playerAlertButton = new JButton();
  /**
   * Given to the lyrics control panel; its command "exchangePanels" swaps the piano and the lyrics
   * pane.
   */
  private JButton switchPanelAlertButton = new JButton();
  private JButton playListPanelAlertButton = new JButton();

  /**
   * Null unless GUI.keyboardReaderPanel is "Y", which is why actionPerformed checks it before each
   * use.
   */
  KeyboardReader keyboardReaderPanel;
  /**
   * Root panel of the frame, laid out by a TableLayout whose cells createMainPanel and
   * createPanels fill.
   */
  JPanel panel;

  // Musik Toolbox
  public ExtendedPianoPanel extendedPianoPanel;
  /**
   * Null unless GUI.pitchTrainerPanel is "Y"; stateChanged relies on equals returning false in
   * that case.
   */
  public PitchTrainerPanel pitchTrainerPanel;
  public JPanel tonartPanel;

  // Linke Seite des Panels: Player und andere Optionen
  public JTabbedPane tabbedPane1;
  // Rechtes Panel mit Tonart, Devices und anderem
  private JTabbedPane tabbedPane2;

  // Panels auf Reiterkarte
  public InstrumentsPanel instrumentsPanel;
  boolean prtInstrumentChanges = false;
  public MetronomePanel metronomPanel;
  /**
   * Config half of the metronome; it sits in the right tab pane and is selected there whenever the
   * metronome tab is chosen on the left.
   */
  JPanel metronomeConfigPanel;
  ExampleExtension exampleExtension;
  SequenceAnalyser sequenceAnalyser;
  public PlayerPanel playerPanel;
  public DevicesPanel devicesPanel;
  private MidiServer midiserver;
  private MidiClient midiclient;
  private PlayList playlist;
  private StatusLine statusLine;
  private LyricsControlPanel lyricsControlPanel;

  private Printer printer;

  JButton atonal;
  // debug == true, laden synchron
  private boolean debug = false;

  // ------------------------------------------------ ----- Konstruktor ------------

  public MidiPlayer(String[] args) {
  }

  /**
   * The constructor does nothing with args; all setup happens in init after the notice is printed.
   */
  public static void main(String[] args) {
    MidiPlayer midiPlayer = new MidiPlayer(args);
    System.out
        .println("The Midi Files distributed with this software are for entertainment only and not for commercial use."
            + "They have been gathered from various web sites on the Internet."
            + "All files are believed to be in the public domain / under CC-BY-SA. "
            + "There is no intent to infringe on any copyright. "
            + "If you hold copyright to any music I am distributing with this tool and wish its removal, "
            + "please e-mail me and provide legal proof of your right to demand removal. "
            + "If verified, the music will be removed immediately. ");

    System.out.println("\njava GUI written in 2009, 2010, 2012");
    System.out
        .println("Project home: http://project.example/");
    midiPlayer.init();
  }

  /**
   * Action commands must match the strings compared in actionPerformed, and the listeners are
   * registered before createMainPanel because in debug mode createPanels runs inside it and clicks
   * tonalityAlertButton.
   */
  private void init() {

    tonalityAlertButton.setActionCommand("tonartPanel");
    tonalityAlertButton.addActionListener(this);

    devicesAlertButton.setActionCommand("devicesPane");
    devicesAlertButton.addActionListener(this);

    instrumentAlertButton.setActionCommand("instrumentePane");
    instrumentAlertButton.addActionListener(this);

    pitchTrainerRightClickAlertButton.setActionCommand("pitchRightClick");
    pitchTrainerRightClickAlertButton.addActionListener(this);

    pitchTrainerLeftClickAlertButton.setActionCommand("pitchLeftClick");
    pitchTrainerLeftClickAlertButton.addActionListener(this);

    clientConnectionButton.setActionCommand("Client");
    clientConnectionButton.addActionListener(this);

    serverConnectionButton.setActionCommand("Server");
    serverConnectionButton.addActionListener(this);

    switchPanelAlertButton.setActionCommand("exchangePanels");
    switchPanelAlertButton.addActionListener(this);

    playListPanelAlertButton.setActionCommand("playListPanel");
    playListPanelAlertButton.addActionListener(this);

    createMainPanel();

    // Only "1" (Windows) and "2" (default Metal theme) switch the look and feel; any other value
    // keeps the current one.
    if (EvraRixPanel.getProperty("GUI.lookandfeel").toUpperCase().equals("1"))
      changeLF(1);
    if (EvraRixPanel.getProperty("GUI.lookandfeel").toUpperCase().equals("2"))
      changeLF(2);

    // Frame creation is queued on the event dispatch thread; its width follows the piano panel's
    // size and its height is fixed at 520 pixels.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        frame = new JFrame();
        frame.getContentPane().add(panel);
        // Closing only disposes the frame by itself, so the window listener below calls exit to
        // stop all components and end the JVM.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setTitle("Midi Player");
        frame.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent we) {
            exit();
          }
        });
        frame.setPreferredSize(new Dimension(extendedPianoPanel.getSize().width, 520));
        frame.pack();
        frame.setVisible(true);
      }
    });

  }

  /**
   * Each command is tested in its own if, so exactly the matching branch runs; after any event
   * focus goes back to the keyboard reader's focus area so key presses keep reaching it.
   */
  @Override
  public void actionPerformed(ActionEvent e) {

    // Tonart geändert
    if (e.getActionCommand().equals("tonartPanel")) {
      // keyboardReaderPanel kann null sein, weil vielleicht nicht verwendet
      if (keyboardReaderPanel != null) {
        // Copies the interval and base tone the piano panel currently shows into the keyboard
        // reader.
        keyboardReaderPanel.setDelta(extendedPianoPanel.getDelta());
        keyboardReaderPanel.setGrundton(extendedPianoPanel.getBaseTone());
      }

    }

    if (e.getActionCommand().equals("pitchRightClick")) {
      // Right click starts a test from the piano's test start tone; left click answers the open
      // question with the last note played.
      pitchTrainerPanel.test(extendedPianoPanel.getTestStartTon());
    }

    if (e.getActionCommand().equals("pitchLeftClick")) {
      pitchTrainerPanel.answerQuestion(extendedPianoPanel.getLastNote());
    }

    // Client verbunden oder getrennt
    if (e.getActionCommand().equals("Client"))
      extendedPianoPanel.setConnected(midiclient.getConnected());

    // Server wurde connected
    if (e.getActionCommand().equals("Server"))
      extendedPianoPanel.setConnected(midiclient.getConnected());

    // Instrument geaendert
    if (e.getActionCommand().equals("instrumentePane"))
      extendedPianoPanel.programChange(instrumentsPanel.getInstrument());

    // Device geaendert
    if (e.getActionCommand().equals("devicesPane")) {
      // A device change reloads the instrument list; a failure is only printed in debug mode, and
      // the piano still receives the currently selected instrument.
      try {
        instrumentsPanel.loadInstruments();
      } catch (Exception e1) {
        if (debug)
          e1.printStackTrace();
      }
      extendedPianoPanel.programChange(instrumentsPanel.getInstrument());
    }

    // PlayerPanel on Top
    if (e.getActionCommand().equals("playerPanel")) {
    }

    // Tausche Klavier- und Lyrics-Panel
    if (e.getActionCommand().equals("exchangePanels"))
      exchangePanels();

    // Focus für Keyboard Listener
    if (keyboardReaderPanel != null)
      keyboardReaderPanel.getFocusArea().requestFocus();

  }

  public Color getBgCol() {
    return bgCol;
  }

  /** Feuert alles zusammen beim Exit. Alle Threads werden beendet.   */
  private void exit() {

    // Each stop runs in its own try, so a component that was never built (field still null) or
    // whose stop fails does not keep the rest from being stopped.
    try {
      statusLine.stop();
    } catch (Exception e) {
    }
    try {
      playerPanel.stop();
    } catch (Exception e) {
    }
    try {
      keyboardReaderPanel.stop();
    } catch (Exception e) {
    }
    try {
      printer.stop();
    } catch (Exception e) {
    }
    try {
      devicesPanel.stop();
    } catch (Exception e) {
    }
    try {
      pitchTrainerPanel.stop();
    } catch (Exception e) {
    }
    try {
      metronomPanel.stop();
    } catch (Exception e) {
    }
    try {
      midiserver.stop();
    } catch (Exception e) {
    }
    try {
      midiclient.stop();
    } catch (Exception e) {
    }
    // Only one of the two lyrics displays exists per run; the call on the other one fails on null
    // and is swallowed.
    try {
      EvraRixPanel.lyricsJTextPane.stopUpdating();
    } catch (Exception e) {
    }
    try {
      EvraRixPanel.lyricsSlickPanel.closeDisplay();
    } catch (Exception e) {
    }
    try {
      EvraRixPanel.synthesizer.close();
    } catch (Exception e) {
    }

    try {
      // Gives the stopped components 100 ms before System.exit ends the JVM and any threads still
      // running.
      Thread.sleep(100);
    } catch (Exception e) {
    }
    System.exit(0);

  }

  // --------------------------------------------------------------- Panel
  // bauen --------

  private void createMainPanel() {
    // Background and settings go into EvraRixPanel first, because the panels built next read
    // labels and properties from it.
    panel = new JPanel();
    EvraRixPanel.setBgCol(bgCol);
    EvraRixPanel.loadSettings();
    EvraRixPanel.loadAccessibleContext();
    // Registered globally so that other panels can reach this instance through EvraRixPanel.
    EvraRixPanel.midiPlayer = this;
    // Debug is read only after loadSettings, which decides whether createPanels runs synchronously
    // below.
    debug = EvraRixPanel.debug;


    // The pitch trainer and tonality buttons are set before init; the panel is published so other
    // panels can send notes to it.
    extendedPianoPanel = new ExtendedPianoPanel();
    extendedPianoPanel.setLeftClickButton(pitchTrainerLeftClickAlertButton);
    extendedPianoPanel.setRightClickButton(pitchTrainerRightClickAlertButton);
    extendedPianoPanel.setAlertButton(tonalityAlertButton);
    extendedPianoPanel.setBackground(getBgCol());
    extendedPianoPanel.init();
    EvraRixPanel.extendedPianoPanel = extendedPianoPanel;

    // First array holds column widths, second row heights, in pixels, with -1 filling the rest.
    // For a piano width of 1000 the columns are 1, 689, 1, 300, fill, 1, so the piano across
    // columns 1 to 3 gets 990 pixels; rows are 1, 22 (instruments), fill (piano or lyrics), 2, 285
    // (tab panes), 1 (keyboard focus area), 20 (status line), 1, so 332 pixels are fixed.
    double d[][] = { { 1, extendedPianoPanel.getSize().width - 311, 1, 300, -1,
        1 }, { 1, 22, -1, 2, 285, 1, 20, 1 } };
    tabbedPane1 = new JTabbedPane();
    tabbedPane2 = new JTabbedPane();

    panel.setBackground(getBgCol());
    panel.setLayout(new TableLayout(d));
    // Cells are "col1,row1,col2,row2". The piano spans columns 1 to 3 in the fill row, and the
    // left and right tab panes sit in the 285 pixel row (added at the end of createPanels).
    panel.add(extendedPianoPanel, "1,2,3,2");

    // The piano's tonality controls become the first tab of the right pane, so setSelectedIndex(0)
    // in createPanels shows them.
    tonartPanel = extendedPianoPanel.getControlPanel(getBgCol());
    tabbedPane2.addTab(EvraRixPanel.get("tp15"), null, tonartPanel,
        EvraRixPanel.get("tp16"));

    // The player is the first tab of the left pane and sends its notes to the piano panel taken
    // from EvraRixPanel, which was set just above.
    playerPanel = new PlayerPanel();
    playerPanel.init();
    playerPanel.setBackground(getBgCol(), "");
    playerPanel.setPianoPanelReceiver(EvraRixPanel.extendedPianoPanel);
    playerPanel.setAlertButton(playerAlertButton);
    tabbedPane1.addTab(EvraRixPanel.get("tp01"), null, playerPanel,
        EvraRixPanel.get("tp02"));
    EvraRixPanel.playerPanel = playerPanel;

    // In debug mode the remaining panels are built synchronously on this thread, before the
    // window is shown. Otherwise a SwingWorker hands them to the event dispatch thread, which
    // builds them next to the window and its handlers, so fields such as instrumentsPanel,
    // devicesPanel, midiclient and printer stay null until it finishes.
    if (debug) {
      createPanels();
    } else {
      SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
        @Override
        public Object doInBackground() throws Exception {
          SwingUtilities.invokeAndWait(() -> createPanels());
          return "ok";
        }
      };
      worker.execute();
    }

  }

  /** Weitere Panels werden bearbeitet, ausser im Debug-Modus auf dem Event-Dispatch-Thread.
   * 
   * das Standard Panel ist das playerPanel
   * 
   *********************/
  void createPanels() {
    // Built first because it is added as the last tab of the left pane and is published for other
    // panels to print to.
    printer = new Printer();
    printer.setCompBackground(getBgCol());
    printer.init();
    EvraRixPanel.printer = printer;

    // Instrumentelist
    instrumentsPanel = new InstrumentsPanel();
    instrumentsPanel.setBackground(getBgCol());
    instrumentsPanel.setAlertButton(instrumentAlertButton);
    instrumentsPanel.init();
    // Placed in the 22 pixel row above the piano, spanning columns 1 to 3; instruments are loaded
    // only after init and after the panel is published.
    panel.add(instrumentsPanel, "1,1,3,1");
    EvraRixPanel.instrumentsPanel = instrumentsPanel;
    instrumentsPanel.loadInstruments();

    // devicesPanel
    devicesPanel = new DevicesPanel();
    EvraRixPanel.devicesPanel = devicesPanel;
    devicesPanel.setAlertButton(devicesAlertButton);
    devicesPanel.setBackground(getBgCol());
    devicesPanel.init();
    // Second tab of the right pane, after the tonality panel.
    tabbedPane2.addTab(EvraRixPanel.get("tp17"), null, devicesPanel,
        EvraRixPanel.get("tp18"));

    // statusLine
    statusLine = new StatusLine();
    EvraRixPanel.statusLine = statusLine;
    // Spans all inner columns 1 to 5 in the 20 pixel row at the bottom.
    panel.add(statusLine, "1,6,5,6");

    // Playlist
    playlist = new PlayList();
    playlist.init();
    EvraRixPanel.playlist = playlist;
    tabbedPane1.addTab(EvraRixPanel.get("tp03"), null, playlist,
        EvraRixPanel.get("tp04"));
    playlist.setAlertButton(playListPanelAlertButton);

    // Like the other optional panels it is built only when the property, upper-cased, equals "Y",
    // so "y" also enables it; otherwise the field stays null.
    if (EvraRixPanel.getProperty("GUI.metronomePanel").toUpperCase()
        .equals("Y")) {
      metronomPanel = new MetronomePanel();
      metronomPanel.setCol(getBgCol());
      metronomPanel.init();

      metronomeConfigPanel = metronomPanel.getMetronomeConfigPanel();
      metronomeConfigPanel.setBackground(getBgCol());
      // Metronome clicks are sent to the piano panel, and its config half goes into the right
      // pane.
      metronomPanel.setReceiver(extendedPianoPanel);
      tabbedPane1.addTab(EvraRixPanel.get("tp05"), null,
          metronomPanel, EvraRixPanel.get("tp06"));
      tabbedPane2.addTab(EvraRixPanel.get("tp19"), null,
          metronomeConfigPanel, EvraRixPanel.get("tp20"));
    }

    if (EvraRixPanel.getProperty("GUI.pitchTrainerPanel").toUpperCase()
        .equals("Y")) {
      pitchTrainerPanel = new PitchTrainerPanel();
      pitchTrainerPanel.setBackground(getBgCol());
      // Built with the piano panel and then switched off; stateChanged switches it on only while
      // its tab is selected.
      pitchTrainerPanel.init(extendedPianoPanel);
      pitchTrainerPanel.aktivieren(false);
      tabbedPane1.addTab(EvraRixPanel.get("tp07"), null,
          pitchTrainerPanel, EvraRixPanel.get("tp08"));
    }

    if (EvraRixPanel.getProperty("GUI.midiServerPanel").toUpperCase()
        .equals("Y")) {
      midiserver = new MidiServer();
      midiserver.init();
      midiserver.setReceiver(extendedPianoPanel);
      midiserver.setCompBackground(getBgCol());
      tabbedPane1.addTab(EvraRixPanel.get("tp09"), null, midiserver,
          EvraRixPanel.get("tp10"));
    }

    if (EvraRixPanel.getProperty("GUI.midiClientPanel").toUpperCase()
        .equals("Y")) {
      midiclient = new MidiClient();
      midiclient.init();
      midiclient.setCompBackground(getBgCol());
      midiclient.setAlertButton(clientConnectionButton);
      tabbedPane1.addTab(EvraRixPanel.get("tp11"), null, midiclient,
          EvraRixPanel.get("tp12"));
      // The piano writes through the client's writer and gets the connection state now; later
      // changes arrive through the "Client" command.
      extendedPianoPanel.setWriter(midiclient.getWriter());
      extendedPianoPanel.setConnected(midiclient.getConnected());
    }

    // Property "Y" creates the OpenGL display, anything else the text pane; only that one
    // EvraRixPanel field is set.
    if (EvraRixPanel.getProperty("lyrics.useOpenGL").toUpperCase().equals("Y"))
      EvraRixPanel.lyricsSlickPanel = new LyricsSlickPanel();
    else
      EvraRixPanel.lyricsJTextPane = new LyricsJTextPane();

    lyricsControlPanel = new LyricsControlPanel(getBgCol());
    lyricsControlPanel.setAlertButton(switchPanelAlertButton);
    EvraRixPanel.lyricsControlPanel = lyricsControlPanel;
    tabbedPane2.addTab(EvraRixPanel.get("tp23"), null,
        lyricsControlPanel, EvraRixPanel.get("tp24"));

    // Keyboard Reader
    if (EvraRixPanel.getProperty("GUI.keyboardReaderPanel").toUpperCase()
        .equals("Y")) {
      keyboardReaderPanel = new KeyboardReader();
      keyboardReaderPanel.setBackground(getBgCol());
      keyboardReaderPanel.init();
      keyboardReaderPanel.setReceiver(extendedPianoPanel);
      // The focus area goes into the fill column 4 of the 1 pixel row under the tab panes, so
      // actionPerformed can return focus to it.
      panel.add(keyboardReaderPanel.getFocusArea(), "4,5,4,5");
      EvraRixPanel.keyboardReaderPanel = keyboardReaderPanel;
      tabbedPane2.addTab(EvraRixPanel.get("tp21"), null,
          keyboardReaderPanel, EvraRixPanel.get("tp22"));
    }

    if (EvraRixPanel.getProperty("GUI.ExampleExtension").toUpperCase()
        .equals("Y")) {
      exampleExtension = new ExampleExtension();
      exampleExtension.setBackground(getBgCol());
      exampleExtension.init();
      EvraRixPanel.exampleExtension = exampleExtension;
      tabbedPane1.addTab("Example", null, exampleExtension, "example extension");
    }

    // The analyser is always created and published; only its tab depends on GUI.SequencePanel.
    sequenceAnalyser = new SequenceAnalyser();
    EvraRixPanel.sequenceAnalyser = sequenceAnalyser;
    if (EvraRixPanel.getProperty("GUI.SequencePanel").toUpperCase()
        .equals("Y")) {
      tabbedPane1.addTab("Sequence", null, sequenceAnalyser.getPanel(),
          "xxxxx");
    }

    // Error und Output panel
    tabbedPane1.addTab(EvraRixPanel.get("tp13"), null, printer,
        EvraRixPanel.get("tp14"));

    // The tab panes are shown once all their tabs are there, so the window never paints a pane
    // while this thread adds tabs to it; the panel is laid out again to show them.
    panel.add(tabbedPane1, "1,4,1,4");
    panel.add(tabbedPane2, "3,4,3,4");
    panel.revalidate();
    // Index 0 is the player on the left and the tonality panel on the right.
    tabbedPane1.setSelectedIndex(0);
    tabbedPane2.setSelectedIndex(0);

    // Tonart an das keyboardReaderPanel übergeben
    tonalityAlertButton.doClick();

    // ChangeListener erst nach dem Laden der Panels aktivieren
    tabbedPane1.addChangeListener(this);

    // Runs on the same thread as createPanels, which outside debug mode is the event dispatch
    // thread, and sleeps there for 1.5 seconds in total.
    resetLyricsPanel();

  }

  /* 
   * ChangeListener für tabbedPane1
   */
  @Override
  public void stateChanged(ChangeEvent e) {
    // pitchTrainerGUI an- oder abschalten
    if (tabbedPane1.getSelectedComponent().equals(pitchTrainerPanel)) {
      // Selecting the pitch trainer turns it on, disables the piano's control panel and puts the
      // piano into pitch test mode; any other tab reverses all three.
      pitchTrainerPanel.aktivieren(true);
      extendedPianoPanel.activateControlPanel(false);
      extendedPianoPanel.setPitchTest(true);
    } else {
      extendedPianoPanel.setPitchTest(false);
      if (pitchTrainerPanel != null)
        pitchTrainerPanel.aktivieren(false);
      extendedPianoPanel.activateControlPanel(true);
    }

    // With no metronome built, equals compares against null and is false, so the right pane is
    // left as it is.
    if (tabbedPane1.getSelectedComponent().equals(metronomPanel))
      tabbedPane2.setSelectedComponent(metronomeConfigPanel);

    // Returning to the player shows the tonality panel, unless lyrics are active.
    if (tabbedPane1.getSelectedComponent().equals(playerPanel)
        && !EvraRixPanel.lyricsIsActive)
      tabbedPane2.setSelectedComponent(tonartPanel);

  }

  public void activateLyricsControlPanel() {
    tabbedPane2.setSelectedComponent(lyricsControlPanel);
  }

  /** Tauscht Klavier- und Lyrics-Panel */
  public void exchangePanels() {
    // The lyrics flag in EvraRixPanel decides the layout: inactive puts the piano back in cells 1
    // to 3 of the fill row; active gives that row to the lyrics pane across columns 1 to 5,
    // including the fill column, and selects the lyrics controls.
    if (!EvraRixPanel.lyricsIsActive) {
      panel.remove(EvraRixPanel.lyricsJTextPane);
      panel.add(extendedPianoPanel, "1,2,3,2");
      extendedPianoPanel.updateOnLyricsPanel(false);
    } else if (EvraRixPanel.lyricsIsActive) {
      panel.remove(extendedPianoPanel);
      panel.add(EvraRixPanel.lyricsJTextPane, "1,2,5,2");
      tabbedPane2.setSelectedComponent(lyricsControlPanel);
      extendedPianoPanel.updateOnLyricsPanel(true);
    }
    // Components changed after layout, so the panel must be laid out and painted again for the
    // swap to show.
    panel.revalidate();
    panel.repaint();

  }

  /** Wird nach dem Start aufgerufen; fügt das Lyrics-Panel kurz ein und entfernt es wieder. */
  private void resetLyricsPanel() {

    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
    }
    if (EvraRixPanel.lyricsJTextPane != null) {
      // The pane is placed in the 1 pixel column 5 of the fill row for one second and then taken
      // out again.
      panel.add(EvraRixPanel.lyricsJTextPane, "5,2,5,2");
      panel.revalidate();
      panel.repaint();
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
      panel.remove(EvraRixPanel.lyricsJTextPane);
    }

  }

  // ----------------------------------------------------- L o o k and fee l
  // -----------

  private void changeLF(int lookAndFeel) {
    try {
      // Case 0 is Metal with the Ocean theme and case 2 Metal with the default theme; a look and
      // feel that cannot be loaded, such as Windows on other systems, throws and the current one
      // stays.
      switch (lookAndFeel) {
      case 0: // java metal
        MetalLookAndFeel.setCurrentTheme(new OceanTheme());
        UIManager
            .setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        break;
      case 1: // windows
        UIManager
            .setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        break;
      case 2: // benutzer
        MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
        UIManager
            .setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        break;
      }

    } catch (Exception e) {
    }
  }

  public void p(Object s) {
    System.out.println(s);
  }

}
