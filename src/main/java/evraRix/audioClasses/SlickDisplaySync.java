/*
 * Opens a resizable window that shows karaoke lyrics with LWJGL and Slick and animates them as
 * singing moves forward. It also draws an optional background image, bulb particle columns at both
 * sides, a fire particle emitter, a help box and a song info line. Callers outside the game loop
 * use the Lyrics methods to hand over lines, text fragments, positions, fonts and colors, and
 * these mostly just set fields and needRedo flags. update() then does at most one pending rebuild
 * per frame inside the game loop, and render() draws the layers in this order: image, bulbs, text,
 * info line, fires, help. openDisplay blocks in the container loop until closeDisplay sets quit
 * and exits the container.
 */
package evraRix.audioClasses;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JLabel;

import evraRix.Lyrics;
import evraRix.helperClasses.TextFragment;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.BasicGame;
import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.UnicodeFont;
import org.newdawn.slick.font.effects.ColorEffect;
import org.newdawn.slick.geom.Rectangle;
import org.newdawn.slick.opengl.InternalTextureLoader;
import org.newdawn.slick.particles.ConfigurableEmitter;
import org.newdawn.slick.particles.ParticleIO;
import org.newdawn.slick.particles.ParticleSystem;

public class SlickDisplaySync extends BasicGame implements Lyrics {

    /**
     * Bulb particle system loaded from XML. Render, update and the rebuild thread in rebuildBulbs
     * all lock on it.
     */
    private ParticleSystem explosionSystemBulbs;
    private ParticleSystem explosionSystemFires;

    /**
     * The three fire templates come from the fires XML. emitterF5 is the live duplicate, and its
     * wind, gravity and life are changed as lines advance.
     */
    private ConfigurableEmitter emitterF5_Fire;
    private ConfigurableEmitter emitterF5_Flame;
    private ConfigurableEmitter emitterF5_MysticFlame;
    private ConfigurableEmitter emitterF5;

    /**
     * emitterF6_LightBulb is the template for the current bulb mode and is duplicated into every
     * lcr and lcl slot. The three numbered emitters come from the bulbs XML.
     */
    private ConfigurableEmitter emitterF6_LightBulb;
    private ConfigurableEmitter emitterF6_LightBulb1;
    private ConfigurableEmitter emitterF6_LightBulb2;
    private ConfigurableEmitter emitterF6_LightBulb3;

    /**
     * fgcolor is for text not yet sung, markercolor for sung text and past lines, aheadcolor for
     * the preview prefix.
     */
    private Color fgcolor = Color.green;
    private Color markercolor = Color.red;
    private Color aheadcolor = Color.yellow;
    private Color bgcolor = Color.black;

    /**
     * Tint passed to bgImage.draw. setFilter keeps its alpha.
     */
    private Color filter = Color.white;

    private Toolkit tk;

    /**
     * Screen size read once in init. It is used for fullscreen mode and to size the lcr and lcl
     * arrays.
     */
    private int maxResolutionWidth;
    private int maxResolutionHeight;

    /**
     * Last known windowed size. checkAppContainer compares it with the display to notice a resize
     * by the user.
     */
    private int preferredWidth = 900;
    private int preferredHeight = 600;

    private UnicodeFont unicodeFont;
    private UnicodeFont ucfHelp;
    private UnicodeFont ucfInfoLine;

    private GameContainer container;

    // Left-Column-Right f6
    private ConfigurableEmitter[] lcr;
    /**
     * Left column of bulb emitters, one slot per 50 pixels of maximum screen height.
     */
    private ConfigurableEmitter[] lcl;

    /**
     * True in bulb mode 0, so that a rebuild only removes emitters and adds none.
     */
    private boolean iswrappedupF6 = true;
    /**
     * Set by the rebuild thread while it runs, so redoEmittersBulbs does not start a second one.
     * It is volatile because that thread writes it.
     */
    private volatile boolean dontTouchF6 = false;

    /**
     * Set by rebuildFires: all three are true only in fire mode 1. They decide whether line
     * changes and stopScrolling may alter the fire's wind, gravity and particle life.
     */
    private boolean allowWind = true;
    private boolean allowGravity = true;
    private boolean allowLongLive = true;

    private int fontsize = 50;
    /**
     * Pixel distance between lyric lines, 1.8 times the font size. For example, size 50 gives 90.
     */
    private int linespace = (int) (1.8 * fontsize);
    private int marginStringsBase = 15;
    /**
     * The text's left x is the base margin plus the bulb margin set by redoEmittersBulbs (0, 30 or
     * 50).
     */
    private int marginStringsCurrent = marginStringsBase;

    private JLabel sizeLabel;

    private AppGameContainer appContainer;

    /**
     * Frame rate targets passed to Display.sync. The basic rate is used while a line scrolls and
     * the idle rate otherwise. Because render moves the text one pixel per frame, these rates set
     * the scroll speed.
     */
    private int basicsyncspeed = 50;
    private int idlesyncspeed = 40;
    private int currentsyncspeed = basicsyncspeed;

    /**
     * Counts updates. Once it passes currentsyncspeed, the window size is checked, which at the
     * target rate happens about once a second.
     */
    int renderLoopCounter = 0;

    /**
     * push is true while a scroll animation runs. shift is the scrolled distance in pixels, and
     * schwungFactor is the amplitude of the sine swing added through overlay.
     */
    private boolean push = false;
    private int margin;
    private int pos = 0;
    private int shift = 0;
    private int schwungFactor = 0;

    private boolean dynscroll = true;

    /**
     * angle grows by sinusstep each rendered frame, and the scroll stops once it passes about 2π.
     * Lines whose y would exceed maxpos are not drawn.
     */
    private float angle = 0;
    private float sinusstep;
    private int maxpos = 500;

    /**
     * Leftover pixel offset kept when a new line interrupts a running scroll. render adds it to
     * the text position, and update lowers a positive value by one each frame so the text slides
     * into place.
     */
    private int overhead = 0;
    int targetpos = 0;
    private boolean wasOverhead = false;
    /**
     * Vertical text offset. The up and down arrow keys change it by one pixel per update while
     * held.
     */
    private static int topmargin = 5;

    private boolean decreaseTopMargin = false;
    private boolean increaseTopMargin = false;

