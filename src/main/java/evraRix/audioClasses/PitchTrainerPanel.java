package evraRix.audioClasses;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import evraRix.EvraRixPanel;

/**
 * Option panel for the interval trainer 
 */

public class PitchTrainerPanel extends EvraRixPanel implements ActionListener {

    private static final long serialVersionUID = 114L;

    private JPanel intervalPane, jpTestResult;
    private JCheckBox intervalCBs[];
    private JLabel lblCorrect, lblTotal;
    private JLabel relpitch, result; // the lables of the test gui elements

    private int correct, total; // used for the auto test function
    private JButton reset, test, distributionOfNotes;
    private int breit = 550, einoderminuseins, // 1 or -1, sign of the interval in mode 2
            oldChoice = 0, // used in threadStart
            midi, i, // should be replaced by local values
            numberOfIntervals, // the number of intervals chosen, used also in test engine
            newChoice, // index in v of the randomly chosen interval
            currentQuestion, // the note currently asked for, 0 if none
            tonSpielen, // just for Thread internal use
            grundton, // root note; if > 0 the thread starts a new question, 999 picks a random one
            modus = 0; // 0 = higher, 1 = lower, 2 = higher or lower, 3 = higher and lower

    private volatile boolean testActive = true;

    private ImageIcon[] icons; // the icons of the distribution modes
    Border blackline = BorderFactory.createLineBorder(Color.black, 1);

    private PianoPanel pp; // handle for PianoPanel, the GUI key panel containing the keys
    private int dauer = 400; // duration of notes in milliseconds

    private volatile Thread th = new Thread();
    private Vector<Integer> v = new Vector<Integer>();
    private Random r = new Random();

    String labels[] = { "", get("pt01"), get("pt02"), get("pt03"), get("pt04"), get("pt05"), get("pt06"), get("pt07"), get("pt08"),

            get("pt09"), get("pt10"), get("pt11"), get("pt12") };

    public void init(PianoPanel pp) {

        this.pp = pp;

        setLayout(null); // absolute positioning

        setBorder(blackline);

        // this is the graphical control panel of the intervall component

        relpitch = new JLabel(get("pt14"));
        relpitch.setBounds(10, 5, 150, 15);

        add(relpitch);

        result = new JLabel(get("pt21"));
        result.setBounds(10, 20, 50, 20);

        add(result);

        // ---------------------------------------------------------
        // graphical representation of correct/total answers.
        jpTestResult = new JPanel(new GridLayout(1, 2));
        jpTestResult.setBounds(80, 20, 55, 20);

        lblCorrect = new JLabel("  0/", SwingConstants.TRAILING);
        lblTotal = new JLabel("  0", SwingConstants.TRAILING);

        jpTestResult.add(lblCorrect);
        jpTestResult.add(lblTotal);
        
        add(jpTestResult);

        test = new JButton(get("pt16"));
        // Buttons are placed relative to breit, so setSize must be called before init for a width
        // other than 550 to apply.
        test.setBounds(breit - 95, 5, 60, 20);
        test.setActionCommand("test");
        test.addActionListener(this);

        add(test);

        reset = new JButton(get("pt17"));
        reset.setBounds(breit - 95, 25, 60, 20);
        reset.setActionCommand("reset");
        reset.addActionListener(this);

        add(reset);

        String path = System.getProperty("user.dir") + "\\";
        icons = new ImageIcon[4];
        try {           
            // If a resource is missing, getResource returns null and the ImageIcon constructor
            // throws, leaving the remaining icons null.
            icons[0] = new ImageIcon(ClassLoader.getSystemClassLoader().getResource("general/pitchhigh.png"));
            icons[1] = new ImageIcon(ClassLoader.getSystemClassLoader().getResource("general/pitchlow.png"));
            icons[2] = new ImageIcon(ClassLoader.getSystemClassLoader().getResource("general/pitchhighorlow.png"));
            icons[3] = new ImageIcon(ClassLoader.getSystemClassLoader().getResource("general/pitchhighandlow.png"));
        } catch (Exception e3) {
            prt(e3);
            // path is only shown in this message; the icons are loaded from the class path.
            prt("\nmissing jpg-icons for piano pane in : " + path);
        }

        distributionOfNotes = new JButton();
        // icons[0] matches modus 0 (higher), the start value.
        distributionOfNotes.setIcon(icons[0]);

        distributionOfNotes.setBounds(breit - 95, 45, 60, 20);
        distributionOfNotes.setActionCommand("verteilung");
        distributionOfNotes.addActionListener(this);
        add(distributionOfNotes);

        // this is the array for the check boxes in "chosen intervals"

        intervalCBs = new JCheckBox[13];
        // Six rows by two columns hold the twelve boxes 1..12.
        intervalPane = new JPanel( new GridLayout(6, 2) );

        makeCBs();
        
        intervalPane.setBounds(10,70, breit - 25, 155 );

        add(intervalPane);

    }

