/*
 * Displays lines of lyrics in a Slick2D window and scrolls them as the caller reports sung
 * segments, colouring the sung and upcoming parts of the active line, with optional particle
 * effects, a background image, a help box and a song info line. Callers on other threads mostly
 * set flags or shared static fields, and update() on the game-loop thread acts on at most one item
 * of its flag chain per call, while render() draws from that state. Font objects and bulb emitters
 * are built on low-priority background threads, but glyph loading and resource destruction run
 * inside update(). openDisplay() creates the container that init() and update() use and blocks
 * until the window closes; keyPressed calls into pl and pp, so those must be set before keys
 * arrive.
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
import org.newdawn.slick.Input;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.UnicodeFont;
import org.newdawn.slick.font.effects.ColorEffect;
import org.newdawn.slick.geom.Rectangle;
import org.newdawn.slick.opengl.InternalTextureLoader;
import org.newdawn.slick.particles.ConfigurableEmitter;
import org.newdawn.slick.particles.ParticleIO;
import org.newdawn.slick.particles.ParticleSystem;

/**
 * Many fields are static, so lyrics, fragments, help text, image settings and effect modes are
 * shared by all instances and survive closing and reopening the display.
 */
@SuppressWarnings("unused")
public class LyricsSlickPanel extends BasicGame implements Lyrics {
	/**
	 * Code that touches the bulb system locks on it, because rebuildBulbs removes and adds its
	 * emitters from a background thread.
	 */
	private ParticleSystem explosionSystemBulbs;
	private ParticleSystem explosionSystemFires;

	/**
	 * The fire, flame and mystic flame emitters are wrapped-up templates from the fire system;
	 * emitterF5 is the copy that actually burns and whose wind, gravity and life are changed while
	 * scrolling.
	 */
	private ConfigurableEmitter emitterF5_Fire;
	private ConfigurableEmitter emitterF5_Flame;
	private ConfigurableEmitter emitterF5_MysticFlame;
	private ConfigurableEmitter emitterF5;
	/**
	 * The four numbered bulb emitters are templates; emitterF6_LightBulb is the one picked by the
	 * bulb mode and copied into every slot of lcr and lcl.
	 */
	private ConfigurableEmitter emitterF6_LightBulb;
	private ConfigurableEmitter emitterF6_LightBulb0;
	private ConfigurableEmitter emitterF6_LightBulb1;
	private ConfigurableEmitter emitterF6_LightBulb2;
	private ConfigurableEmitter emitterF6_LightBulb3;
	/**
	 * Vertical spacing of bulbs in pixels; redoEmittersBulbs recomputes it from the chosen
	 * emitter's minimum initial size.
	 */
	private int bulbDistance = 50;

	private Color fgcolor = Color.green;
	private Color markercolor = Color.red;
	private Color aheadcolor = Color.yellow;
	private Color bgcolor = Color.black;
	/**
	 * Tint passed to bgImage.draw; white leaves the image colours unchanged.
	 */
	private Color filter = Color.white;

	private Toolkit tk;
	/**
	 * Screen size from the AWT toolkit, used for full-screen mode and to size the bulb arrays.
	 */
	private int maxResolutionWidth;
	private int maxResolutionHeight;
	/**
	 * Current windowed size, updated when the user resizes and restored when leaving full screen.
	 */
	private int preferredWidth = 900;
	private int preferredHeight = 450;
	/**
	 * Size set by setDimension, restored by F3 through backSizeScreen.
	 */
	private int preferredWidthBackup = 900;
	private int preferredHeightBackup = 450;

	private UnicodeFont unicodeFont;
	private UnicodeFont ucfHelp;
	private UnicodeFont ucfInfoLine;
	/**
	 * Fonts built by the background thread in updateUniCodeFont and swapped in by switchFonts on
	 * the game-loop thread.
	 */
	private UnicodeFont newUnicodefont;
	private UnicodeFont newUcfInfoLine;
	private GameContainer container;
	/**
	 * Bulb emitters for the right and left edges; slots can stay null when the window is shorter
	 * than the array allows.
	 */
	private ConfigurableEmitter[] lcr;
	private ConfigurableEmitter[] lcl;

	/**
	 * True when bulb mode is 0, which makes rebuildBulbs only remove bulbs.
	 */
	private boolean iswrappedupF6=true;
	/**
	 * True while a bulb rebuild thread runs; volatile because the game-loop thread reads it to
	 * avoid starting a second rebuild.
	 */
	private volatile boolean dontTouchF6 = false;
	private boolean allowWind = true;
	private boolean allowGravity = true;
	private boolean allowLongLive = true;

	/**
	 * marginStringsCurrent is the x position of all text and the info line, moved right by the
	 * bulb margin when bulbs are shown.
	 */
	private int marginStringsBase = 15;
	private int marginStringsCurrent = 15;

	private JLabel sizeLabel;
	private AppGameContainer appContainer;

	/**
	 * Frame rates: basicsyncspeed while a line scrolls, idlesyncspeed otherwise; currentsyncspeed
	 * is also the number of update calls between window-size checks.
	 */
	private int basicsyncspeed = 50;
	private int idlesyncspeed = 40;
	private int currentsyncspeed = basicsyncspeed;
	int renderLoopCounter = 0;
	private boolean push = false;

	private int margin;
	/**
	 * pos is recomputed for every line in render and is its y coordinate.
	 */
	private int pos = 0;
	/**
	 * Pixels the text has moved up since the current line started; grows by one per frame while
	 * scrolling.
	 */
	private int shift = 0;
	private int dynFactor = 0;
	private int dynFactor1 = 0;
	private int dynFactor2 = 0;
	/**
	 * F4 toggles whether the sine wobble is added while scrolling.
	 */
	private  boolean dynscroll = true;
	/**
	 * Phase of the scroll wave; runs from 0 to about 2π, where stopScrolling ends the scroll.
	 */
	private  float angle = 0f;
	private  float sinusstep;
	private  float sinusstep1;
	private  float sinusstep2;
	/**
	 * Lines whose y exceeds maxpos are not drawn; it is the window height plus a line or font
	 * size.
	 */
	private  int maxpos = 500;
	/**
	 * Extra downward offset that keeps text from jumping when a new line arrives mid-scroll;
	 * update lowers it by one per call.
	 */
	private int overhead = 0;
	int targetpos = 0;
	private boolean wasOverhead = false;
	private final int MINIMUMTOPMARGIN = 5;
	/**
	 * topmargin is half a line space times topMarginMode (0 to 6) plus 5; with linespace 90 and
	 * mode 2 that is 45*2+5 = 95.
	 */
	private int topmargin = MINIMUMTOPMARGIN;
	private int topMarginMode = 0;

