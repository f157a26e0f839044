/*
 * Provides an editable playlist panel in which each line of a text area names a file or URL, with
 * a line-number gutter, a yellow highlight marking the current entry, and buttons to mark, start,
 * stop, step up or down, load and save. The highlight is the shared cursor: moveOneDown,
 * moveOneUp, forceSong and getNextFileName read it through getLineNumberFromHL and move it through
 * highlightLine, which runs hlLine on the event thread. A line counts as playable only when
 * validateLineContent accepts it, so blank lines and lines starting with # are stepped over. Two
 * background workers run alongside: one waits the delay between songs and then advances, the other
 * polls the clock and starts or stops the playlist at the set times. init must run first, since it
 * creates the components the other methods use.
 */
package evraRix.audioClasses;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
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
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import evraRix.EvraRixPanel;
import evraRix.helperClasses.IntegerTextField;

/**
 * Serves as its own caret, mouse, action and drop listener; in each callback the source
 * component's name or identity picks the action.
 */
public class PlayList extends EvraRixPanel implements CaretListener, MouseListener, ActionListener, DropTargetListener {

  private static final long serialVersionUID = 114L;
  /**
   * Read-only gutter left of ta, holding one zero-padded number per line; updateLB rewrites it.
   */
  JTextArea zaehlerTextAreaWest;
  JTextArea ta;
  JPanel textAreaMitZaehler = new JPanel();
  JScrollPane sp = new JScrollPane();
  JButton jb[];
  /**
   * Holds the single highlight that marks the current entry; init replaces this instance and
   * installs the new one on ta.
   */
  Highlighter hilit = new DefaultHighlighter();
  /**
   * Snapshot of hilit's highlights, refreshed by getLineNumberFromHL, addFileToPlaylist and
   * mouseClicked before use, so it can be stale between those calls.
   */
  Highlighter.Highlight ha[];
  static final Color HILIT_COLOR = Color.YELLOW;
  Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(HILIT_COLOR);
  /**
   * Charset used for playlist files that do not start with the bytes FF FE.
   */
  private String defaultEncoding = System.getProperty("file.encoding");
  private String encoding;
  // line separator
  private static String newline = System.getProperty("line.separator");

  /**
   * Pads gutter numbers to three digits, e.g. 7 becomes 007; from 1000 on the number just grows
   * wider.
   */
  NumberFormat formatter = new DecimalFormat("000");
  String line;
  String title;
  String txt;
  Font font;

  private int gap = 2;
  /**
   * Column widths and row heights for TableLayout, where -1 fills the remaining space. Buttons sit
   * in the 30-pixel columns 5, 7, ..., 17 with gap columns between; rows 4 to 6 give them 5 + 20 +
   * 5 = 30 pixels of height, and row 1 holds the scrolling text.
   */
  double tableLayout[][] = { { 30, 325, 4, 100, -1, 30, gap, 30, gap, 30, gap, 30, gap, 30, gap, 30, gap, 30, 1, 1 },
      { 1, -1, 1, gap, 5, 20, 5, gap, 1 } };

  /**
   * While false, getNextFileName and getNextTitle return early and delay starts no worker.
   */
  public boolean playlistIsActive = false;

  JLabel startHH, startMM, endHH, endMM, dbp1, dbp2;
  JCheckBox startCB, endCB;
  JToggleButton timerTB;

  /**
   * Gives clock values at least two digits, e.g. 5 becomes 05; the timer also compares the set
   * times with the current clock in this form.
   */
  DecimalFormat df2 = new DecimalFormat("#00");

  /**
   * Timer start and end; the label click handler wraps them into 0..23 hours and 0..59 minutes.
   */
  int sHH = 0;
  int sMM = 0;
  int eHH = 0;
  int eMM = 0;
  /**
   * Delay in seconds, copied into dlyTF at start; getDelayBetweenSongs reads the text field, not
   * this value.
   */
  int dly = 1;
  /**
   * Keeps the timer worker's polling loop alive; the worker clears it when the loop ends.
   */
  boolean timerRunning = false;
  SwingWorker<Object, Integer> worker;
  Thread t2;

  IntegerTextField dlyTF;
  /**
   * Pending wait before the next song; forceSong and delay(false) cancel it.
   */
  SwingWorker<Object, Integer> delaySwingWorker;