    private void makeCBs() {
        // Index 0 is unused so that the box index equals the interval size in semitones; labels[0]
        // is empty for the same reason.
        for (int i = 1; i < intervalCBs.length; i++) {
            intervalCBs[i] = new JCheckBox();
            intervalCBs[i].setText(labels[i]);
            intervalCBs[i]
                    .setToolTipText(String.valueOf(i) + " " + get("pt13"));
            intervalPane.add(intervalCBs[i]);
        }
    }

    // deactivate or activate self
    public void aktivieren(boolean aktivieren)
    {
        // Deactivating clears the current keys first, then stops the thread loop through
        // testActive.
        if (!aktivieren) {
            cleanup();
            testActive = false;

            reset.setEnabled(false);
            test.setEnabled(false);
            distributionOfNotes.setEnabled(false);

            // colorize
            
            relpitch.setForeground(new Color(185, 185, 185));
            result.setForeground(new Color(185, 185, 185));
            lblCorrect.setForeground(new Color(185, 185, 185));
            lblTotal.setForeground(new Color(185, 185, 185));

            for (int i = 1; i < intervalCBs.length; i++) {
                intervalCBs[i].setEnabled(false);
            }

            return;
        }

        testActive = true;

        reset.setEnabled(true);
        test.setEnabled(true);
        distributionOfNotes.setEnabled(true);

        // colorize

        relpitch.setForeground(new Color(60, 60, 60));
        result.setForeground(new Color(60, 60, 60));
        lblCorrect.setForeground(new Color(60, 60, 60));
        lblTotal.setForeground(new Color(60, 60, 60));

        for (int i = 1; i < intervalCBs.length; i++) {
            intervalCBs[i].setEnabled(true);
        }

        // Each activation starts a new playback thread; th then refers only to the latest one, and
        // an older thread ends at its next pass.
        threadStart();
        return;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getActionCommand().equals("verteilung")) {
            // modus cycles 0, 1, 2, 3, 0 and picks the icon of the same index, so icons must hold
            // four entries in mode order.
            modus++;
            if (modus == 4)
                modus = 0;

            distributionOfNotes.setIcon(icons[modus]);
        }

        if (e.getActionCommand().equals("test")) {
            test(999);
        }