	private boolean decreaseTopMargin = false;
	private boolean increaseTopMargin = false;

	private boolean wheelDirectionDown = false;
	private boolean wheelDirectionUp = false;
	/**
	 * Remaining wheel scroll budget in milliseconds of frame delta for each direction.
	 */
	private int wheelup = 0;
	private int wheeldown = 0;
	private boolean showNextSong = false;

	private boolean displayIsOpen = false;

	/**
	 * Fragments last passed to setnewPosition and setAheadPosition; their fields select how much
	 * of the active line is overdrawn in each colour.
	 */
	private  TextFragment tfRot = new TextFragment();
	/**
	 * Set when setAheadPosition was called last; render then draws the ahead colour as well.
	 */
	private TextFragment tfGelb = null;
	private boolean vorschauAktiv = false;
	private boolean isKarFile;
	private  int overlay;

	private  boolean bgchanged = false;
	private  boolean quit = false;
	private boolean showhelp = false;
	/**
	 * Help and info-line box fill, recomputed in calculateRect as the background colour at 0.9
	 * alpha; rahmen is the frame colour.
	 */
	private Color schwarz;
	private Color rahmen = new Color(255, 180, 0, 255);
	private int acfWidth = 0;
	private int rectx;
	private int recty;
	private int rectw;
	private int recth;
	private int helpTextSize=14;
	private Rectangle rHelp;
	private Rectangle infoLineRectangle;
	/**
	 * Recomputed in setFontSize as fontsize minus 10, but at least 12.
	 */
	private static int infoLineFontSize = 40;
	private String next="(empty)";
	private static Font nextFont;
	private JButton alertButton;
	/**
	 * Pads playlist line numbers to three digits, 7 becoming "007"; keyPressed parses those three
	 * characters back out of next.
	 */
	NumberFormat formatter=new DecimalFormat("000");

	/**
	 * Requests set from any thread and carried out by update on the game-loop thread, where OpenGL
	 * work is possible.
	 */
	boolean needRedoImage=false;
	private boolean needRedoGlyphs=false;
	private boolean needRedoBulbs=false;
	private boolean needRedoFires=false;
	private boolean needRedoScreen=false;
	private boolean needResizeScreen=false;
	
	int imgx;
	int imgy;
	/**
	 * Values restored by init and resetDisplay; with firstRenderedLine at -1 the layout starts one
	 * line space lower.
	 */
	private final int FIRSTRENDEREDLINE = -1;
	private final int CURRENTLYACTIVELINE = 1;
	
	/**
	 * Static, so line tracking is shared between instances and kept across init calls.
	 */
	private static  int firstRenderedLine;
	private static  int currentlyActiveLine;


	/**
	 * Segment fragments indexed by the numbers passed to setnewPosition and setAheadPosition.
	 */
	private static TextFragment[] tfa;
	private static String[] help = new String[16];
	private static String[] lines = new String[4];
	private static Font font;

	private static PlayList pl;
	private static PlayerPanel pp;
	private static Image img2;
	private static Image bgImage;
	private static boolean renderImage;
	private static String imgfile;
	private static boolean useImage;
	private static boolean fitImageToDisplay;
	private static boolean keepRatio;

	/**
	 * Volatile because the bulb rebuild thread writes it while update and render read it.
	 */
	private static volatile boolean renderBulbs = true;
	private static  boolean renderFires = true;
	private static  int emitterF7_Fire_mode = 0;
	private static  int emitterF6_LightBulb_mode = 0;


	private static  boolean renderText = false;
	private static int fontsize = 50;
	/**
	 * Vertical distance between lines, 1.8 times the font size: 50 gives 90.
	 */
	private static int linespace = (int) (1.8 * fontsize);
	private static int maxFPS = 100;
	private static  boolean debug = false;

	public LyricsSlickPanel( ) {
		super("Lyrics");
	}