    /**
     * Wheel scrolling: the direction flags are set by mouseWheelMoved, and wheelup/wheeldown hold
     * the remaining milliseconds of movement.
     */
    private boolean wheelDirectionDown = false;
    private boolean wheelDirectionUp = false;
    private int wheelup = 0;
    private int wheeldown = 0;

    private boolean showNextSong = false;

    private boolean displayIsOpen = false;

    // Textfragment / Line which now is marked red while singing
    private TextFragment tfRot = new TextFragment();
    // Textfragment / Line which is seen ahead
    private TextFragment tfGelb = null;

    /**
     * vorschauAktiv is true after setAheadPosition, so render draws the tfGelb preview instead of
     * tfRot. aktuelleZeile is the index of the line being sung.
     */
    private boolean vorschauAktiv = false;
    private int aktuelleZeile = 0;

    private boolean renderText = false;
    private boolean isKarFile;

    /**
     * Sine offset in pixels, added to the text position during a dynamic scroll.
     */
    private int overlay;

    private boolean bgchanged = false;
    private boolean quit = false;
    private boolean showhelp = false;

    /**
     * schwarz is the background color at 0.9 alpha, rebuilt in calculateRect, used to fill the
     * help box and the info line box. rahmen is their frame color.
     */
    private Color schwarz;
    private Color rahmen = new Color(255, 180, 0, 255);

    /**
     * Widest help line seen so far. It is only raised with Math.max and is never lowered.
     */
    private int acfWidth = 0;
    private int rectx;
    private int recty;
    private int rectw;
    private int recth;

    private int helpTextSize = 16;

    private Rectangle rHelp;
    private Rectangle infoLineRectangle;

    /**
     * Font size of the info line; setFontSize keeps it at the lyric size minus 10, but at least
     * 12.
     */
    private static int nextSize = 40;
    private String next = "(empty)";
    private static Font nextFont;

    private JButton alertButton;

    /**
     * Text fragments indexed by segment number for setnewPosition and setAheadPosition.
     */
    private static TextFragment[] tfa;

    /**
     * lines starts as four entries that init fills with empty strings, so render has something to
     * draw before setLines is called.
     */
    private static String[] help = new String[16];
    private static String[] lines = new String[4];
    private static Font font;

    private static PlayList pl;
    private static PlayerPanel pp;
    /**
     * Pads playlist numbers to three digits, for example 7 becomes "007". The F5 key reads those
     * three characters back from next.
     */
    NumberFormat formatter = new DecimalFormat("000");

    /**
     * Requests serviced by update inside the game loop, one per frame, in the order image, glyphs,
     * fires, bulbs, screen.
     */
    boolean needRedoImage = false;
    private boolean needRedoGlyphs = false;
    private boolean needRedoBulbs = false;
    private boolean needRedoFires = false;
    private boolean needRedoScreen = false;

    /**
     * Top-left corner that centers the background image, computed in redoImage.
     */
    int imgx;
    int imgy;

    /**
     * Background image state. renderImage stays false until redoImage has a scaled image ready and
     * useImage is set.
     */
    private static Image img2;
    private static Image bgImage;
    private static boolean renderImage;
    private static String imgfile;
    private static boolean useImage;
    private static boolean fitImageToDisplay;
    private static boolean keepRatio;

    /**
     * Volatile because the bulb rebuild thread switches it off and on while render and update read
     * it.
     */
    private static volatile boolean renderBulbs = true;
    private static boolean renderFires = true;

    /**
     * Fire modes are 0 to 3 and bulb modes 0 to 4; 0 means off. init lowers each by one and sets a
     * redo flag, so the toggle's step forward restores the previous mode after a reinit. For
     * example, 2 becomes 1 and then 2 again.
     */
    private static int emitterF7_Fire_mode = 0;
    private static int emitterF6_LightBulb_mode = 0;

    public SlickDisplaySync() {
        super("Lyrics");
    }

    @Override
    public void init(GameContainer container) throws SlickException {

        if (lines[0] == null) {
            for (int i = 0; i < 4; i++) {
                lines[i] = "";
            }
        }

        this.container = container;
        // Initial sine step for the swing. nextLineDetected replaces it with a value based on
        // linespace.
        sinusstep = 3.1416F / fontsize;

        // Only the first init reads the screen size and makes the display resizable. A later init
        // from reinit only asks for fresh glyphs.
        if (tk == null) {
            tk = Toolkit.getDefaultToolkit();
            Dimension d = tk.getScreenSize();
            p("Screen width = " + d.width);
            maxResolutionWidth = d.width;
            maxResolutionHeight = d.height;
            p("Screen height = " + d.height);
            // Drawing may reach one line below the bottom edge, so a partly visible line is still
            // drawn.
            maxpos = Display.getHeight() + linespace;
            Display.setResizable(true);

            // Toolkit not done, unicodeFont not done,
            // on first launch of textdisplay
        } else {
            needRedoGlyphs = true;
        }

        ucfHelp = getFontSmall(helpTextSize);
        updateUniCodeFont();
        calculateRect();
        calculateInfoLineRectangle();

        try {

            explosionSystemBulbs = ParticleIO.loadConfiguredSystem("jar/emitters/bulbs.xml");
            explosionSystemFires = ParticleIO.loadConfiguredSystem("jar/emitters/fires.xml");

            // Each bulb template is reset and wrapped up so it emits nothing itself. Only its
            // duplicates in lcr and lcl are shown.
            emitterF6_LightBulb1 = (ConfigurableEmitter) explosionSystemBulbs.getEmitter(0);
            emitterF6_LightBulb1.reset();
            emitterF6_LightBulb1.wrapUp();

            emitterF6_LightBulb2 = (ConfigurableEmitter) explosionSystemBulbs.getEmitter(1);
            emitterF6_LightBulb2.reset();
            emitterF6_LightBulb2.wrapUp();

            emitterF6_LightBulb3 = (ConfigurableEmitter) explosionSystemBulbs.getEmitter(2);
            emitterF6_LightBulb3.reset();
            emitterF6_LightBulb3.wrapUp();

            emitterF5_Fire = (ConfigurableEmitter) explosionSystemFires.getEmitter(0);
            emitterF5_Flame = (ConfigurableEmitter) explosionSystemFires.getEmitter(1);
            emitterF5_MysticFlame = (ConfigurableEmitter) explosionSystemFires.getEmitter(2);

            emitterF5_Fire.wrapUp();
            emitterF5_Flame.wrapUp();
            emitterF5_MysticFlame.wrapUp();
            // A duplicate exists before any fire mode is chosen, so stopScrolling and
            // setnewPosition always have an emitter whose values they can set.
            emitterF5 = emitterF5_Fire.duplicate();

            // One slot per 50 pixels of screen height plus two. For example, a 1080-pixel screen
            // gives 23 slots per side.
            lcr = new ConfigurableEmitter[maxResolutionHeight / 50 + 2];
            lcl = new ConfigurableEmitter[maxResolutionHeight / 50 + 2];

        } catch (IOException e) {
            throw new SlickException("Failed to load particle systems", e);
        }

        if (renderImage) {
            needRedoImage = true;
        }

        if (renderBulbs) {
            emitterF6_LightBulb_mode--;
            needRedoBulbs = true;
        }

        if (renderFires) {
            emitterF7_Fire_mode--;
            needRedoFires = true;
        }

    }