        if (e.getActionCommand().equals("reset")) {
            total=0;
            correct=0;
            
            // The labels are rewritten here because the values were set directly rather than
            // through answerQuestion.
            lblCorrect.setText(String.valueOf(correct) + "/");
            lblTotal.setText( total + "");
        }
    }

    // ----------------------------
    /**
     * Requests a new question with the given root note, 999 for a random one.
     * 
     * @param grundton
     */
    public void test(int grundton) {
        this.grundton = grundton;
    }

    // ----------------------------

    private void threadStart() {
        Runnable run1 = new Runnable() {
            public void run() {

                // The loop ends after testActive turns false or a newer thread has started; stop()
                // clears it through aktivieren(false) and then interrupts the thread, which ends
                // the sleep early.
                while (testActive && th == Thread.currentThread()) {

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                    }

                    // grundton is set from the GUI thread by test() and read here every 200 ms;
                    // any value above 0 starts one question, and resetting it to 0 at the end
                    // makes each request run only once. A thread that a newer one replaced
                    // during its sleep leaves the question to that one.
                    if (grundton > 0 && th == Thread.currentThread()) {

                        // clean up previous listings and locks
                        cleanup();

                        if (grundton == 999)
                            grundton = 21 + r.nextInt(67);

                        // The root must be element 0 of v; the locking loop starts at 1 and the
                        // playback uses v.get(newChoice) with newChoice counted from 1.
                        v.add(grundton); // add the grundton

                        // random handling of positive or negative
                        einoderminuseins = r.nextInt(2); // einoderminuseins
                                                         // holds int 0 or 1
                        if (einoderminuseins == 0)
                            einoderminuseins--; // 0 wird -1
                        // now einoderminuseins is 1 or -1

                        numberOfIntervals = 0; // will be given by the number of
                                               // marks in the selection
                        // checkboxes and considers the higher/lower and 'h&l'
                        // setting

                        // the intervals
                        for (i = 1; i < intervalCBs.length; i++) {
                            if (intervalCBs[i].isSelected()) {

                                numberOfIntervals++;

                                if (modus == 0)
                                    // just higher
                                    v.add(grundton + i);
                                    else if (modus == 1)
                                    // just lower
                                        v.add(grundton - i);
                                    else if (modus == 2)
                                        // higher or lower, same sign for all
                                        v.add(grundton
                                                - (i * einoderminuseins));
                                    else if (modus == 3) { // random sign per interval
                                        // nextDouble() - 0.5 < 0 is a coin flip, so in mode 3 each
                                        // interval independently goes down or up.
                                        if (((r.nextDouble() - 0.5) < 0))
                                            v.add(grundton - i);
                                        else
                                            v.add(grundton + i);
                                    }
                            }
                        } // end of['for'] for adding checked notes to v

                        if (numberOfIntervals > 0) {

                            // With a single selected interval the choice is always 1 and no random
                            // draw is made.
                            newChoice = 1;

                                if (numberOfIntervals > 1) {
                                // more than one selected: pick a random interval and
                                // try again if it equals the previous one
                                newChoice = r.nextInt(numberOfIntervals) + 1;

                                // At most two re-draws are made, so a repeat of the previous
                                // interval stays possible. The second re-draw needs more than two
                                // intervals.
                                if (newChoice == oldChoice) {
                                    newChoice = r.nextInt(numberOfIntervals) + 1;
                                }

                                if (newChoice == oldChoice
                                        && numberOfIntervals > 2) {
                                    newChoice = r.nextInt(numberOfIntervals) + 1;
                                }
                            
                            }
                            oldChoice = newChoice;

                            // mark the root key
                            pp.colorKey(v.get(0));

                            // now lock the chosen notes
                            for (i = 1; i < v.size(); i++) {
                                midi = v.get(i);

                                pp.lock(midi, true);
                                pp.setQuestionIcon(midi);
                            }
                            // a deactivation meanwhile has cleaned up before these keys were locked
                            if (!testActive)
                                cleanup();

                            // The duration is read once per question, so a change in the piano
                            // panel takes effect with the next question.
                            dauer = pp.getDuration();

                            // now play the root note
                            pp.lock(grundton, true);
                            pp.spieleTon(grundton);
                            try {
                                Thread.sleep(dauer);
                            } catch (InterruptedException ie) {
                            }

                            pp.spieleTon(grundton, 0);

                            // play the note of the interval chosen by the computer
                            for (i = 1; i < intervalCBs.length; i++) {
                                if (intervalCBs[i].isSelected()) {

                                    tonSpielen = 0;

                                    // v.get(newChoice) works because v holds the root at index 0
                                    // and then one entry per selected box in loop order, so index
                                    // newChoice (1..numberOfIntervals) is the newChoice-th
                                    // selected interval. Matching against grundton + i and
                                    // grundton - i finds which box it was.
                                    if (v.get(newChoice) == (grundton + i))
                                        tonSpielen = grundton + i;
                                    if (v.get(newChoice) == (grundton - i))
                                        tonSpielen = grundton - i;

                                    // A tonSpielen of 0 means this box was not the chosen
                                    // interval, so nothing is played for it. A computed note of 0
                                    // or below would also be skipped.
                                    if (tonSpielen > 0) {
                                        try {

                                            // remember the note and play it "dauer" ms
                                            currentQuestion = tonSpielen;

                                            pp.spieleTon(tonSpielen);
                                            Thread.sleep(dauer);
                                            pp.spieleTon(tonSpielen, 0);

                                        } catch (Exception error) {
                                            prt(error);
                                        }
                                    } // end if tonSpielen

                                }
                            } // end of the playback

                        } else { // no interval selected
                            prtS( get("pt20") );
                        }

                        grundton = 0;
                    }
                }
            }
        };

        th = new Thread(run1);
        th.start();

    }

    // -----------------------
    // checks the answered note against the current question
    public void answerQuestion(int i) {

        // calculate
        if (i == currentQuestion)
            correct++;
        // total counts only when a question is open, so presses without a pending question change
        // neither score. A correct match needs currentQuestion != 0 only if the pressed note is
        // not 0.
        if (currentQuestion != 0)
            total++;

        currentQuestion = 0;

        lblCorrect.setText(String.valueOf(correct) + "/");
        lblTotal.setText(total + "");
    }

    // -----------------------
    private void cleanup() // unlock and reset the keys of the previous question
    {
        
        // Undoes the locks and question icons set for the previous question, including the root,
        // before v is emptied. The question thread adds to v while the event thread may clean up.
        synchronized (v) {
            for ( Integer n : v){
                pp.lock( n, false);
                pp.setDefaultIcon( n);   // needed to reset piano keys            
            }
            v.clear();
        }
    }

    // -----------------------

    public void stop()
    {
        aktivieren(false);
        th.interrupt();
    }
    
    @Override
    public void setSize( int x, int y){ // only stores the width used for the layout
        // Only the width is stored and the superclass is not called; it affects only components
        // positioned afterwards.
        breit = x;
    }

}