	/**
	 * Slick calls this when the container starts; it needs appContainer, which openDisplay assigns
	 * before start().
	 */
	public void init(GameContainer container) throws SlickException {
		// Replaces the default nulls so render never draws the word "null".
		if (lines[0]==null) {
			//start with empty Lines (not containing "null"
			for (int i = 0; i < lines.length; i++) {
				lines[i]="";
			}
		}
		this.container = container;
		// tk is only null on the first init of this instance, so screen size, resizability and
		// line counters are set once.
		if (tk == null) {
			tk = Toolkit.getDefaultToolkit();
			Dimension d = tk.getScreenSize();
			maxResolutionWidth = d.width;
			maxResolutionHeight = d.height;

			// With a 450-pixel display and linespace 90, lines below y 540 are skipped.
			maxpos = Display.getHeight() +linespace;
			Display.setResizable(true);

			firstRenderedLine = FIRSTRENDEREDLINE;
			currentlyActiveLine = CURRENTLYACTIVELINE;
		}


		ucfHelp = getFontSmall(helpTextSize);

		try {
			// Relative paths, resolved against the working directory; a load failure ends init
			// with a SlickException.
			explosionSystemBulbs = ParticleIO.loadConfiguredSystem("jar/emitters/bulbs.xml");
			explosionSystemFires = ParticleIO.loadConfiguredSystem("jar/emitters/fires.xml");

			// Each bulb template is reset and wrapped up so it emits nothing itself and only its
			// duplicates show.
			emitterF6_LightBulb0 =	(ConfigurableEmitter) explosionSystemBulbs.getEmitter(0);
			emitterF6_LightBulb0.reset();
			emitterF6_LightBulb0.wrapUp();
			
			emitterF6_LightBulb1 =	(ConfigurableEmitter) explosionSystemBulbs.getEmitter(1);
			emitterF6_LightBulb1.reset();
			emitterF6_LightBulb1.wrapUp();
			
			emitterF6_LightBulb2 =	(ConfigurableEmitter) explosionSystemBulbs.getEmitter(2);
			emitterF6_LightBulb2.reset();
			emitterF6_LightBulb2.wrapUp();
			
			emitterF6_LightBulb3 =	(ConfigurableEmitter) explosionSystemBulbs.getEmitter(3);
			emitterF6_LightBulb3.reset();
			emitterF6_LightBulb3.wrapUp();
			
			emitterF5_Fire = (ConfigurableEmitter) explosionSystemFires.getEmitter(0);
			emitterF5_Flame = (ConfigurableEmitter) explosionSystemFires.getEmitter(1);
			emitterF5_MysticFlame = (ConfigurableEmitter) explosionSystemFires.getEmitter(2);
			emitterF5_Fire.wrapUp();
			emitterF5_Flame.wrapUp();
			emitterF5_MysticFlame.wrapUp();
			// A wrapped-up copy gives stopScrolling, setnewPosition and rebuildFires a non-null
			// fire emitter before any fire mode is chosen.
			emitterF5 = emitterF5_Fire.duplicate();
			emitterF5.wrapUp();

			// One slot per 50 pixels of screen height plus two; a 1080-pixel screen gives 23 slots
			// per side.
			lcr = new ConfigurableEmitter[maxResolutionHeight / 50 + 2];
			lcl = new ConfigurableEmitter[maxResolutionHeight / 50 + 2];

		} catch (IOException e) {
			throw new SlickException("Failed to load particle systems", e);
		}
		// Queues rebuilds for the first update calls; because update handles one flag per call
		// they run on successive frames.
		if (renderImage) {
			needRedoImage=true;
		}
		if (renderBulbs) {
			needRedoBulbs=true;
		}
		if (renderFires) {
			needRedoFires=true;
		}

		// Text stays invisible until the background font build finishes and switchFonts installs
		// unicodeFont.
		appContainer.setTargetFrameRate(idlesyncspeed);
		updateUniCodeFont();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY-1);
	}

	/**
	 * The else-if chain carries out one pending item per call in fixed priority, so for example
	 * quit waits until all earlier flags are cleared.
	 */
	public void update(GameContainer container, int delta) throws SlickException {
		if (needRedoImage) {
			needRedoImage=false;
			redoImage();
		} else if (needRedoGlyphs) {
			needRedoGlyphs=false;
			switchFonts();
		} else if (needRedoFires) {
			needRedoFires=false;
			rebuildFires(false);
		} else if (needRedoBulbs) {
			needRedoBulbs=false;
			redoEmittersBulbs();
		} else if (needRedoScreen) {
			needRedoScreen=false;
			toggleFullScreen();
		} else if (needResizeScreen) {
			needResizeScreen=false;
			backSizeScreen();
		} else if (increaseTopMargin) {

			// Each of these two flags moves the text by one pixel per update while it stays set.
			topmargin--;
		} else if (decreaseTopMargin) {
			topmargin++;
		} else if (wheelDirectionUp) {
			// Scrolls by the frame delta until the budget is used up; a budget of 144 at 16 ms
			// frames lasts 10 frames and moves the text 160 pixels.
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
			quit(container.getGraphics());

		} else if (bgchanged) {
			container.getGraphics().setBackground(bgcolor);
			bgchanged = false;
		}
		// Locked because rebuildBulbs edits the emitter list on another thread.
		if (renderBulbs) {
			synchronized (explosionSystemBulbs) {
				explosionSystemBulbs.update(delta);
			}
		}
		if (renderFires) {
			explosionSystemFires.update(delta);
		}

		// Lowering overhead one pixel per update eases the text into its new position after
		// nextLineDetected set it.
		if (overhead > 0) {
			overhead--;
		}

		// Window-size changes are only checked in windowed mode, once every currentsyncspeed+1
		// updates.
		renderLoopCounter++;
		if (renderLoopCounter > currentsyncspeed) {
			renderLoopCounter = 0;
			if (!appContainer.isFullscreen()) {
				checkAppContainer();
			}
		}
	}
	int gerenderteZeilen = 0;
	int gz = 0;
	int loopcount = 0;
	int lc = 0;
	int targetFontSize;
	/**
	 * Draw order gives the layering: image, bulbs, lyrics, info line, fires, then the help box on
	 * top.
	 */
	public void render(GameContainer container, Graphics g) throws SlickException {
		if (renderImage) {
			bgImage.draw(imgx,imgy,filter);
		}
		
		if (renderBulbs) {
			synchronized (explosionSystemBulbs) {
				explosionSystemBulbs.render();
			}
		}

		if (renderText) {
			// Shift grows one pixel per frame while angle advances by sinusstep; with linespace 90
			// and sinusstep1 = 2π/90 the scroll ends after about 90 frames, exactly one line.
			if (push) {
				shift++;
				angle += sinusstep; //push a wave effect onto the drawing output

				// Adds a wobble of up to dynFactor pixels; with fontsize 50 that is 12.
				if (dynscroll) overlay = Math.round(dynFactor * (float) Math.sin(angle));
				if (angle > 6.283) {
					stopScrolling();
				}
			}

			
			// Line x ends up at y = (x+1-firstRenderedLine)*linespace - shift + overlay +
			// topmargin + overhead, because each loop step adds one line space first.
			pos=-(firstRenderedLine*(linespace))-shift+overlay+topmargin+overhead;

			gz=0;
			lc=0;
			for (int x = 0; x < lines.length; x++) {
				pos += linespace;
				lc++;
				// Stops at the first line below maxpos, since all later lines are lower still.
				if (pos > maxpos) {
					break;
				}
				// Earlier lines are drawn in the marker colour and skipped when they are wholly
				// above the window.
				if (x < currentlyActiveLine ) {
					if (pos >= -fontsize) {
						gz++;
						unicodeFont.drawString(marginStringsCurrent,pos, lines[x],markercolor);
					}
				} else if (x > currentlyActiveLine) {
					
					// Later lines are drawn in the foreground colour.
					unicodeFont.drawString(marginStringsCurrent,pos, lines[x], fgcolor);
					gz++;
				} else {
					gz++;
					unicodeFont.drawString(marginStringsCurrent,pos, lines[x], fgcolor);
					// The active line is drawn whole, then overdrawn with prefixes: the ahead
					// prefix in the ahead colour, then the sung prefix in the marker colour; the
					// catches swallow out-of-range substring lengths.
					if (vorschauAktiv) {
						try {
							unicodeFont.drawString(marginStringsCurrent,pos, lines[x].substring(0, tfGelb.substringLength), aheadcolor);
							unicodeFont.drawString(marginStringsCurrent,pos, lines[x].substring(0, tfGelb.startOffset), markercolor);

						} catch (Exception e) {}
					} else {
						try {
							unicodeFont.drawString(marginStringsCurrent,pos, lines[x].substring(0, tfRot.substringLength), markercolor);
						} catch (Exception e) {}
					}
				}

			}
			// These counts are only printed by the F10 debug dump.
			gerenderteZeilen=gz;
			loopcount=lc;
		}

		// The info line sits in a box along the bottom edge, computed by
		// calculateInfoLineRectangle.
		if (showNextSong) {
			g.setColor(schwarz);
			g.fill(infoLineRectangle);
			g.setColor(rahmen);
			g.draw(infoLineRectangle);
			ucfInfoLine.drawString(marginStringsCurrent, Display.getHeight()-20-infoLineFontSize, next);
		}
		if (renderFires) {
			explosionSystemFires.render();
		}

		// Help rows are helpTextSize+8 pixels apart, matching the box height from calculateRect.
		if (showhelp) {
			g.setColor(schwarz);
			g.fill(rHelp);
			g.setColor(rahmen);
			g.draw(rHelp);
			for (int i = 0; i < help.length; i++) {
				ucfHelp.drawString(rectx+15,recty+20+i*(helpTextSize+8),help[i]);
			}
		}
	}

	/**
	 * Ends the scroll wave, drops to the idle frame rate and, where the fire mode allows it,
	 * resets the wind and gravity set by setnewPosition and the maximum particle life; the catch
	 * covers an emitter without those values.
	 */
	private  void stopScrolling() {
		angle = 0;
		push = false;
		appContainer.setTargetFrameRate(idlesyncspeed);
		try {
			if (allowWind) {
				((ConfigurableEmitter.SimpleValue) emitterF5.windFactor).setValue(0); //set wind off
			}
			if (allowLongLive) {
				emitterF5.initialLife.setMax(1200);
			}
			if (allowGravity) {
				((ConfigurableEmitter.SimpleValue) emitterF5.gravityFactor).setValue(0); //set gravity off
			}
		} catch (NullPointerException e) {}
		currentsyncspeed = idlesyncspeed;
		overlay = 0;
	}

	/**
	 * Switches the active line to t.zeile, starting a one-line scroll for a step of 1 or a slower
	 * two-line scroll for a step of 2; other steps, including backwards ones, move the layout at
	 * once without a scroll.
	 */
	private  void nextLineDetected(TextFragment t) {
		int d=0;
		// If a scroll is still running its current base offset is kept in d, so the jump from
		// ending it early can be moved into overhead.
		if (push) {
			wasOverhead=true;
			d=-(firstRenderedLine*(linespace))-shift+overlay+topmargin;
			push = false;
			angle = 0;
			overlay = 0;
		}
		// A step of 1 uses a full sine period over one line space; a step of 2 starts one line
		// back, uses half the angle step so two line spaces pass, and runs 20 frames per second
		// faster.
		if ((t.zeile - currentlyActiveLine) == 1) {
			firstRenderedLine=t.zeile;
			sinusstep = sinusstep1;
			currentsyncspeed = basicsyncspeed;
			dynFactor = dynFactor1;
			push = true;
		} else if ((t.zeile - currentlyActiveLine) == 2) {
			firstRenderedLine=t.zeile-1;
			sinusstep = sinusstep2;
			currentsyncspeed = basicsyncspeed + 20;
			dynFactor = dynFactor2;
			push = true;
		}
		currentlyActiveLine = t.zeile;
		shift = 0;
		if (wasOverhead) {
			overhead+=(d-(overlay+topmargin-(firstRenderedLine*(linespace))-shift));
			wasOverhead=false;
		}
		// Applies the frame rate chosen above, the faster rate while scrolling.
		appContainer.setTargetFrameRate(currentsyncspeed);
	}

	/**
	 * Chooses the bulb template and rendering style for the current mode and recomputes margins,
	 * then hands the actual emitter swap to rebuildBulbs unless one is already running.
	 */
	private  void redoEmittersBulbs() {
		iswrappedupF6=false;
		// Mode 0 turns bulbs off; modes 1 and 2 use the first template as points or quads, and
		// modes 3 to 5 use the other templates as quads.
		switch (emitterF6_LightBulb_mode) {
		case 0:
			iswrappedupF6=true;
			marginStringsCurrent = 10;
			renderBulbs = false;
			break;
		case 1:
			explosionSystemBulbs.setUsePoints(true);
			emitterF6_LightBulb = emitterF6_LightBulb0.duplicate();
			break;
		case 2:
			explosionSystemBulbs.setUsePoints(false);
			emitterF6_LightBulb = emitterF6_LightBulb0.duplicate();
			break;
		case 3:
			explosionSystemBulbs.setUsePoints(false);
			emitterF6_LightBulb = emitterF6_LightBulb1.duplicate();
			break;
		case 4:
			explosionSystemBulbs.setUsePoints(false);
			emitterF6_LightBulb = emitterF6_LightBulb2.duplicate();
			break;
		case 5:
			explosionSystemBulbs.setUsePoints(false);
			emitterF6_LightBulb = emitterF6_LightBulb3.duplicate();
			break;
		default:
			break;
		}
		// Example: an emitter with minimum initial size 40 gives margin 25, bulbDistance 35 and
		// text x 15+25 = 40.
		if (emitterF6_LightBulb_mode > 0) {
			margin=(int) (emitterF6_LightBulb.initialSize.getMin()-15);
			bulbDistance = margin+10;
			p(emitterF6_LightBulb.name);
			marginStringsCurrent = marginStringsBase+margin;
		}
		if (!dontTouchF6) rebuildBulbs(false);
	}
	/**
	 * Does its work on a low-priority background thread. Rendering of bulbs is turned off first,
	 * and the particle system is locked while emitters are removed or added, so that update() and
	 * render() never walk it meanwhile. The catches absorb null slots in lcr and lcl that were
	 * never filled.
	 */
	private  void rebuildBulbs(boolean onlyRemove) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				dontTouchF6 = true;
				renderBulbs = false;
				synchronized (explosionSystemBulbs) {
					try {
						for (int i = 0; i < lcr.length; i++) {
							lcr[i].reset();
							lcr[i].wrapUp();
							explosionSystemBulbs.removeEmitter(lcr[i]);
						}
					} catch (Exception e) {
					}
					try {
						for (int i = 0; i < lcl.length; i++) {
							lcl[i].reset();
							lcl[i].wrapUp();
							explosionSystemBulbs.removeEmitter(lcl[i]);
						}
					} catch (Exception e) {}
				}

				// Pauses between removing the old bulbs and adding new ones.
				try {Thread.sleep(40);} catch (InterruptedException e) {}
				if (!iswrappedupF6 && !onlyRemove) {
					synchronized (explosionSystemBulbs) {
						// Bulbs are placed every bulbDistance pixels from y 15 until the window
						// height is passed or the array is full; with bulbDistance 35 and height
						// 450 that is 13 per side.
						for (int i = 0; i < lcr.length; i++) {
							if (i * bulbDistance > appContainer.getHeight()) {
								break;
							}
							lcr[i] = emitterF6_LightBulb.duplicate();
							lcr[i].setPosition((appContainer.getWidth()) - (bulbDistance>>1) + 10,
									(i * bulbDistance) + 15);
							explosionSystemBulbs.addEmitter(lcr[i]);
						}

						for (int i = 0; i < lcl.length; i++) {
							if (i * bulbDistance > appContainer.getHeight()) {
								break;
							}
							lcl[i] = emitterF6_LightBulb.duplicate();
							lcl[i].setPosition((bulbDistance>>1)-10,
									(i * bulbDistance) + 15);
							explosionSystemBulbs.addEmitter(lcl[i]);
						}
					}

					// Bulb rendering resumes only after all new emitters are in place.
					renderBulbs = true;
				}
				try {Thread.sleep(40);
				} catch (InterruptedException e) {}
				// Clearing the flag lets F6 and redoEmittersBulbs schedule the next rebuild.
				dontTouchF6=false;
			}
		};
		Thread bulbs = new Thread(run);
		bulbs.setPriority(Thread.MIN_PRIORITY);
		bulbs.start();
	}

	/**
	 * Stops the current fire emitter and, unless onlyRemove is set, adds a fresh copy for the
	 * current fire mode near the bottom-right corner; mode 0 adds nothing.
	 */
	private  void rebuildFires(boolean onlyRemove) {

		try {emitterF5.wrapUp();
		} catch (Exception e) {}
		int pos = appContainer.getWidth()-60;

		if (!onlyRemove) {
			switch (emitterF7_Fire_mode) {
			// Mode 1 uses the flame template and lets setnewPosition gust it with wind, gravity
			// and longer life.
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
			// Modes 2 and 3 both use the mystic flame without wind, gravity or life changes; only
			// point rendering differs.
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

	/**
	 * Builds and configures the window, then blocks inside start() until the game loop ends;
	 * afterwards it resets flags and clicks alertButton so the Swing side can react.
	 */
	public void openDisplay() {
		try {
			Display.setInitialBackground(50f, 50f, 50f);
			appContainer =  new AppGameContainer(this);
			appContainer.setShowFPS(false);
			appContainer.setDisplayMode(preferredWidth, preferredHeight, false);
			appContainer.setAlwaysRender(true);
			appContainer.setSmoothDeltas(false);
			appContainer.setForceExit(false);
			startUpdating();
			try {
				appContainer.reinit();
				InternalTextureLoader.get().clear();
				appContainer.getInput().clearControlPressedRecord();
				appContainer.getInput().clearKeyPressedRecord();
				appContainer.getInput().clearMousePressedRecord();
			} catch (Exception e) {	}
			// Set before start() because start blocks, and closeDisplay checks this flag from
			// another thread.
			displayIsOpen=true;
			quit=false;
			appContainer.start();
			// Runs after the game loop has ended, whether closed by closeDisplay or by the window.
			if (displayIsOpen) {
				displayIsOpen=false;
				currentsyncspeed=idlesyncspeed;
				needRedoGlyphs=false;
			}
			if (alertButton!=null) {
				alertButton.doClick();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void stopUpdating() {
		currentsyncspeed=idlesyncspeed;
	}
	public void startUpdating() {
		currentsyncspeed=idlesyncspeed;
	}

	/**
	 * Asks update to release resources on the game-loop thread, waits 200 ms for that, then ends
	 * the loop.
	 */
	public void closeDisplay() {
		try {
			if (appContainer != null && displayIsOpen) {
				quit=true;

				currentsyncspeed=idlesyncspeed;
				needRedoGlyphs=false;

					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {}
				appContainer.exit();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the game-loop thread, where OpenGL resources can be freed; quit is cleared even on
	 * failure so update does not try again every frame.
	 */
	private  void quit(Graphics g) {
		try {
			rebuildBulbs(true);
			rebuildFires(true);
			unicodeFont.clearGlyphs();
			unicodeFont.destroy();
			ucfHelp.clearGlyphs();
			ucfHelp.destroy();
			ucfInfoLine.clearGlyphs();
			ucfInfoLine.destroy();
			g.destroy();
			quit=false;
		} catch (Exception e) {
			p(e.getLocalizedMessage());
			quit=false;
		}
	}

	/**
	 * The size argument, not fontsize, sets the rendered size because it is passed to the
	 * UnicodeFont; glyphs cover ASCII plus code points 400 to 600 in white, with colour chosen at
	 * draw time.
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
			// Glyph loading needs the OpenGL context, so this method works only on the game-loop
			// thread, as in init.
			ucf.addAsciiGlyphs();
			ucf.addGlyphs(400, 600);
			ucf.getEffects().add(new ColorEffect(java.awt.Color.WHITE));
			ucf.loadGlyphs();
		} catch (SlickException e) {
			e.printStackTrace();
		}
		return ucf;
	}

	public void setFont(Font font, boolean updateFont) {
		LyricsSlickPanel.font = font;
		if (updateFont) updateUniCodeFont();
	}

	/**
	 * Example: size 50 gives an info line size of 40, and size 15 gives 12.
	 */
	@Override
	public void setFontSize(int size, boolean updateFont) {
		LyricsSlickPanel.fontsize = size;
		LyricsSlickPanel.infoLineFontSize = Math.max(12, fontsize - 10);
		if (updateFont) updateUniCodeFont();
	}
	/**
	 * Stays true from the start of a build until switchFonts installs it; calls made meanwhile
	 * start nothing.
	 */
	boolean fontsBeeingUpdated = false;
	/**
	 * Debounces font changes: the thread waits 200 ms and restarts if fontsize changed meanwhile,
	 * so holding the plus key builds only the final size.
	 */
	public void updateUniCodeFont() {
		final int updatingonfontsize=fontsize;
		if (!fontsBeeingUpdated) {
			fontsBeeingUpdated=true;
			Runnable run = new Runnable() {
				public void run() {
					try {
						try {
							Thread.sleep(200);	} catch (InterruptedException e) {}
						if (updatingonfontsize==fontsize) {
							if (font == null) {
								try {font = new Font("Arial",Font.PLAIN, fontsize);
								} catch (Exception e) { font = new Font(new JButton("x").getFont().getFontName(), Font.BOLD, fontsize);}
							}
							// Only the font objects are built here; loadGlyphs is left to
							// switchFonts on the game-loop thread.
							newUnicodefont = new UnicodeFont(font, fontsize, false, false);
							newUnicodefont.addAsciiGlyphs();
							newUnicodefont.addGlyphs(400, 600);
							newUnicodefont.getEffects().add(new ColorEffect(java.awt.Color.WHITE));

							// nextFont is created once; later info-line sizes come from the
							// UnicodeFont size argument.
							if (nextFont == null) {
								try {nextFont = new Font("Courier",Font.PLAIN, infoLineFontSize);
								} catch (Exception e) { nextFont = new Font(new JButton("x").getFont().getFontName(), Font.PLAIN, infoLineFontSize);}
							}
							newUcfInfoLine = new UnicodeFont(nextFont, infoLineFontSize, false, false);
							newUcfInfoLine.addAsciiGlyphs();
							newUcfInfoLine.addGlyphs(400, 600);
							newUcfInfoLine.getEffects().add(new ColorEffect(java.awt.Color.WHITE));

							if (updatingonfontsize==fontsize) {
								needRedoGlyphs=true;
							} else {
								fontsBeeingUpdated=false;
								updateUniCodeFont();
							}
						} else {
							fontsBeeingUpdated=false;
							updateUniCodeFont();
						}
					} catch(Exception e) {
						e.printStackTrace();}
				}
			};
			Thread fonts = new Thread(run);
			fonts.setPriority(Thread.MIN_PRIORITY);
			fonts.start();
		}
	}

	/**
	 * Runs on the game-loop thread through needRedoGlyphs: loads glyphs, destroys the old fonts
	 * while text and the info line are hidden, then recomputes every size-dependent value from
	 * fontsize.
	 */
	private  void switchFonts() {
			stopScrolling();
		try {
			newUnicodefont.loadGlyphs();
		} catch (SlickException e) {}
		boolean renderTextBkp = renderText;
		if (unicodeFont != null) {
			renderText = false;
			unicodeFont.clearGlyphs();
			unicodeFont.destroy();
		}
		unicodeFont = newUnicodefont;
		renderText = renderTextBkp;
		boolean showNextSongBkp = showNextSong;
		try {
			newUcfInfoLine.loadGlyphs();
		} catch (SlickException e) {}
		if (ucfInfoLine != null) {
			showNextSong = false;
			ucfInfoLine.clearGlyphs();
			ucfInfoLine.destroy();
		}
		ucfInfoLine = newUcfInfoLine;
		showNextSong = showNextSongBkp;
		fontsBeeingUpdated=false;
		// Example for fontsize 50: linespace 90, sinusstep1 about 0.0698, sinusstep2 about 0.0349,
		// basicsyncspeed max(60, 60) = 60 and then at most maxFPS-20, dynFactor1 12 and dynFactor2
		// 16.
		linespace = (int) (1.8 * fontsize);
		shift = linespace;
		topmargin=(linespace>>1)*topMarginMode+MINIMUMTOPMARGIN;
		sinusstep1 = (float) (6.2832 / linespace);
		sinusstep2 = (float) (3.1416 / linespace);
		basicsyncspeed = Math.max(fontsize + 10, 60);
		basicsyncspeed = Math.min(basicsyncspeed, maxFPS - 20);

		maxpos = Display.getHeight() + fontsize;

		dynFactor1 = fontsize>>2;
		dynFactor2 = Math.round(dynFactor1*1.3f);
		dynFactor = dynFactor1;

		// The label is optional; without it the update is skipped.
		try {
			sizeLabel.setText("" + fontsize);
		} catch (NullPointerException e) {}
		// The default line array has four entries, so text is switched on here only once real
		// lyrics are set.
		if (lines.length > 4) {
			renderText = true;
		}
		calculateRect();
		calculateInfoLineRectangle();
	}

	/**
	 * Converts AWT colours to opaque Slick colours; null arguments leave the old colour, and a new
	 * background is applied by update on the game-loop thread.
	 */
	@Override
	public void updateColors(java.awt.Color bgcolor, java.awt.Color fgcolor, java.awt.Color markercolor, java.awt.Color aheadcolor) {
		if (aheadcolor != null) {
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
			bgchanged = true;
			calculateRect();
		}
	}

	/**
	 * Only KAR data moves the marker; any change of line goes through nextLineDetected, and a
	 * forward move also gusts the fire with random wind, gravity 0.4 and a life of 1000 to 4000,
	 * which stopScrolling resets.
	 */
	@Override
	public void setnewPosition(int segmentnummer) {
		if (isKarFile) {
			tfRot = tfa[segmentnummer];
			vorschauAktiv = false;
			if (tfRot.zeile > currentlyActiveLine) {
				nextLineDetected(tfRot);
				if (allowWind) {
					((ConfigurableEmitter.SimpleValue)emitterF5.windFactor).setValue(-2.2f * (float)(Math.random())); //set wind
				}
				if (allowGravity) {
					((ConfigurableEmitter.SimpleValue)emitterF5.gravityFactor).setValue(.4f); //set gravity
				}
				if (allowLongLive) {
					emitterF5.initialLife.setMax(1000f+3000f*(float)(Math.random()));
				}
			} else if (tfRot.zeile < currentlyActiveLine) {
				nextLineDetected(tfRot);
			}
		}
	}

	/**
	 * Marks the ahead segment and scrolls only when it lies on a later line.
	 */
	@Override
	public void setAheadPosition(int segmentnummer) {
		if (isKarFile) {
			tfGelb = tfa[segmentnummer];
			if (tfGelb.zeile > currentlyActiveLine) {
				nextLineDetected(tfGelb);
			}
			vorschauAktiv = true;
		}
	}
	@Override
	public void setIsKarFile(boolean isKarFile) {
		this.isKarFile=isKarFile;
	}
	@Override
	public void setTextFragments(TextFragment[] tfa) {
		LyricsSlickPanel.tfa=tfa;
	}
	/**
	 * Resets scrolling, replaces newlines with spaces so each entry draws as one row, and
	 * overwrites entry 0 with the current song title between asterisks.
	 */
	@Override
	public void setLines(String[] lines) {
		resetDisplay();
		LyricsSlickPanel.lines = lines;

		for (int i = 0; i < lines.length; i++) {
			LyricsSlickPanel.lines[i] = lines[i].replace("\n", " ");
		}
		tfRot = new TextFragment();
		tfGelb = new TextFragment();
		wasOverhead=true;
		if (unicodeFont != null) {
			renderText = true;
		}
		startUpdating();
		getCurrentSong();
		lines[0]="* " + next + " *";
	}
	@Override
	public void resetDisplay() {
		push = false;			//don't push
		firstRenderedLine = FIRSTRENDEREDLINE;
		currentlyActiveLine = CURRENTLYACTIVELINE;
		wheelDirectionDown = false;
		wheelDirectionUp = false;
		shift = linespace+topmargin-5;
		overlay = 0;
		overhead = 0;
	}

	public void keyReleased(int key, char c) {
	}

	/**
	 * Keyboard controls for the help box, window, effects, font size, playlist navigation and
	 * player buttons; GL work is requested through flags rather than done here.
	 */
	public void keyPressed(int key, char c) {
		if (key == Input.KEY_F1) {
			calculateRect();
			calculateInfoLineRectangle();
			showhelp=!showhelp;
		} else if (key == Input.KEY_F2) {
			// Full-screen toggling waits for update because it changes the display mode.
			needRedoScreen=true;
		} else if (key == Input.KEY_F3) {
			// F3 turns bulbs and fires off and restores the size from setDimension.
			emitterF6_LightBulb_mode=0;
			needRedoBulbs=true;
			emitterF7_Fire_mode=0;
			needRedoFires=true;
			needResizeScreen=true;
		} else if (key == Input.KEY_F4) {
			// Reset dynFactor values only when the wobble is turned back on.
			dynscroll = !dynscroll;
			renderLoopCounter=0;
			if (dynscroll) {
				dynFactor1 = fontsize>>2;
				dynFactor2 = Math.round(dynFactor1*1.3f);
				dynFactor = dynFactor1;
			}
		} else if (key == Input.KEY_F5 || key == Input.KEY_ENTER) {
			// With the info line shown, the first three characters of next are taken as the
			// playlist line number, then the song is forced; otherwise play is clicked if enabled.
			if (showNextSong) {
				try {
					pl.highlightLine(Integer.parseInt(next.substring(0, 3)));
				} catch (Exception e) {}
				pl.forceSong(false);
				showNextSong=false;
			} else {
				if (pp.playButton.isEnabled()) {
					pp.playButton.doClick();
				}
			}
		} else if (key == Input.KEY_F6) {
			// Bulb modes cycle 0 to 5, backwards with left Ctrl; no rebuild is queued while one is
			// running.
			if (Keyboard.isKeyDown(Input.KEY_LCONTROL)) {
				emitterF6_LightBulb_mode--;
				if (emitterF6_LightBulb_mode<0) {
					emitterF6_LightBulb_mode=5;
				}
			} else {
				emitterF6_LightBulb_mode++;
				if (emitterF6_LightBulb_mode>5) {
					emitterF6_LightBulb_mode=0;
				}
			}
			if (!dontTouchF6) {
				needRedoBulbs=true;
			}
		} else if (key == Input.KEY_F7) {
			// Fire modes cycle 0 to 3, backwards with left Ctrl.
			if (Keyboard.isKeyDown(Input.KEY_LCONTROL)) {
				emitterF7_Fire_mode--;
				if (emitterF7_Fire_mode<0) {
					emitterF7_Fire_mode=3;
				}
			} else {
				emitterF7_Fire_mode++;
				if (emitterF7_Fire_mode>3) {
					emitterF7_Fire_mode=0;
				}
			}
			needRedoFires=true;
		} else if (key == Input.KEY_F9) {
			// Top margin mode is clamped to 0..6, not cycled.
			if (Keyboard.isKeyDown(Input.KEY_LCONTROL)) {
				topMarginMode--;
				if (topMarginMode<0) {
					topMarginMode=0;
				}
			} else {
				topMarginMode++;
				if (topMarginMode>6) {
					topMarginMode=6;
				}
			}
			topmargin=(linespace>>1)*topMarginMode+MINIMUMTOPMARGIN;
		} else if (key == Input.KEY_F12) {
			showNextSong = !showNextSong;
		} else if (Keyboard.isKeyDown(Input.KEY_ADD)) {
			// Keypad plus and minus change the size by 1, or 10 with left Ctrl; minus never goes
			// below 1.
			fontsize++;
			if (Keyboard.isKeyDown(Input.KEY_LCONTROL)) {
				fontsize += 9;
			}
			setFontSize(fontsize, true);
			calculateInfoLineRectangle();
		} else if (Keyboard.isKeyDown(Input.KEY_SUBTRACT)) {
			fontsize--;
			if (Keyboard.isKeyDown(Input.KEY_LCONTROL)) {
				fontsize -= 9;
			}
			fontsize = Math.max(fontsize, 1);
			setFontSize(fontsize, true);
			calculateInfoLineRectangle();
		} else if (debug && Keyboard.isKeyDown(Input.KEY_F10)) {
			// Debug dump, only when debug was set through setDebug.
			p("");
			p("---------------------");
			p("Display.getHeight() " + Display.getHeight());
			p("appContainer.getHeight() " + appContainer.getHeight());
			p("maxResolutionHeight " + maxResolutionHeight);
			p("lines rendered: " + gerenderteZeilen+" bei loopcount="+loopcount);
			p("fontsize: " + fontsize);
			p("basic fps" + basicsyncspeed);
			p("current fps" + currentsyncspeed);
			p("");
			p("renderText: " + renderText);

			p("renderFires: " + renderFires);
			p("renderBulbs: " + renderBulbs);
			p("");
			p("fontsize: " + fontsize);
			p("font" + unicodeFont);
			p("firstRenderedLine " + firstRenderedLine);
			p("currentlyActiveLine " + currentlyActiveLine);
			p("lines [0]" + lines[0]);
			p("shift " + shift);
			p("overhead " + overhead);
			p("overlay " + overlay);
			p("topmargin " + topmargin);
		} else if (key == Input.KEY_NEXT) {
			// Page Down and Page Up move the playlist highlight and show it in the info line; with
			// left Ctrl they only hide the line.
			if (Keyboard.isKeyDown(Input.KEY_LCONTROL)) {
				showNextSong=false;
			} else {
				pl.moveOneDown(false);
				getSongNameFromPlaylist();
				showNextSong=true;
			}
		} else if (key == Input.KEY_PRIOR) {
			if (Keyboard.isKeyDown(Input.KEY_LCONTROL)) {
				showNextSong=false;
			} else {
				pl.moveOneUp();
				getSongNameFromPlaylist();
				showNextSong=true;
			}
		} else if (key == Input.KEY_ESCAPE || key == Input.KEY_B) {
			if (pp.stopButton.isEnabled()) {
				pp.stopButton.doClick();
			}
		} else if (key == Input.KEY_PERIOD) {
			// Shows the next title when a playlist is active, otherwise the current one.
			showNextSong=!showNextSong;
			if (showNextSong && pl.playlistIsActive) {
				getNextSong();
			}
			if (showNextSong && !pl.playlistIsActive) {
				getCurrentSong();
			}
		}
	}

	private void getSongNameFromPlaylist() {
		int lineNo= pl.getLineNumberFromHL();
		String s=new File(pl.getLineContent(lineNo)).getName();
		try {s=s.substring(0,s.lastIndexOf('.'));} catch (Exception e) {}
		next=formatter.format(lineNo)+" "+s;
	}

	/**
	 * The budget grows with the square of the wheel change: -120 adds 144 ms of downward
	 * scrolling; a change against the running direction cancels both directions.
	 */
	public void mouseWheelMoved(int change) {
		if (change < 0 && !wheelDirectionUp) {
			wheeldown = wheeldown + change * change / 100;
			wheelDirectionDown = true;
			
		} else if (change > 0 && !wheelDirectionDown) {
			wheelup = wheelup + change * change / 100;
			wheelDirectionUp = true;
		} else {
			wheeldown = 0;
			wheelup = 0;
			wheelDirectionUp = false;
			wheelDirectionDown = false;
		}
	}
	/**
	 * Sizes the help box to the widest help line seen so far and anchors it to the bottom-right,
	 * at least 20 pixels from the top and left edges.
	 */
	private void calculateRect() {
		if (ucfHelp!=null) {
			for (int i = 0; i < help.length; i++) {
				acfWidth=Math.max(acfWidth, ucfHelp.getWidth(help[i]));
			}

			rectw = acfWidth + 20;
			recth = help.length*(helpTextSize+8)+ 20;
			rectx = Math.max(20, appContainer.getWidth() - (rectw + 10));
			recty = Math.max(20, appContainer.getHeight() - (help.length*(helpTextSize+8) + 30));
			schwarz = new Color(bgcolor.r, bgcolor.g, bgcolor.b, 0.9f);
			rHelp = new Rectangle(rectx, recty, rectw, recth);
		}
		calculateInfoLineRectangle();
	}

	/**
	 * A band along the bottom, infoLineFontSize+18 pixels high, matching where render draws next.
	 */
	private void calculateInfoLineRectangle() {
		infoLineRectangle = new Rectangle(3, Display.getHeight()-infoLineFontSize-20, Display.getWidth()-5, infoLineFontSize+18);
	}

 

	/**
	 * Detects a resized window, adopts the new size at the same location, then rebuilds emitters,
	 * boxes, background and image for it.
	 */
	private void checkAppContainer() {
		if (Display.getHeight()!=preferredHeight || Display.getWidth()!=preferredWidth) {
			preferredWidth = Display.getWidth();
			preferredHeight = Display.getHeight();
			int x=Display.getX();
			int y=Display.getY();
			try {
				Display.setLocation(x, y);
				appContainer.setDisplayMode(preferredWidth, preferredHeight, false);
			} catch (SlickException e) {}
			maxpos = Display.getHeight() +linespace;
			redoAllEmitters();
			bgchanged = true;
			calculateRect();
			needRedoImage = true;
		}
	}

	/**
	 * Saves the windowed size before going full screen so the switch back can restore it.
	 */
	private void toggleFullScreen() {
		try {
			if (Display.isFullscreen()) {
				appContainer.setDisplayMode(preferredWidth, preferredHeight, false);
			} else {
				preferredWidth = Display.getWidth();
				preferredHeight = Display.getHeight();
				appContainer.setDisplayMode(maxResolutionWidth, maxResolutionHeight, true);
				// Full screen draws down to two font sizes below the screen height.
				maxpos = (maxResolutionHeight) +2*fontsize;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		redoAllEmitters();
		bgchanged = true;
		calculateRect();
		redoImage();
	}
	
	private void backSizeScreen() {
		try {
			appContainer.setDisplayMode(preferredWidthBackup, preferredHeightBackup, false);
			preferredWidth = preferredWidthBackup;
			preferredHeight = preferredHeightBackup;
		} catch (Exception e) {
			e.printStackTrace();
		}
		bgchanged = true;
		calculateRect();
		redoImage();
	}
	
	/**
	 * Both emitter sets depend on window size, so they are rebuilt together.
	 */
	private  void redoAllEmitters() {
		redoEmittersBulbs();
		rebuildFires(false);
	}

	private static void p(Object o) {
		System.out.println(o);
	}

	public void setAlertButton(JButton alertButton) {
		this.alertButton=alertButton;
	}

	public void setPlayer(PlayerPanel pp) {
		this.pp=pp;
	}
	public void setPlayList(PlayList pl) {
		LyricsSlickPanel.pl =pl;
	}

	public void setSizeLabel(JLabel sizelabel) {
		this.sizeLabel = sizelabel;
	}

	/**
	 * Arguments are height first, then width.
	 */
	public void setDimension(int h, int w) {
		preferredWidthBackup = w;
		preferredHeightBackup = h;
		preferredWidth = w;
		preferredHeight = h;
	}

	/**
	 * A null title falls back to the current song; a blank title means the playlist has ended.
	 */
	private  void getNextSong() {
		String filename=pl.getNextTitle();
		if (filename==null) {
			getCurrentSong();
		} else	if (filename.trim().equals("")) {
			next="End of List";
		} else {
			next="Next: "+getTitle(new File(filename).getName());
		}
	}

	private  void getCurrentSong() {
		next=getTitle(new File(pp.jtf.getText()).getName());
	}
	/**
	 * Strips the extension; with no dot lastIndexOf gives -1, substring throws, and the name is
	 * returned unchanged.
	 */
	private String getTitle(String s) {
		try{ 
			s=s.substring(0,s.lastIndexOf('.'));
		} catch(Exception e){}
		return s;
	}

	public void setHelpText(String[] help) {
		LyricsSlickPanel.help=help;
	}

	public void setMaxFPS(int maxFPS) {
		LyricsSlickPanel.maxFPS = maxFPS;
	}

	public void setDebug(boolean debug) {
		LyricsSlickPanel.debug = debug;
	}

	/**
	 * Settings are kept only if the file exists; loading waits for update on the game-loop thread.
	 */
	public void setBGImage(String imgfile, boolean useImage, boolean fitImageToDisplay, boolean keepRatio) {
			if (new File(imgfile).exists()) {
			LyricsSlickPanel.imgfile=imgfile;
			LyricsSlickPanel.useImage=useImage;
			LyricsSlickPanel.fitImageToDisplay=fitImageToDisplay;
			LyricsSlickPanel.keepRatio=keepRatio;
				needRedoImage=true;
			}
	}
	/**
	 * Example: a 1800x600 image on a 900x450 display with keepRatio scales by min(0.5, 0.75) = 0.5
	 * to 900x300 and is centred at y 75.
	 */
	private void redoImage() {
		
		if (imgfile!=null) {
		try {
			Image orig = new Image(imgfile);
				if (fitImageToDisplay && keepRatio) {
					float y=(float)Display.getHeight()/orig.getHeight();
					float x=(float)Display.getWidth()/orig.getWidth();
					float scale = Math.min(x,y);
					img2=orig.getScaledCopy(scale);
				} else if (fitImageToDisplay && !keepRatio) {
					img2=orig.getScaledCopy(Display.getWidth(), Display.getHeight());
				} else {
					img2=orig;
				}
				// Image drawing is off while the image and its offsets change; useImage decides
				// afterwards, even when loading failed and the previous image remains.
				renderImage=false;

				imgx=(Display.getWidth()-img2.getWidth())>>1;
				imgy=(Display.getHeight()-img2.getHeight())>>1;
			bgImage=img2;
		} catch (SlickException e) {
			p(e.getLocalizedMessage());
		}
			if (useImage) {
				renderImage=true;
			} else {
				renderImage=false;
			}
		}
	}
	/**
	 * Unlike updateColors, this keeps the alpha, so the tint can also fade the image.
	 */
	public void setFilter(java.awt.Color c) {
		filter = new Color(c.getRed(),c.getGreen(),c.getBlue(),c.getAlpha());
	}
}