    @Override
    public void update(GameContainer container, int delta) throws SlickException {

        // The else-if chain does at most one expensive rebuild or one continuous adjustment per
        // frame. A later request waits until the earlier flags are cleared.
        if (needRedoImage) {
            needRedoImage = false;
            redoImage();
        } else if (needRedoGlyphs) {
            needRedoGlyphs = false;
            updateUniCodeFont();
        } else if (needRedoFires) {
            needRedoFires = false;
            toggleFires();
        } else if (needRedoBulbs) {
            needRedoBulbs = false;
            toggleBulbs();
        } else if (needRedoScreen) {
            needRedoScreen = false;
            toggleFullScreen();
        } else if (increaseTopMargin) {
            topmargin--;
        } else if (decreaseTopMargin) {
            topmargin++;
        } else if (wheelDirectionUp) {
            // shift moves by the frame's milliseconds, and the remaining budget drops by the same
            // amount until it goes below zero.
            shift -= delta;
            wheelup -= delta;
            if (wheelup < 0) {
                wheelDirectionUp = false;
            }
        } else if (wheelDirectionDown) {
            shift += delta;
            wheeldown -= delta;
            if (wheeldown < 0) {
                wheelDirectionDown = false;
            }
        } else if (quit) {
            // quit destroys fonts and graphics here, inside the game loop, before closeDisplay
            // calls exit.
            quit(container.getGraphics());
        } else if (bgchanged) {
            container.getGraphics().setBackground(bgcolor);
            bgchanged = false;
        }

        if (renderBulbs) {
            synchronized (explosionSystemBulbs) {
                explosionSystemBulbs.update(delta);
            }
        }

        if (renderFires) {
            explosionSystemFires.update(delta);
        }

        if (overhead > 0) {
            overhead--;
        }

        renderLoopCounter++;
        if (renderLoopCounter > currentsyncspeed) {
            renderLoopCounter = 0;
            // Resize checks run only in windowed mode, because fullscreen has its own size.
            if (!appContainer.isFullscreen()) {
                checkAppContainer();
            }
        }

        // Caps the frame rate. Since a scroll adds one pixel per frame, this rate sets how fast
        // lines move.
        Display.sync(currentsyncspeed);

    }

    /**
     * startzeile is the line index the scroll offset is measured from. The counters record the
     * last frame's drawn lines for the F10 debug output.
     */
    int startzeile = 3;
    int gerenderteZeilen = 0;
    int gz = 0;
    int loopcount = 0;
    int lc = 0;

    /**
     * Lyrics rendered in unicode
     *
     **/
    @Override
    public void render(GameContainer container, Graphics g) throws SlickException {

        if (renderImage) {
            bgImage.draw(imgx, imgy, filter);
        }

        if (renderBulbs) {
            synchronized (explosionSystemBulbs) {
                explosionSystemBulbs.render();
            }
        }

        if (renderText) {

            if (push) {
                // One pixel per frame. With sinusstep at 2π/linespace, angle reaches 2π after
                // linespace frames, so shift has grown by exactly one line when the scroll stops.
                shift++;
                angle += sinusstep;
                if (dynscroll) {
                    overlay = Math.round(schwungFactor * (float) Math.sin(angle));
                }
                if (angle > 6.283) {
                    stopScrolling();
                }
            }

            pos = -(startzeile * linespace) - shift + overlay + topmargin + overhead;

            gz = 0;
            lc = 0;

            for (int x = 0; x < lines.length; x++) {

                pos += linespace;
                lc++;

                // Once a line would start below maxpos, no later line can be visible, so the loop
                // stops.
                if (pos > maxpos) {
                    break;
                }

                // Past lines are drawn fully in the marker color, but only while they are not more
                // than one font height above the top.
                if (x < aktuelleZeile) {
                    // alte Zeile darstellen, solange sie noch sichtbar ist:
                    if (pos >= -fontsize) {
                        gz++;
                        unicodeFont.drawString(marginStringsCurrent, pos, lines[x], markercolor);
                    }
                } else if (x > aktuelleZeile) {
                    unicodeFont.drawString(marginStringsCurrent, pos, lines[x], fgcolor);
                    gz++;
                } else {
                    // The current line is drawn in full first. Then a prefix is drawn over it:
                    // with preview, the ahead color up to tfGelb.substringLength and the marker
                    // color up to tfGelb.startOffset on top; otherwise the marker color up to
                    // tfRot.substringLength. An exception from substring or a null fragment only
                    // skips that prefix for the frame.
                    gz++;
                    // String kommt von aktueller Position:
                    unicodeFont.drawString(marginStringsCurrent, pos, lines[x], fgcolor);
                    if (vorschauAktiv) {
                        try {
                            unicodeFont.drawString(marginStringsCurrent, pos,
                                    lines[x].substring(0, tfGelb.substringLength), aheadcolor);
                            unicodeFont.drawString(marginStringsCurrent, pos,
                                    lines[x].substring(0, tfGelb.startOffset), markercolor);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            unicodeFont.drawString(marginStringsCurrent, pos,
                                    lines[x].substring(0, tfRot.substringLength), markercolor);
                        } catch (Exception e) {
                        }
                    }
                }

            }
            gerenderteZeilen = gz;
            loopcount = lc;
        }

        if (showNextSong) {
            g.setColor(schwarz);
            g.fill(infoLineRectangle);
            g.setColor(rahmen);
            g.draw(infoLineRectangle);
            // The text's baseline is placed so it sits inside infoLineRectangle, which spans
            // nextSize plus 18 pixels above the bottom margin.
            ucfInfoLine.drawString(marginStringsCurrent, Display.getHeight() - 20 - nextSize, next);
        }

        if (renderFires) {
            explosionSystemFires.render();
        }

        if (showhelp) {
            g.setColor(schwarz);
            g.fill(rHelp);
            g.setColor(rahmen);
            g.draw(rHelp);
            for (int i = 0; i < help.length; i++) {
                // Each help line takes helpTextSize plus 8 pixels, 24 by default, starting 20
                // pixels inside the box.
                ucfHelp.drawString(rectx + 15, recty + 20 + i * (helpTextSize + 8), help[i]);
            }
        }

    }