  public void init() {
    // Stores this instance in the playlist field, so code using that field reaches this panel.
    playlist = this;
    int buttons = 7;
    setLayout(new TableLayout(tableLayout));
    // Replaces the field's initial highlighter; installing this one on ta below keeps hilit and
    // ta's highlighter the same object.
    hilit = new DefaultHighlighter();
    font = getFont("Courier new", 12);

    Color myCol = new Color(240, 240, 240);
    zaehlerTextAreaWest = new JTextArea("001 ");
    zaehlerTextAreaWest.setBackground(Color.WHITE);
    zaehlerTextAreaWest.setForeground(Color.lightGray);
    zaehlerTextAreaWest.setBorder(BorderFactory.createEtchedBorder());
    zaehlerTextAreaWest.setEditable(false);
    zaehlerTextAreaWest.setFont(font);

    ta = new JTextArea();
    ta.setBackground(myCol);
    ta.setBorder(greyborder2);
    ta.addCaretListener(this);
    ta.setFont(font);
    ta.setHighlighter(hilit);
    ta.setEditable(true);
    // Registers this panel as drop listener on ta, so drop receives files and URLs dragged onto
    // the text.
    new DropTarget(ta, this);

    // The 27-pixel gutter, a 1-pixel gap, then ta filling the rest, so numbers and text scroll
    // together in one viewport.
    JPanel ttt = new JPanel(new TableLayout(new double[][] { { 27, 1, -1 }, { 1, -1, 1 } }));
    ttt.add(zaehlerTextAreaWest, "0,1,0,1");
    ttt.add(ta, "2,1,2,1");

    sp = new JScrollPane(ttt);
    sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
    sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    sp.getVerticalScrollBar().setUnitIncrement(24);

    add(sp, "0,1,18,1");

    jb = new JButton[buttons];
    ImageIcon ii[] = new ImageIcon[buttons];

    try {
      ii[0] = new ImageIcon(ClassLoader.getSystemClassLoader().getResource("general/marker.png"));
      ii[1] = new ImageIcon(ClassLoader.getSystemClassLoader().getResource("general/start.png"));
      ii[2] = new ImageIcon(ClassLoader.getSystemClassLoader().getResource("general/stop.png"));
      ii[3] = new ImageIcon(ClassLoader.getSystemClassLoader().getResource("general/up.png"));
      ii[4] = new ImageIcon(ClassLoader.getSystemClassLoader().getResource("general/down.png"));
      ii[5] = new ImageIcon(ClassLoader.getSystemClassLoader().getResource("general/load.png"));
      ii[6] = new ImageIcon(ClassLoader.getSystemClassLoader().getResource("general/save.png"));
      int offset = 0;

      String pos;
      for (int j = 0; j < buttons; j++) {
        jb[j] = new JButton();
        // Each button takes the next button column: j = 0 gives "5,4,5,6", j = 1 gives "7,4,7,6",
        // up to j = 6 at "17,4,17,6".
        pos = offset + 5 + ",4," + (offset + 5) + ",6";
        offset += 2;
        jb[j].addMouseListener(this);
        jb[j].setIcon(ii[j]);
        add(jb[j], pos);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Stop starts disabled because no playlist is active yet; startPlaylistFunction and
    // endPlaylistFunction swap start and stop afterwards.
    jb[2].setEnabled(false);
    // These names are the commands mouseClicked dispatches on, so a button's name and its branch
    // there must match.
    jb[0].setName("mark");
    jb[1].setName("start");
    jb[2].setName("stop");
    jb[3].setName("up");
    jb[4].setName("down");
    jb[5].setName("load");
    jb[6].setName("save");

    JPanel timer = new JPanel(new TableLayout(new double[][] { { 0, 55, 50, 55, 50, 10, 100 },
        { gap, -1, gap } }));
    timer.setOpaque(true);
    timer.setBackground(bgcol);
    timer.setBorder(blackline);

    JPanel start = new JPanel(new TableLayout(new double[][] { { -1, 3, 30 }, { -1 } }));
    JPanel end = new JPanel(new TableLayout(new double[][] { { -1, 3, 30 }, { -1 } }));
    start.setOpaque(true);
    start.setBackground(bgcol);
    end.setOpaque(true);
    end.setBackground(bgcol);
    // Each value is parsed in its own try, so a missing or non-numeric property leaves only that
    // field at its initial value, 0 for the times and 1 for the delay.
    try {
      sHH = Integer.parseInt(getProperty("timer.startHH"));
    } catch (Exception e) {
    }
    try {
      sMM = Integer.parseInt(getProperty("timer.startMM"));
    } catch (Exception e) {
    }
    try {
      eHH = Integer.parseInt(getProperty("timer.endHH"));
    } catch (Exception e) {
    }
    try {
      eMM = Integer.parseInt(getProperty("timer.endMM"));
    } catch (Exception e) {
    }
    try {
      dly = Integer.parseInt(getProperty("playlist.delay"));
    } catch (Exception e) {
    }
    startHH = new JLabel(df2.format(sHH), SwingConstants.RIGHT);
    startMM = new JLabel(df2.format(sMM), SwingConstants.LEFT);
    endHH = new JLabel(df2.format(eHH), SwingConstants.RIGHT);
    endMM = new JLabel(df2.format(eMM), SwingConstants.LEFT);
    dbp1 = new JLabel(":", SwingConstants.CENTER);
    dbp2 = new JLabel(":", SwingConstants.CENTER);

    // The time labels get no name, so their clicks reach the branch of mouseClicked that adjusts
    // the times.
    startHH.addMouseListener(this);
    startMM.addMouseListener(this);
    endHH.addMouseListener(this);
    endMM.addMouseListener(this);

    start.add(startHH, "0,0,0,0");
    start.add(dbp1, "1,0,1,0");
    start.add(startMM, "2,0,2,0");
    end.add(endHH, "0,0,0,0");
    end.add(dbp2, "1,0,1,0");
    end.add(endMM, "2,0,2,0");

    startCB = new JCheckBox(get("pl13"));
    startCB.setBackground(bgcol);
    endCB = new JCheckBox(get("pl16"));
    endCB.setBackground(bgcol);

    timer.add(startCB, "1,1,1,1");
    timer.add(start, "2,1,2,1");
    timer.add(endCB, "3,1,3,1");
    timer.add(end, "4,1,4,1");
    timerTB = new JToggleButton(get("pl19"));
    timer.add(timerTB, "6,1,6,1");
    timerTB.addActionListener(this);
    add(timer, "1,4,1,6");

    JPanel delay = new JPanel(new TableLayout(new double[][] { { gap, 55, 40, gap }, { gap, -1, gap } }));
    delay.setOpaque(true);
    delay.setBackground(bgcol);
    delay.setBorder(blackline);

    // getDelayBetweenSongs reads this field at each wait, so an edit applies to the next wait.
    dlyTF = new IntegerTextField(5);
    delay.add(new JLabel("Delay: ", SwingConstants.RIGHT), "1,1,1,1");
    delay.add(dlyTF, "2,1,2,1");
    dlyTF.setText("" + dly);

    add(delay, "3,4,3,6");

    // --- TOOLTIPS ---
    if (setTTT) {
      jb[0].setToolTipText(get("pl02"));
      jb[1].setToolTipText(get("pl04"));
      jb[2].setToolTipText(get("pl06"));
      jb[3].setToolTipText(get("pl08"));
      jb[5].setToolTipText(get("pl10"));
      jb[6].setToolTipText(get("pl12"));
      startHH.setToolTipText(get("pl14"));
      startMM.setToolTipText(get("pl14"));
      endHH.setToolTipText(get("pl14"));
      endMM.setToolTipText(get("pl14"));
      dlyTF.setToolTipText(get("pl15"));
    }

    // ---- CONTEXT ---
    if (setContext) {
      jb[0].getAccessibleContext().setAccessibleName(get("pl01"));
      jb[1].getAccessibleContext().setAccessibleName(get("pl03"));
      jb[2].getAccessibleContext().setAccessibleName(get("pl05"));
      jb[3].getAccessibleContext().setAccessibleName(get("pl07"));
      jb[5].getAccessibleContext().setAccessibleName(get("pl09"));
      jb[6].getAccessibleContext().setAccessibleName(get("pl11"));
      dlyTF.getAccessibleContext().setAccessibleName(get("pl17"));
      jb[0].getAccessibleContext().setAccessibleDescription(get("pl02"));
      jb[1].getAccessibleContext().setAccessibleDescription(get("pl04"));
      jb[2].getAccessibleContext().setAccessibleDescription(get("pl06"));
      jb[3].getAccessibleContext().setAccessibleDescription(get("pl08"));
      jb[5].getAccessibleContext().setAccessibleDescription(get("pl10"));
      jb[6].getAccessibleContext().setAccessibleDescription(get("pl12"));
      dlyTF.getAccessibleContext().setAccessibleDescription(get("pl15"));
    }
  }

  /**
   * Reads a playlist file into one buffer, as UTF-16 when it begins with the bytes FF FE and in
   * the platform default otherwise. Lines are joined with the platform line separator, with none
   * after the last; an empty file gives an empty buffer.
   */
  private StringBuffer readPlayListFile(String fileName) throws IOException {
    // check for UTF-16 byte order mark
    byte[] header = new byte[4];
    FileInputStream fin = new FileInputStream(fileName);
    // A file shorter than two bytes leaves the rest of header at zero, so the check below fails
    // and the default charset is used.
    fin.read(header);
    fin.close();
    // Bytes are signed, so FF widens to -1 and prints as FFFFFFFF, and FE prints as FFFFFFFE.
    if (Integer.toHexString(header[0]).toUpperCase().equals("FFFFFFFF")
        && Integer.toHexString(header[1]).toUpperCase().equals("FFFFFFFE")) {
      this.encoding = "UTF-16";
    } else {
      this.encoding = this.defaultEncoding;
    }

    // read file content
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), encoding));
    StringBuffer sb = new StringBuffer();
    String x = in.readLine();
    if (x != null)
      sb.append(x);
    while (x != null) {
      x = in.readLine();
      if (x != null) {
        sb.append(newline).append(x);
      }
    }
    in.close();
    return sb;
  }

  int zeileMaxLength = 0;
  StringBuffer lineNumbers;
  int lastLineCount = 0;
  Document document;
  ElementIterator elementIterator;
  Element element;
  Vector<Zeile> zeilen;
  Zeile z;

  /**
   * Rebuilds the gutter and the zeilen list, but only when ta's line count differs from the last
   * rebuild, so edits within a line cost nothing here.
   */
  private void updateLB() {
    if (ta.getLineCount() != lastLineCount) {
      // The first line is numbered 000, so the gutter shows the zero-based indexes used by the
      // other methods; three lines give 000, 001, 002.
      lineNumbers = new StringBuffer("000 \n");
      for (int i = 1; i < ta.getLineCount(); i++) {
        lineNumbers.append(formatter.format(i) + " \n");
      }
      zaehlerTextAreaWest.setText(lineNumbers.toString());
      lastLineCount = ta.getLineCount();

      document = ta.getDocument();
      elementIterator = new ElementIterator(document.getDefaultRootElement());
      zeilen = new Vector<Zeile>(1000, 1000);
      // Each leaf element of the text area's document is one line; zeileMaxLength keeps the
      // longest length seen and is never lowered.
      while ((element = elementIterator.next()) != null) {
        if (element.isLeaf()) {
          zeilen.add(new Zeile(element.getStartOffset(), element.getEndOffset()));
          zeileMaxLength = Math.max(zeileMaxLength, element.getEndOffset() - element.getStartOffset());
        }
      }
    }
  }

  /**
   * Runs hlLine on the event dispatch thread; from a worker thread it blocks until the highlight
   * is done. Exceptions from the wait, interruption included, are dropped.
   */
  public void highlightLine(final int line) {
    if (!SwingUtilities.isEventDispatchThread()) {
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            hlLine(line);
          }
        });
      } catch (Exception e1) {
      }
    } else {
      hlLine(line);
    }

  }

  /**
   * Moves the highlight to line and scrolls it to mid-view. A line equal to the line count is
   * pulled back one, e.g. 5 in a five-line text becomes 4, and a negative one becomes 0; larger
   * values make the offset lookup throw, leaving nothing highlighted.
   */
  private void hlLine(int line) {

    if (line < 0)
      line = 0;
    if (line == ta.getLineCount())
      line--;
    // if the highlighted line is not playable, fall back to the first playable line
    boolean ok = false;
    // Playability is judged on the line highlighted before this call, or the caret line when there
    // is none, read before the old highlight is removed. If that line is not playable, the first
    // playable line of the whole text is used instead of the requested one.
    String li = getLineContent(getLineNumberFromHL()).trim();
    hilit.removeAllHighlights();
    if (!validateLineContent(li)) {
      for (int i = 0; i < ta.getLineCount(); i++) {
        line = i;
        li = getLineContent(i).trim();
        if (validateLineContent(li)) {
          prtv(line + "");
          ok = true;
          break;
        }
      }
    } else
      ok = true;
    // With no playable line, ok stays false and the old highlight is already gone, so nothing is
    // highlighted.
    if (ok) {
      prtv(line + "");
      try {
        hilit.addHighlight(ta.getLineStartOffset(line), ta.getLineEndOffset(line), painter);
        ha = hilit.getHighlights();
        // Putting the caret at the highlight start keeps the caret line in step with the highlight
        // and gives centerLineInScrollPane its target.
        ta.setCaretPosition(ha[0].getStartOffset());
        centerLineInScrollPane(ta);
      } catch (BadLocationException e) {
      }
    }

  }

  /**
   * y is the caret's y minus half the visible height, clamped between 0 and viewHeight -
   * extentHeight. With caret y 600, extent 400 and view 1000, y is 400; with caret y 100, y is 0.
   */
  private void centerLineInScrollPane(JTextComponent component) {
    Container container = SwingUtilities.getAncestorOfClass(JViewport.class, component);
    if (container == null)
      return;

    try {
      Rectangle r = component.modelToView(component.getCaretPosition());
      JViewport viewport = (JViewport) container;
      int extentHeight = viewport.getExtentSize().height;
      int viewHeight = viewport.getViewSize().height;

      int y = Math.max(0, r.y - extentHeight / 2);
      y = Math.min(y, viewHeight - extentHeight);

      viewport.setViewPosition(new Point(0, y));
    } catch (BadLocationException ble) {
    }
  }

  /**
   * Returns 0 when the caret offset cannot be mapped to a line.
   */
  public int getLineNumberFromCaretPosition() {
    try {
      return ta.getLineOfOffset(ta.getCaretPosition());
    } catch (BadLocationException e1) {
      return 0;
    }
  }

  /**
   * Returns the zero-based line of the first highlight, the line of its start offset. With no
   * highlight, ha[0] throws and the caret line is used instead.
   */
  public int getLineNumberFromHL() {
    try {
      ha = hilit.getHighlights();
      // A whole-line highlight ends at the start of the next line, so the returned line comes from
      // the start offset.
      if (ta.getLineOfOffset(ha[0].getEndOffset()) < 1) {
        return 0;
      } else if (ta.getLineOfOffset(ha[0].getEndOffset()) > ta.getLineCount()) {
        return ta.getLineCount();
      } else
        return ta.getLineOfOffset(ha[0].getStartOffset());
    } catch (Exception e) {
      return getLineNumberFromCaretPosition();

    }
  }

  /**
   * A line number outside the text gives an empty string; the trim removes the newline and
   * surrounding blanks.
   */
  public String getLineContent(int zeile) {
    try {
      return ta.getText(ta.getLineStartOffset(zeile), ta.getLineEndOffset(zeile) - ta.getLineStartOffset(zeile)).trim();
    } catch (BadLocationException e) {
      return "";
    }
  }

  /**
   * With start true and the playlist active, a worker waits the delay, marks the playlist active,
   * advances and plays. moveOneDown(true) ends the playlist when no playable line follows, which
   * skips the play. With start false, a pending wait is cancelled by interrupt, so the sleep
   * throws and nothing after it runs.
   */
  public void delay(boolean start) {
    if (playlistIsActive && start) {
      delaySwingWorker = new SwingWorker<Object, Integer>() {
        public Object doInBackground() {
          try {
            // getDelayBetweenSongs counts 1024 ms per second, so dividing by 1000 gives the
            // seconds back, e.g. 5120 / 1000 = 5.
            prtS("Delay " + getDelayBetweenSongs() / 1000 + " seconds");
            Thread.sleep(getDelayBetweenSongs());
            startPlaylistFunction();
            moveOneDown(true);
            if (playlistIsActive)
              forceSong(false);
          } catch (InterruptedException e) {
          }
          return 0;
        }
      };

      delaySwingWorker.execute();
    }
    if (!start) {
      if (delaySwingWorker != null)
        delaySwingWorker.cancel(true);
    }
  }

  /**
   * Advances to the next playable line and returns its text. If none follows, moveOneDown(true)
   * ends the playlist and leaves the highlight, so line equals onedown, the loop repeats, and the
   * inactive check returns an empty string, as it does at once for an inactive playlist.
   */
  public String getNextFileName() {
    int line, onedown;
    boolean success = false;
    do {
      if (!playlistIsActive) {
        if (!success)
          return "";
        else
          return null;
      }
      line = getLineNumberFromHL();
      success = moveOneDown(true);
      onedown = getLineNumberFromHL();
      if (success)
        return getLineContent(onedown);
      else
        prtv("(playlist) marked line:" + (line + 1) + " next line:" + (onedown + 1));
    } while (line == onedown || validateURL(getLineContent(onedown)) == null && !validateFile(getLineContent(onedown)));
    return getLineContent(onedown);
  }

  /**
   * Every caret move, including those edits cause, lets updateLB check whether the line count
   * changed.
   */
  public void caretUpdate(CaretEvent c) {
    updateLB();
  }

  /**
   * Expects trimmed text, as getLineContent returns; playable means non-empty, not starting with
   * #, and accepted by validateFile or by validateURL.
   */
  private boolean validateLineContent(String s) {

    if (s.equals("") || s.startsWith("#") || (!(validateFile(s) || validateURL(s) != null)))
      return false;
    else
      return true;
  }

  /**
   * When no playable line follows, the highlight stays put and the playlist ends only if
   * allowStopAutoFunction is set.
   */
  public boolean moveOneDown(boolean allowStopAutoFunction) {
    int num = getLineNumberFromHL();
    boolean success = false;
    for (int i = num + 1; i < ta.getLineCount(); i++) {
      if (validateLineContent(getLineContent(i))) {
        num = i;
        success = true;
        break;
      }
    }
    if (success) {
      highlightLine(num);
      return true;
    }
    if (allowStopAutoFunction)
      endPlaylistFunction();
    return false;
  }

  /**
   * Returns false and changes nothing when no playable line lies above; unlike moveOneDown it
   * never ends the playlist.
   */
  public boolean moveOneUp() {
    int num = getLineNumberFromHL();
    for (int i = num - 1; i >= 0; i--) {
      if (validateLineContent(getLineContent(i))) {
        num = i;
        highlightLine(num);
        return true;
      }
    }
    return false;
  }

  /**
   * Looks ahead without moving the highlight: null while inactive, an empty string when nothing
   * playable follows.
   */
  public String getNextTitle() {
    if (!playlistIsActive)
      return null;
    int num = getLineNumberFromHL();
    String lineAtNum;
    for (int i = num + 1; i < ta.getLineCount(); i++) {
      lineAtNum = getLineContent(i);
      if (validateLineContent(lineAtNum)) {
        return lineAtNum;
      }
    }
    return "";
  }

  /**
   * Named components are buttons, handled by name; unnamed ones are the four time labels. Control
   * extends a button: start also plays the current entry, stop also stops the player, and up or
   * down also activate the playlist and play the line reached.
   */
  public void mouseClicked(MouseEvent ae) {

    String command = ae.getComponent().getName();
    if (command != null) {

      // Snapshot before the command; load relies on addFileToPlaylist refreshing it after the
      // insertion.
      ha = hilit.getHighlights();

      if (command.equals("mark")) {
        highlightLine(getLineNumberFromCaretPosition());
      }

      if (command.equals("start")) {
        if (!playlistIsActive)
          startPlaylistFunction();

        if (ae.isControlDown())
          forceSong(false);
      }
      if (command.equals("stop")) {
        endPlaylistFunction();
        if (ae.isControlDown())
          playerPanel.stop();
      }

      if (command.equals("up")) {
        moveOneUp();
        if (ae.isControlDown()) {
          if (!playlistIsActive)
            startPlaylistFunction();
          forceSong(false);
        }
      }

      if (command.equals("down")) {
        moveOneDown(false);
        if (ae.isControlDown()) {
          if (!playlistIsActive)
            startPlaylistFunction();
          forceSong(false);
        }
      }

      if (command.equals("load")) {

        String filename = EvraRixPanel.browse("directories.playlists", ".playlist.txt", ".playlist.txt", "playlist files");
        if (filename != null) {
          try {
            File f = new File(filename);
            if (f.canRead()) {
              // Reads with the platform default charset, not through readPlayListFile, and inserts
              // the text after the caret line instead of replacing the playlist.
              FileReader fr = new FileReader(f);
              BufferedReader in = new BufferedReader(fr);
              StringBuffer sbuffer = new StringBuffer();
              String string;
              while ((string = in.readLine()) != null) {
                sbuffer.append(string + "\n");
              }
              in.close();
              fr.close();
              addFileToPlaylist(sbuffer.toString());
              // With no highlight yet the first line is marked; with one, its line is marked
              // again, as the insertion can shift the text around it.
              if (ha.length == 0) {
                ta.setCaretPosition(0);
                highlightLine(getLineNumberFromCaretPosition());
              }
              if (ha.length == 1)
                try {
                  highlightLine(ta.getLineOfOffset(ha[0].getStartOffset()));
                } catch (Exception e) {
                }

              updateLB();
              jb[3].doClick();
            }
          } catch (IOException e) {
            prt(e);
          }

        }

      }

      if (command.equals("save")) {
        try {
          String filename = EvraRixPanel.save("directories.playlists", ".playlist.txt", "playlist files", "");
          if (filename != null) {
            File f = new File(filename);
            try {

              // A failure while deleting or writing is reported as a locked file.
              if (f.exists())
                f.delete();
              f = new File(filename);
              PrintWriter pw = new PrintWriter(new FileWriter(f));
              // ta stores line breaks as \n on every platform; println writes the platform
              // separator. split drops trailing empty strings, so blank lines at the end are not
              // saved.
              String[] lines = ta.getText().split("\\n");
              for (int i = 0; i < lines.length; i++)
                pw.println(lines[i]);
              pw.close();
            } catch (Exception e) {
              e.printStackTrace();
              prt(e);
              prt("error - file is locked : " + filename);
            }
          }
        } catch (Exception e) {
          prt(e);
        }
      }

      ha = hilit.getHighlights();
      if (ha.length > 0) {
        prtv("------------------" + "\n" + "highlighted line in playlist: " + getLineNumberFromHL()
            + getLineContent(getLineNumberFromHL()) + "\n" + "text area line from caret position" + getLineNumberFromCaretPosition()
            + getLineContent(getLineNumberFromCaretPosition()));
      }
    } else if (!timerTB.isSelected()) {
      Component c = ae.getComponent();
      int diff = 1;
      if (c.equals(startHH)) {
        if (ae.isControlDown())
          diff = 3;
        // A right click raises the value and a plain click lowers it. Control changes the step
        // to 3 hours or 10 minutes.
        if (SwingUtilities.isRightMouseButton(ae))
          sHH = sHH + diff;
        else
          sHH = sHH - diff;
        // Values wrap to the far end rather than by modulo: with control, 1 - 3 gives -2 and
        // becomes 23, and 22 + 3 gives 25 and becomes 0.
        if (sHH < 0)
          sHH = 23;
        if (sHH > 23)
          sHH = 0;
        startHH.setText(df2.format(sHH));
      } else if (c.equals(startMM)) {
        if (ae.isControlDown())
          diff = 10;
        if (SwingUtilities.isRightMouseButton(ae))
          sMM = sMM + diff;
        else
          sMM = sMM - diff;
        // Minutes wrap the same way: 55 + 10 gives 65 and becomes 0.
        if (sMM < 0)
          sMM = 59;
        if (sMM > 59)
          sMM = 0;
        startMM.setText(df2.format(sMM));
      } else if (c.equals(endHH)) {
        if (ae.isControlDown())
          diff = 3;
        if (SwingUtilities.isRightMouseButton(ae))
          eHH = eHH + diff;
        else
          eHH = eHH - diff;
        if (eHH < 0)
          eHH = 23;
        if (eHH > 23)
          eHH = 0;
        endHH.setText(df2.format(eHH));
      } else if (c.equals(endMM)) {
        if (ae.isControlDown())
          diff = 10;
        if (SwingUtilities.isRightMouseButton(ae))
          eMM = eMM + diff;
        else
          eMM = eMM - diff;
        if (eMM < 0)
          eMM = 59;
        if (eMM > 59)
          eMM = 0;
        endMM.setText(df2.format(eMM));
      }
    }
  }

  /**
   * Clears the active flag, recolors the tab, enables start, disables stop and shows a status
   * message; startPlaylistFunction does the reverse.
   */
  public void endPlaylistFunction() {
    playlistIsActive = false;
    changeColorTabbedPane();
    jb[2].setEnabled(false);
    jb[1].setEnabled(true);
    prtS(get("pl20"));
  }

  public void startPlaylistFunction() {
    playlistIsActive = true;
    changeColorTabbedPane();
    jb[2].setEnabled(true);
    jb[1].setEnabled(false);
    prtS(get("pl21"));
  }

  private void changeColorTabbedPane() {
    // The new label is red while active, otherwise it takes the foreground of a fresh label built
    // from tab 0's title.
    JLabel l = new JLabel(midiPlayer.tabbedPane1.getTitleAt(1));
    if (playlistIsActive)
      l.setForeground(Color.RED);
    else
      l.setForeground((new JLabel(midiPlayer.tabbedPane1.getTitleAt(0)).getForeground()));
    midiPlayer.tabbedPane1.setTabComponentAt(1, l);
  }

  /**
   * Before the timer has ever started, worker is null and the exception is dropped.
   */
  public void stop() {
    endPlaylistFunction();
    try {
      worker.cancel(true);
    } catch (Exception e) {
    }
  }

  /**
   * Plays the highlighted entry now, after cancelling any pending delay. The caret line is
   * highlighted first; that line is used if playable, else the next playable one below. If neither
   * exists and allowEmergencyPlaylist is set, files from the load directory, then the downloads
   * directory, are added and one is played.
   */
  public void forceSong(boolean allowEmergencyPlaylist) {
    try {
      // Throws and is ignored when no delay worker exists yet.
      delaySwingWorker.cancel(true);
    } catch (Exception e) {
    }

    String filename = "";
    highlightLine(getLineNumberFromCaretPosition());
    filename = getLineContent(getLineNumberFromHL());

    if (validateLineContent(filename)) {
      playerPanel.nextSong(filename);
    } else if (moveOneDown(false)) {
      filename = getLineContent(getLineNumberFromHL());
      playerPanel.nextSong(filename);
    } else if (allowEmergencyPlaylist) {
      // the unplayable line's text must not count as a file found in the load directory
      filename = "";
      int files = 0;
      try {
        // take the files from the first load directory
        files = addFilesToPlaylist(getProperty("directories.load1"));
        if (files > 0) {
          // files counts every directory entry; the highlight goes that many lines above the caret
          // line and then up one playable line before the text is read.
          highlightLine(getLineNumberFromCaretPosition() - files);
          moveOneUp();
          filename = getLineContent(getLineNumberFromHL());
          if (validateLineContent(filename))
            playerPanel.nextSong(filename);
        }
      } catch (Exception e) {
      }
      // Downloads are tried only when the first directory left no line text.
      if (filename.trim().equals(""))
        try {
          // take the files from the downloads directory
          files = addFilesToPlaylist(getProperty("directories.downloads"));
          if (files > 0) {
            highlightLine(getLineNumberFromCaretPosition() - files);
            moveOneUp();
            filename = getLineContent(getLineNumberFromHL());
            if (validateLineContent(filename))
              playerPanel.nextSong(filename);
          }
        } catch (Exception e) {
        }

      prt("playlist was empty or at end - loaded file(s) from " + getProperty("directories.load1"));
    }
  }

  public void mouseEntered(MouseEvent event) {
  }

  public void mouseExited(MouseEvent event) {
  }

  public void mousePressed(MouseEvent event) {
  }

  public void mouseReleased(MouseEvent event) {
  }

  /**
   * Tries each flavor in turn. Data readable as an InputStreamReader is read as text and, if
   * validateURL yields a URL, inserted, ending the drop. Other data throws; for a file list, each
   * .playlist.txt file replaces the whole text, so the last one wins, and files passing
   * validateFile are inserted.
   */
  public void drop(DropTargetDropEvent e) {
    Transferable tr = e.getTransferable();
    DataFlavor[] flavors = tr.getTransferDataFlavors();
    e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
    for (int i = 0; i < flavors.length; i++) {
      try {
        InputStreamReader isr = (InputStreamReader) tr.getTransferData(flavors[i]);
        BufferedReader in = new BufferedReader(isr);
        StringBuffer sbuf = new StringBuffer();
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
          // readLine strips line ends, so the lines are joined without separators.
          sbuf.append(inputLine);
        }
        in.close();
        String htmlcode = sbuf.toString().replace(System.getProperty("line.separator"), "");
        System.out.println(htmlcode);
        String url = validateURL(htmlcode);
        if (url != null) {
          addFileToPlaylist(url);
          e.dropComplete(true);
          return;
        }
      } catch (Exception e2) {
        if (flavors[i].isFlavorJavaFileListType()) {
          try {
            transferDataList = (List<Object>) tr.getTransferData(flavors[i]);
            for (int lfn = 0; lfn < transferDataList.size(); lfn++) {
              fileToDrop = transferDataList.get(lfn).toString();
              if (fileToDrop.toLowerCase().trim().endsWith(".playlist.txt")) {
                ta.setText(readPlayListFile(fileToDrop).toString());
              } else if (validateFile(fileToDrop))
                addFileToPlaylist(fileToDrop);
            }
          } catch (Exception e1) {
          }
        }
      }
    }

    // The drop is reported complete even when nothing was added.
    e.dropComplete(true);
  }

  List<Object> transferDataList;
  String fileToDrop;

  /**
   * Inserts each regular file of dirname and returns the count of all entries, subdirectories
   * included. An empty directory only refreshes the view; a path that is not a directory makes
   * listFiles return null, which is caught. Both give 0.
   */
  private int addFilesToPlaylist(String dirname) {
    try {
      File dir = new File(dirname);
      File[] midifiles = dir.listFiles();
      if (midifiles.length > 0) {
        for (int i = 0; i < midifiles.length; i++)
          if (midifiles[i].isFile())
            addFileToPlaylist(midifiles[i].getPath());
        return midifiles.length;
      }
      updateLB();
      ta.updateUI();
    } catch (Exception e) {
    }
    return 0;
  }

  private void addFileToPlaylist(String filename) {

    // The end offset of any line but the last is the start of the next, so the name becomes a new
    // line below the caret line; bad offsets leave the text unchanged.
    filename = filename.trim() + "\n";
    try {
      document = ta.getDocument();
      document.insertString(ta.getLineEndOffset(ta.getLineOfOffset(ta.getCaretPosition())), filename, null);
      ta.setDocument(document);
      ha = hilit.getHighlights();
    } catch (BadLocationException e) {
      return;
    }
  }

  public void dragEnter(DropTargetDragEvent event) {
  }

  public void dragExit(DropTargetEvent event) {
  }

  public void dragOver(DropTargetDragEvent event) {
  }

  public void dropActionChanged(DropTargetDragEvent event) {
  }

  /**
   * Shifting left 10 bits multiplies by 1024: 5 seconds give 5120 ms, 0 gives no wait.
   */
  public int getDelayBetweenSongs() {
    int seconds = dlyTF.getValue();
    return (seconds << 10);
  }

  /**
   * Offsets of one line kept as plain ints, so they match the text only until the next edit;
   * updateLB rebuilds the list when the line count changes.
   */
  public class Zeile {
    int start;
    int end;
    boolean selected = false;

    public Zeile(int start, int end) {
      this.start = start;
      this.end = end;
    }

    /**
     * Throws if the stored offsets now fall outside the document.
     */
    public String getText() throws BadLocationException {
      return ta.getText(start, end - start);
    }

  }

  // TIMER PART

  public void actionPerformed(ActionEvent ea) {
    // Switching on with neither box checked is undone at once. Otherwise the time controls lock
    // and a worker polls the clock; switching off cancels it by interrupt, ending its sleep and
    // loop.
    if (timerTB.isSelected()) {
      if (!startCB.isSelected() && !endCB.isSelected())
        timerTB.setSelected(false);
      else {
        timerTB.setText(get("pl18"));
        timerRunning = true;
        setTimerEditable(false);

        // si and ei are cooldowns counted in polls. After a trigger sets one to 3, the next match
        // is possible only on the third poll, 87 seconds later, when the minute has changed, so
        // one minute fires once.
        worker = new SwingWorker<Object, Integer>() {
          int si = 0;
          int ei = 0;
          String currentHH;
          String currentMM;
          Calendar cal = Calendar.getInstance();

          public Object doInBackground() {
            while (timerRunning) {
              cal = Calendar.getInstance();
              currentHH = df2.format(cal.get(Calendar.HOUR_OF_DAY));
              currentMM = df2.format(cal.get(Calendar.MINUTE));
              if (si > 0)
                si--;
              // Start fires only when both fields equal the current clock and the box is checked;
              // it plays with the emergency fallback and then sets the active flag.
              if (df2.format(sHH).equals(currentHH) && df2.format(sMM).equals(currentMM) && si == 0 && startCB.isSelected()) {
                forceSong(true);
                prt(currentHH + ":" + currentMM + " - playlist & player started");
                si = 3;
                playlistIsActive = true;
                alertButton.doClick();
              }
              if (ei > 0)
                ei--;
              if (df2.format(eHH).equals(currentHH) && df2.format(eMM).equals(currentMM) && ei == 0 && endCB.isSelected()) {
                endPlaylistFunction();
                prtS(currentHH + ":" + currentMM + " - playlist stopped");
                ei = 3;
              }

              try {
                // 29 seconds is under a minute, so every minute is polled at least once and at
                // most three times.
                Thread.sleep(29 * 1000);
              } catch (InterruptedException e) {
                break;
              }
            }
            timerTB.setSelected(false);
            timerTB.setText(PlayList.this.get("pl19"));
            timerRunning = false;
            return null;
          }

        };

        worker.execute();
      }
    } else {
      worker.cancel(true);
      setTimerEditable(true);
    }
  }

  /**
   * Disabling greys the labels; the time click handler separately ignores clicks while timerTB is
   * selected.
   */
  private void setTimerEditable(boolean editable) {
    startCB.setEnabled(editable);
    endCB.setEnabled(editable);
    startHH.setEnabled(editable);
    endHH.setEnabled(editable);
    startMM.setEnabled(editable);
    endMM.setEnabled(editable);
    dbp1.setEnabled(editable);
    dbp2.setEnabled(editable);
  }
}