    /**
     * Ends a scroll animation. In fire mode 1 it also calms the fire: no wind, no gravity and a
     * maximum life of 1200. It then drops to the idle frame rate.
     */
    private void stopScrolling() {
        angle = 0;
        push = false;
        if (allowWind) {
            ((ConfigurableEmitter.SimpleValue) emitterF5.windFactor).setValue(0.0f);
        }
        if (allowLongLive) {
            emitterF5.initialLife.setMax(1200f);
        }
        if (allowGravity) {
            ((ConfigurableEmitter.SimpleValue) emitterF5.gravityFactor).setValue(0f);
        }
        currentsyncspeed = idlesyncspeed;
        overlay = 0;
    }

    /**
     * Starts the scroll toward fragment t's line. A jump of one line scrolls one linespace over a
     * full sine period. A jump of two starts one line earlier, with half the step and 20 more
     * frames per second, so it covers two lines in one swing. Any other change, including going
     * back, jumps without animation. Example: aktuelleZeile 4 and t.zeile 6 give startzeile 5 and
     * a step of π/linespace.
     */
    private void nextLineDetected(TextFragment t) {
        // wenn das Alte Scrolling noch aktiv ist, wird der
        // rest der Verspringenden Zeile
        // an die Statische Addiert
        int d = 0;
        if (push) {
            wasOverhead = true;
            // Text position of the interrupted scroll without its overhead, so the new base can be
            // subtracted from it below.
            d = -(startzeile * linespace) - shift + overlay + topmargin;
            push = false;
            angle = 0;
            overlay = 0;
        }

        if (t.zeile - aktuelleZeile == 1) {

            startzeile = t.zeile;
            sinusstep = (float) (6.2832 / linespace);
            currentsyncspeed = basicsyncspeed;
            push = true;

        } else if (t.zeile - aktuelleZeile == 2) {

            startzeile = t.zeile - 1;
            sinusstep = (float) (3.1416 / linespace);
            currentsyncspeed = basicsyncspeed + 20;
            push = true;

        } else {

            startzeile = t.zeile;
            sinusstep = (float) (6.2832 / linespace);
            currentsyncspeed = basicsyncspeed;

        }

        aktuelleZeile = t.zeile;
        shift = 0;

        if (wasOverhead) {
            // Keeps the text where it was drawn: overhead gets the old position minus the new
            // base, where overlay and shift are now 0, and update then lowers a positive rest by
            // one pixel per frame.
            overhead += d - (overlay + topmargin - startzeile * linespace - shift);
            wasOverhead = false;
        }
    }

    /**
     * Picks the bulb template for the current mode. Mode 0 is off, 1 draws 50-pixel points, 2
     * draws 50-pixel sprites, 3 draws 65-pixel and 4 draws 85-pixel sprites. The lyric margin
     * grows with the bulb size, and the columns are rebuilt unless a rebuild is already running.
     */
    private void redoEmittersBulbs() {
        switch (emitterF6_LightBulb_mode) {
            case 0:
                // Alles an machts auch aus:
                iswrappedupF6 = true;
                margin = 0;
                break;
            case 1:
                explosionSystemBulbs.setUsePoints(true);
                emitterF6_LightBulb = emitterF6_LightBulb1.duplicate();
                emitterF6_LightBulb.initialSize.setMin(50);
                emitterF6_LightBulb.initialSize.setMax(50);
                margin = 30;
                break;
            case 2:
                explosionSystemBulbs.setUsePoints(false);
                emitterF6_LightBulb = emitterF6_LightBulb1.duplicate();
                emitterF6_LightBulb.initialSize.setMin(50);
                emitterF6_LightBulb.initialSize.setMax(50);
                margin = 30;
                break;
            case 3:
                explosionSystemBulbs.setUsePoints(false);
                emitterF6_LightBulb = emitterF6_LightBulb1.duplicate();
                emitterF6_LightBulb.initialSize.setMin(65);
                emitterF6_LightBulb.initialSize.setMax(65);
                margin = 50;
                break;
            case 4:
                explosionSystemBulbs.setUsePoints(false);
                emitterF6_LightBulb = emitterF6_LightBulb1.duplicate();
                emitterF6_LightBulb.initialSize.setMin(85);
                emitterF6_LightBulb.initialSize.setMax(85);
                margin = 50;
                break;
            default:
                break;
        }

        marginStringsCurrent = marginStringsBase + margin;
        if (!dontTouchF6) {
            rebuildBulbs(false);
        }

    }

    private void rebuildBulbs(boolean onlyRemove) {
        // Bulb emitters are removed and added on a low-priority thread. renderBulbs is off during
        // that time, and the particle system is locked while this thread changes it, so render and
        // update do not iterate it meanwhile. dontTouchF6 stops a second rebuild from starting
        // while this one runs. The 40 ms sleeps give the render loop time to notice the flag
        // change.
        Runnable run = new Runnable() {

            @Override
            public void run() {
                dontTouchF6 = true;
                renderBulbs = false;

                int i = 0;
                synchronized (explosionSystemBulbs) {
                    try {
                        // Slots that were never filled are null, so an exception ends this loop;
                        // the same holds for the left column below.
                        for (i = 0; i < lcr.length; i++) {
                            lcr[i].reset();
                            lcr[i].wrapUp();
                            explosionSystemBulbs.removeEmitter(lcr[i]);
                        }
                    } catch (Exception e) {
                    }

                    try {
                        for (int i1 = 0; i1 < lcl.length; i1++) {
                            lcl[i1].reset();
                            lcl[i1].wrapUp();
                            explosionSystemBulbs.removeEmitter(lcl[i1]);
                        }
                    } catch (Exception e) {
                    }
                }

                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                }

                if (!iswrappedupF6 && !onlyRemove) {
                    synchronized (explosionSystemBulbs) {
                        // One emitter per 50 pixels down to the window height, 15 pixels in from
                        // the right edge. For example, a 600-pixel window fills slots 0 to 12 on
                        // each side.
                        for (int i1 = 0; i1 < lcr.length && i1 * 50 <= appContainer.getHeight(); i1++) {
                            lcr[i1] = emitterF6_LightBulb.duplicate();
                            lcr[i1].setPosition(appContainer.getWidth() - 15, (i1 * 50) + 15);
                            explosionSystemBulbs.addEmitter(lcr[i1]);
                        }

                        for (int i1 = 0; i1 < lcl.length && i1 * 50 <= appContainer.getHeight(); i1++) {
                            lcl[i1] = emitterF6_LightBulb.duplicate();
                            lcl[i1].setPosition(15, (i1 * 50) + 15);
                            explosionSystemBulbs.addEmitter(lcl[i1]);
                        }
                    }
                }

                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                }

                renderBulbs = true;
                dontTouchF6 = false;
            }
        };

        Thread bulbs = new Thread(run);
        bulbs.setPriority(Thread.MIN_PRIORITY);
        bulbs.start();
    }

    /**
     * Wraps up the current fire emitter so it stops emitting, then unless onlyRemove adds a new
     * one 60 pixels from the right and 20 from the bottom. Mode 1 is a flame that reacts to line
     * changes, 2 a point-rendered mystic flame and 3 a sprite mystic flame. Mode 0 adds nothing.
     */
    private void rebuildFires(boolean onlyRemove) {

        try {
            emitterF5.wrapUp();
        } catch (Exception e) {
        }

        int pos = appContainer.getWidth() - 60;

        if (!onlyRemove) {
            switch (emitterF7_Fire_mode) {
                case 1:
                    allowWind = true;
                    allowGravity = true;
                    allowLongLive = true;
                    explosionSystemFires.setUsePoints(false);
                    emitterF5 = emitterF5_Flame.duplicate();
                    emitterF5.setPosition(pos, appContainer.getHeight() - 20);
                    explosionSystemFires.addEmitter(emitterF5);
                    renderFires = true;
                    break;
                case 2:
                    allowWind = false;
                    allowGravity = false;
                    allowLongLive = false;
                    explosionSystemFires.setUsePoints(true);
                    emitterF5 = emitterF5_MysticFlame.duplicate();
                    emitterF5.setPosition(pos, appContainer.getHeight() - 20);
                    explosionSystemFires.addEmitter(emitterF5);
                    renderFires = true;
                    break;
                case 3:
                    allowWind = false;
                    allowGravity = false;
                    allowLongLive = false;
                    explosionSystemFires.setUsePoints(false);
                    emitterF5 = emitterF5_MysticFlame.duplicate();
                    emitterF5.setPosition(pos, appContainer.getHeight() - 20);
                    explosionSystemFires.addEmitter(emitterF5);
                    renderFires = true;
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void openDisplay() {

        try {

            Display.setInitialBackground(50, 50, 50);

            appContainer = new AppGameContainer(this);
            appContainer.setShowFPS(false);
            appContainer.setDisplayMode(preferredWidth, preferredHeight, false);
            appContainer.setAlwaysRender(true);
            appContainer.setSmoothDeltas(false);
            // Without forced exit, exit() ends only the game loop and leaves the JVM running for
            // the rest of the application.
            appContainer.setForceExit(false);

            startUpdating();

            try {
                appContainer.reinit();
                InternalTextureLoader.get().clear();
                appContainer.getInput().clearControlPressedRecord();
                appContainer.getInput().clearKeyPressedRecord();
                appContainer.getInput().clearMousePressedRecord();
            } catch (Exception e) {
            }

            displayIsOpen = true;
            quit = false;

            appContainer.start();

            if (displayIsOpen) {
                displayIsOpen = false;
                renderText = false;
                currentsyncspeed = idlesyncspeed;
                needRedoGlyphs = false;
            }

            if (alertButton != null) {
                alertButton.doClick();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void stopUpdating() {
        currentsyncspeed = idlesyncspeed;
    }

    @Override
    public void startUpdating() {
        renderText = true;
        currentsyncspeed = idlesyncspeed;
    }

    @Override
    public void closeDisplay() {
        try {
            if (appContainer != null && displayIsOpen) {
                renderText = false;
                // update sees quit and frees fonts and graphics inside the game loop. The 200 ms
                // sleep gives it frames to do so before exit().
                quit = true;
                currentsyncspeed = idlesyncspeed;
                needRedoGlyphs = false;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                appContainer.exit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void quit(Graphics g) {
        try {

            // true means remove only: the bulb thread and the fire rebuild add no new emitters.
            rebuildBulbs(true);
            rebuildFires(true);

            // May be more unicode Fonts which must be destroyed ...
            unicodeFont.clearGlyphs();
            unicodeFont.destroy();
            ucfHelp.clearGlyphs();
            ucfHelp.destroy();
            ucfInfoLine.clearGlyphs();
            ucfInfoLine.destroy();

            g.destroy();

            quit = false;

        } catch (Exception e) {
            p(e.getLocalizedMessage());
            quit = false;
        }
    }

    /**
     * The AWT font is built at the lyric size, but the UnicodeFont size argument sets the drawn
     * size. Glyphs are ASCII plus code points 400 to 600, rendered white so drawString colors tint
     * them.
     */
    private UnicodeFont getFontSmall(int size) {

        Font font;

        try {
            font = new Font("Courier", Font.PLAIN, fontsize);
        } catch (Exception e) {
            font = new Font(new JButton("x").getFont().getFontName(), Font.PLAIN, fontsize);
        }

        UnicodeFont ucf = new UnicodeFont(font, size, false, false);
        try {
            ucf.addAsciiGlyphs();
            ucf.addGlyphs(400, 600);
            ucf.getEffects().add(new ColorEffect(java.awt.Color.WHITE));
            ucf.loadGlyphs();
        } catch (SlickException e) {
            e.printStackTrace();
        }

        return ucf;
    }

    @Override
    public void setFont(Font font, boolean updateFont) {
        // Only stores the font; update rebuilds the glyphs on its next pass.
        this.font = font;
        needRedoGlyphs = true;
    }

    /**
     * Builds the new lyric font before destroying the old one, and keeps text off while the old
     * glyphs are freed. The info line font is replaced the same way, with showNextSong off during
     * the swap and restored afterwards. A SlickException is printed, and the old fonts stay in use
     * if it happens before the swap.
     */
    public void updateUniCodeFont() {

        try {

            if (font == null) {
                try {
                    font = new Font("Arial", Font.PLAIN, fontsize);
                } catch (Exception e) {
                    font = new Font(new JButton("x").getFont().getFontName(), Font.BOLD, fontsize);
                }
            }

            UnicodeFont ucf = new UnicodeFont(font, fontsize, false, false);
            ucf.addAsciiGlyphs();
            ucf.addGlyphs(400, 600);
            ucf.getEffects().add(new ColorEffect(java.awt.Color.WHITE));
            ucf.loadGlyphs();

            if (unicodeFont != null) {
                renderText = false;
                unicodeFont.clearGlyphs();
                unicodeFont.destroy();
            }

            unicodeFont = ucf;
            renderText = true;

            if (nextFont == null) {
                try {
                    nextFont = new Font("Courier", Font.PLAIN, nextSize);
                } catch (Exception e) {
                    nextFont = new Font(new JButton("x").getFont().getFontName(), Font.PLAIN, nextSize);
                }
            }

            UnicodeFont ucfn = new UnicodeFont(nextFont, nextSize, false, false);
            ucfn.addAsciiGlyphs();
            ucfn.addGlyphs(400, 600);
            ucfn.getEffects().add(new ColorEffect(java.awt.Color.WHITE));
            ucfn.loadGlyphs();

            boolean showNextSongBkp = showNextSong;

            if (ucfInfoLine != null) {

                showNextSong = false;

                ucfInfoLine.clearGlyphs();
                ucfInfoLine.destroy();
            }

            ucfInfoLine = ucfn;
            calculateInfoLineRectangle();

            showNextSong = showNextSongBkp;

        } catch (SlickException e) {
            e.printStackTrace();

        }

    }

    @Override
    public void setFontSize(int size, boolean updateFont) {
        this.fontsize = size;
        needRedoGlyphs = true;
        linespace = (int) (1.8 * size);
        shift = linespace;
        // The scroll frame rate is held between 50 and 80: size 40 gives 60, size 20 gives 50,
        // size 70 gives 80.
        basicsyncspeed = Math.max(size + 20, 50);
        basicsyncspeed = Math.min(basicsyncspeed, 80);
        maxpos = Display.getHeight() + fontsize;
        if (dynscroll) {
            // Swing amplitude is a quarter of the font size, for example 12 for size 50.
            schwungFactor = (2 * fontsize) >> 3;
        }
        try {
            // The label is optional; when it is not set, the NullPointerException is ignored.
            sizeLabel.setText("" + fontsize);
        } catch (NullPointerException e) {
        }
        if (updateFont) {
            stopScrolling();
        }

        nextSize = Math.max(12, size - 10);

    }

    @Override
    public void updateColors(java.awt.Color bgcolor, java.awt.Color fgcolor, java.awt.Color markercolor,
            java.awt.Color aheadcolor) {

        if (aheadcolor != null) {
            // Alpha is forced to 255. A null argument leaves that color unchanged.
            this.aheadcolor = new Color(aheadcolor.getRed(), aheadcolor.getGreen(), aheadcolor.getBlue(), 255);
        }
        if (markercolor != null) {
            this.markercolor = new Color(markercolor.getRed(), markercolor.getGreen(), markercolor.getBlue(), 255);
        }
        if (fgcolor != null) {
            this.fgcolor = new Color(fgcolor.getRed(), fgcolor.getGreen(), fgcolor.getBlue(), 255);
        }

        if (bgcolor != null) {
            this.bgcolor = new Color(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue(), 255);
            // update sets the new background in the game loop, and calculateRect rebuilds the
            // translucent box color from it.
            bgchanged = true;
            calculateRect();
        }

    }

    @Override
    public void setnewPosition(int segmentnummer) {

        if (isKarFile) {
            // Only karaoke files carry fragments. A move to a later line starts the scroll and, in
            // fire mode 1, blows the flame with random wind between 0 and -2.2, gravity 0.4 and a
            // maximum life of 1000 to 4000. A move to an earlier line only repositions.
            tfRot = tfa[segmentnummer];
            vorschauAktiv = false;

            if (tfRot.zeile > aktuelleZeile) {
                nextLineDetected(tfRot);
                if (allowWind) {
                    ((ConfigurableEmitter.SimpleValue) emitterF5.windFactor).setValue(-2.2f * (float) Math.random());
                }
                if (allowGravity) {
                    ((ConfigurableEmitter.SimpleValue) emitterF5.gravityFactor).setValue(0.4f);
                }
                if (allowLongLive) {
                    emitterF5.initialLife.setMax(1000.0f + 3000f * (float) Math.random());
                }
            } else if (tfRot.zeile < aktuelleZeile) {
                nextLineDetected(tfRot);
            }

        }

    }

    @Override
    public void setAheadPosition(int segmentnummer) {

        if (isKarFile) {
            // The preview can only push the display to a later line. Afterwards render draws the
            // current line with tfGelb's prefixes.
            tfGelb = tfa[segmentnummer];
            if (tfGelb.zeile > aktuelleZeile) {
                nextLineDetected(tfGelb);
            }
            vorschauAktiv = true;
        }

    }

    @Override
    public void setIsKarFile(boolean isKarFile) {
        this.isKarFile = isKarFile;
    }

    @Override
    public void setTextFragments(TextFragment[] tfa) {
        this.tfa = tfa;
    }

    @Override
    public void setLines(String[] lines) {
        this.lines = lines;
        for (int i = 0; i < lines.length; i++) {
            this.lines[i] = lines[i].replace("\n", " ");
        }
        startzeile = 0;
        aktuelleZeile = 1;
        tfRot = new TextFragment();
        tfGelb = new TextFragment();
        shift = 0;
        wasOverhead = true;
        renderText = true;
        startUpdating();
        getCurrentSong();
        this.lines[0] = "* " + next + " *";
    }

    @Override
    public void resetDisplay() {
        push = false;
        startzeile = 0;
        aktuelleZeile = 1;
        overhead = 0;
        wheelDirectionDown = false;
        wheelDirectionUp = false;
        shift = 0;
        overlay = 0;
    }

    /**
     * Keyboard Controller
     *
     **/
    public void keyReleased(int key, char c) {
        // Releasing the up or down arrow clears the flag its press set, so the margin moves one
        // pixel per update only while the key is held.
        if (key == Keyboard.KEY_UP) {
            increaseTopMargin = false;
        } else if (key == Keyboard.KEY_DOWN) {
            decreaseTopMargin = false;
        }
    }

    /**
     * Function keys mostly set flags that update handles in the game loop. Plus and minus are read
     * from the live keyboard state and change the font size by 1, or by 10 with left Control, with
     * a minimum of 1.
     */
    public void keyPressed(int key, char c) {

        if (key == Keyboard.KEY_F1) { // help
            calculateRect();
            calculateInfoLineRectangle();
            showhelp = !showhelp;
        } else if (key == Keyboard.KEY_F2) { // fullscreen
            needRedoScreen = true;
        } else if (key == Keyboard.KEY_F4) { // dyn. scrolling
            toggleScrollDynamic();
        } else if (key == Keyboard.KEY_F7) { // fire toggle
            needRedoFires = true;
        } else if (key == Keyboard.KEY_F6) { // bulb toggle
            needRedoBulbs = true;
        } else if (key == Keyboard.KEY_UP) { // up
            increaseTopMargin = true;
        } else if (key == Keyboard.KEY_DOWN) { // down
            decreaseTopMargin = true;
        } else if (key == Keyboard.KEY_F12) { // show next song
            showNextSong = !showNextSong;
        } else if (Keyboard.isKeyDown(Keyboard.KEY_ADD)) { // increase fontsize
            fontsize += 1;
            if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)) {
                fontsize += 9;
            }
            setFontSize(fontsize, true);
            calculateInfoLineRectangle();
        } else if (Keyboard.isKeyDown(Keyboard.KEY_SUBTRACT)) { // decrease fontsize
            fontsize -= 1;
            if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)) {
                fontsize -= 9;
            }
            fontsize = Math.max(fontsize, 1);
            setFontSize(fontsize, true);
            calculateInfoLineRectangle();
        } else if (Keyboard.isKeyDown(Keyboard.KEY_F10)) { // debug
            p("");
            p("---------------------");
            p("Display.getHeight() " + Display.getHeight());
            p("appContainer.getHeight() " + appContainer.getHeight());
            p("maxResolutionHeight " + maxResolutionHeight);
            p("lines rendered: " + gerenderteZeilen + " bei loopcount=" + loopcount);
            p("fontsize: " + fontsize);
            p("basic fps" + basicsyncspeed);
            p("current fps" + currentsyncspeed);
        } else if (key == Keyboard.KEY_NEXT) {
            if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)) {
                showNextSong = false;
            } else {
                // Page Down and Page Up move the playlist highlight and show its entry in the info
                // line. With left Control they only hide the line.
                pl.moveOneDown(false);
                getSongNameFromPlaylist();
                showNextSong = true;
            }
        } else if (key == Keyboard.KEY_PRIOR) {
            if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)) {
                showNextSong = false;
            } else {
                pl.moveOneUp();
                getSongNameFromPlaylist();
                showNextSong = true;
                p("");
            }
        } else if (key == Keyboard.KEY_ESCAPE || key == Keyboard.KEY_B) {
            if (pp.stopButton.isEnabled()) {
                pp.stopButton.doClick();
            }
        } else if (key == Keyboard.KEY_F5) {
            if (showNextSong) {
                try {
                    // next starts with the three-digit number from getSongNameFromPlaylist. If it
                    // does not, the parse fails silently and the song is forced without
                    // highlighting.
                    pl.highlightLine(Integer.parseInt(next.substring(0, 3)));
                } catch (Exception e) {
                    // empty by design
                }
                pl.forceSong(false);
                showNextSong = false;
            } else {
                if (pp.playButton.isEnabled()) {
                    pp.playButton.doClick();
                }
            }
        } else if (key == Keyboard.KEY_PERIOD) { // show current/next song
            showNextSong = !showNextSong;
            if (showNextSong) {
                // Shows the next title while a playlist is active, otherwise the current one.
                if (pl.playlistIsActive) {
                    getNextSong();
                }
                if (!pl.playlistIsActive) {
                    getCurrentSong();
                }
            }
        }
    }

    /**
     *
     * get the current/next Songname from playlist
     *
     **/
    private void getSongNameFromPlaylist() {
        int lineNo = pl.getLineNumberFromHL();
        String s = new File(pl.getLineContent(lineNo)).getName();
        try {
            s = s.substring(0, s.lastIndexOf('.'));
        } catch (Exception e) {
            // empty by design
        }
        next = formatter.format(lineNo) + " " + s;
    }

    /**
     *
     * Mousewheel Controller
     *
     **/
    public void mouseWheelMoved(int change) {
        // Movement time grows with the square of the wheel change, for example -120 adds 144 ms. A
        // change against a running scroll, or a zero change, stops both directions.
        if (change < 0 && !wheelDirectionUp) {
            wheeldown += (change * change) / 100;
            wheelDirectionDown = true;
        } else if (change > 0 && !wheelDirectionDown) {
            wheelup += (change * change) / 100;
            wheelDirectionUp = true;
        } else {
            wheeldown = 0;
            wheelup = 0;
            wheelDirectionUp = false;
            wheelDirectionDown = false;
        }
    }

    private void calculateRect() {

        if (ucfHelp != null) {

            for (int i = 0; i < help.length; i++) {
                acfWidth = Math.max(acfWidth, ucfHelp.getWidth(help[i]));
            }

            // The box is 20 pixels wider than the widest line and 24 pixels per line plus 20 high,
            // so 16 lines give 404. It is anchored near the lower right but never closer than 20
            // pixels to the left or top edge.
            rectw = acfWidth + 20;
            recth = help.length * (helpTextSize + 8) + 20;
            rectx = Math.max(20, appContainer.getWidth() - (rectw + 10));
            recty = Math.max(20, appContainer.getHeight() - (help.length * (helpTextSize + 8) + 30));
            schwarz = new Color(bgcolor.r, bgcolor.g, bgcolor.b, .9f);
            rHelp = new Rectangle(rectx, recty, rectw, recth);

        }

        calculateInfoLineRectangle();

    }

    private void calculateInfoLineRectangle() {
        infoLineRectangle =
                new Rectangle(3, Display.getHeight() - nextSize - 20, Display.getWidth() - 5, nextSize + 18);
    }

    /**
     * On a change of window size it adopts the new size, keeps the window at its location, and
     * rebuilds emitters, background, help box and image for the new size.
     */
    private void checkAppContainer() {

        if (Display.getHeight() != preferredHeight || Display.getWidth() != preferredWidth) {

            preferredWidth = Display.getWidth();
            preferredHeight = Display.getHeight();

            int x = Display.getX();
            int y = Display.getY();

            try {
                Display.setLocation(x, y);
                appContainer.setDisplayMode(preferredWidth, preferredHeight, false);
            } catch (SlickException e) {
            }

            maxpos = Display.getHeight() + linespace;
            redoAllEmitters();
            bgchanged = true;
            calculateRect();
            needRedoImage = true;
        }

    }

    private void toggleFullScreen() {

        try {
            if (Display.isFullscreen()) {
                // Leaving fullscreen restores the windowed size saved when fullscreen was entered.
                appContainer.setDisplayMode(preferredWidth, preferredHeight, false);
            } else {
                preferredWidth = Display.getWidth();
                preferredHeight = Display.getHeight();
                appContainer.setDisplayMode(maxResolutionWidth, maxResolutionHeight, true);
                // Fullscreen lets drawing reach two font heights below the screen.
                maxpos = maxResolutionHeight + 2 * fontsize;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        redoAllEmitters();
        bgchanged = true;
        calculateRect();
        redoImage();

    }

    private void toggleBulbs() {
        // F6 steps forward through modes 0 to 4, and with left Control backward, wrapping at both
        // ends.
        if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)) {
            emitterF6_LightBulb_mode--;
            if (emitterF6_LightBulb_mode < 0) {
                emitterF6_LightBulb_mode = 4;
            }
        } else {
            emitterF6_LightBulb_mode++;
            if (emitterF6_LightBulb_mode > 4) {
                emitterF6_LightBulb_mode = 0;
            }
        }
        iswrappedupF6 = false;
        redoEmittersBulbs();

    }

    private void toggleFires() {
        // F7 cycles fire modes 0 to 3 the same way.
        if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)) {
            emitterF7_Fire_mode--;
            if (emitterF7_Fire_mode < 0) {
                emitterF7_Fire_mode = 3;
            }
        } else {
            emitterF7_Fire_mode++;
            if (emitterF7_Fire_mode > 3) {
                emitterF7_Fire_mode = 0;
            }
        }
        rebuildFires(false);
    }

    private void toggleScrollDynamic() {
        dynscroll = !dynscroll;
        // A sine step of π/fontsize gives the swing half a period per font height. The amplitude
        // is set only when turning on; when turned off, render stops updating overlay.
        renderLoopCounter = 0;
        sinusstep = (float) (3.1416 / fontsize);
        if (dynscroll) {
            schwungFactor = (2 * fontsize) >> 3;
        }
    }

    private void redoAllEmitters() {
        redoEmittersBulbs();
        rebuildFires(false);
    }

    private static void p(Object o) {
        System.out.println(o);
    }

    public void setAlertButton(JButton alertButton) {
        this.alertButton = alertButton;
    }

    public void setPlayer(PlayerPanel pp) {
        this.pp = pp;
    }

    public void setPlayList(PlayList pl) {
        this.pl = pl;
    }

    public void setSizeLabel(JLabel sizelabel) {
        sizeLabel = sizelabel;
    }

    private void getNextSong() {

        // null falls back to the current song, and a blank name means the playlist has reached its
        // end.
        String filename = pl.getNextTitle();

        if (filename == null) {
            getCurrentSong();
        } else if (filename.trim().equals("")) {
            next = "End of List";
        } else {
            next = "Next: " + getTitle(new File(filename).getName());
        }

    }

    private void getCurrentSong() {
        next = getTitle(new File(pp.jtf.getText()).getName());
    }

    /**
     * Strips the extension after the last dot. With no dot, lastIndexOf gives -1, substring
     * throws, and the name is returned unchanged.
     */
    private String getTitle(String s) {
        try {
            s = s.substring(0, s.lastIndexOf('.'));
        } catch (Exception e) {
            // Empty by Design
        }
        return s;
    }

    public void setHelpText(String[] help) {
        this.help = help;
    }

    /**
     *
     * OSD Background Image
     *
     **/
    public void setBGImage(String imgfile, boolean useImage, boolean fitImageToDisplay, boolean keepRatio) {
        // A path that does not exist is ignored and the previous image settings stay.
        if (new File(imgfile).exists()) {
            this.imgfile = imgfile;
            this.useImage = useImage;
            this.fitImageToDisplay = fitImageToDisplay;
            this.keepRatio = keepRatio;
            needRedoImage = true;
        }
    }

    /**
     * Scales the image to fit the display: keeping the ratio uses the smaller factor, otherwise it
     * stretches to the display, and without fitting it stays as loaded. It is then centered.
     * Example: a 1920×1080 image in 900×600 scales by 0.469 to about 900×506, so imgx is 0 and
     * imgy is 47. Drawing is off during the swap and comes back only if useImage is set.
     */
    private void redoImage() {

        if (imgfile != null) {

            try {

                needRedoImage = false;

                Image orig = new Image(imgfile);
                if (fitImageToDisplay && keepRatio) {

                    float y = (((float) Display.getHeight()) / orig.getHeight());
                    float x = (((float) Display.getWidth()) / orig.getWidth());

                    float scale = Math.min(x, y);
                    img2 = orig.getScaledCopy(scale);

                } else if (fitImageToDisplay && !keepRatio) {

                    img2 = orig.getScaledCopy(Display.getWidth(), Display.getHeight());

                } else {

                    img2 = orig;

                }

                renderImage = false;

                imgx = (Display.getWidth() - img2.getWidth()) >> 1;
                imgy = (Display.getHeight() - img2.getHeight()) >> 1;

                bgImage = img2;

            } catch (SlickException e) {
                p(e.getLocalizedMessage());
            }

            if (useImage) {
                renderImage = true;
            } else {
                renderImage = false;
            }

        }

    }

    public void setFilter(java.awt.Color c) {
        // Unlike updateColors, this keeps the given alpha, so the image can be drawn translucent.
        this.filter = new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    }

}
