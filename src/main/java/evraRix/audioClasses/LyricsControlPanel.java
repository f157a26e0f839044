/*
 * Builds the lyrics setup panel and sends every lyrics call to one of two backends:
 * lyricsSlickPanel when the property lyrics.useOpenGL is Y, otherwise lyricsJTextPane. The
 * constructor reads the colors and font size from properties, falling back to fixed defaults, lays
 * out the controls and makes this object the listener of all of them. actionPerformed dispatches
 * on action command strings: open and close toggle lyricsIsActive and which of the two buttons is
 * enabled, and the color buttons open a chooser and push the choice through updateColors. The
 * Lyrics methods forward to the chosen backend, and several of them (setnewPosition,
 * setAheadPosition, resetDisplay, setFilter) do nothing while lyricsIsActive is false.
 * playerIsRunning, set by startUpdating and stopUpdating, decides whether opening the display
 * starts updates at once.
 */
package evraRix.audioClasses;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import evraRix.Lyrics;
import evraRix.EvraRixPanel;
import evraRix.helperClasses.TextFragment;

/**
 * Implements Lyrics itself, so callers drive whichever backend is in use through this panel; it
 * also listens to its own buttons, the size label and the filter slider.
 */
public class LyricsControlPanel extends EvraRixPanel
implements
		ActionListener, Lyrics, MouseListener, ChangeListener {

	private static final long serialVersionUID = 114L;

	/**
	 * Each button is told apart in actionPerformed only by the action command set in the
	 * constructor, not by its label.
	 */
	private JButton
           bgColButton= new JButton(get("ly32")),
       textColButton= new JButton(get("ly01")),     //Text Color
     markerColButton= new JButton(get("ly02")),     //Marker Color
      aheadColButton= new JButton(get("ly03")),     //look ahead text color
          openButton= new JButton(get("ly04")),     //open
         closeButton= new JButton(get("ly05"));     //close
	                 
	/**
	 * The label text is the working copy of the font size; mouseClicked parses it back to a
	 * number, so it must always hold a plain integer.
	 */
	private JLabel sizeLabel = new JLabel("", JLabel.CENTER); //  size label - mouse manipulator for lyrics text size

	private JComboBox  fontCB  = new JComboBox<>(), // Font combo box
                bgImagesCB = new JComboBox<>(); 
    
	private int fontsize = 0;

	/**
	 * The current colors, kept so each color chooser opens on the present value; the alpha of
	 * filterColor is the opacity shown on the slider.
	 */
	private Color fgcolor, bgcolor, markercolor, aheadcolor, filterColor;
	private Font font;

	private JButton filterButton = new JButton(get("ly30"));
	/**
	 * getSlider replaces this instance, so every later use of the field refers to the slider built
	 * there.
	 */
	private JSlider slider = new JSlider();

	/**
	 * True between startUpdating and stopUpdating; the open action reads it to decide whether the
	 * display starts updating at once.
	 */
	private boolean playerIsRunning = false;                 //player running indicator

	private Thread openGLPanelThread;

    String fontfamily; // Overeenkomstig de GraphicsEnvironment class, Dialog is a logical font that will map to a physical font.

	private JCheckBox lookaheadCB = new JCheckBox(get("ly06")); // = lookahead one beat

	/**
	 * Set by the text-pane open action and cleared on close and stopUpdating; startUpdating starts
	 * the text pane only while this is false.
	 */
	private boolean lyricsPaneIsUpdating = false;
	
	/**
	 * Chooses the backend for the lifetime of the panel; it is read once in the constructor.
	 */
	private boolean openGL;
	
	/**
	 * Fifteen help strings, filled only in OpenGL mode and handed to the slick panel.
	 */
	String[] help = new String[15];
	
	/**
	 * Lets setLines call midiPlayer.activateLyricsControlPanel only on its first call in OpenGL
	 * mode.
	 */
	private boolean slickPanelHasBeenOpenBefore = false;
    
    /**
     * Whenever use, fit or keepRatio changes, all three states are sent together to setBGImage.
     */
    private JCheckBox 
          use = new JCheckBox(get("ly41")),       //use background image
     useFilter = new JCheckBox(get("ly41")),       //use color filter
          fit  = new JCheckBox(get("ly42")),       //fit background image to panel
     keepRatio = new JCheckBox(get("ly43"));

    private JPanel sliderPanel;
    
	/**
 	 *  
	 * This is the panel for the lyrics functionality
	 * No logic, will update the lyrics when Player sends the command.
	 * 
	 * Colors changing is also done in this class.
	 */

	public LyricsControlPanel(Color background) {
     

		try {
			// Each color property is a comma-separated list such as "127,255,212", which becomes
			// new Color(127, 255, 212); the filter color carries a fourth value for alpha.
			String hx[] = getProperty("lyrics.foregroundcolor"	).split(",");  fgcolor     = new Color(Integer.parseInt(hx[0]), Integer.parseInt(hx[1]), Integer.parseInt(hx[2]));
			    hx = getProperty("lyrics.backgroundcolor"		).split(",");  bgcolor     = new Color(Integer.parseInt(hx[0]), Integer.parseInt(hx[1]), Integer.parseInt(hx[2]));
			    hx = getProperty("lyrics.aheadcolor"			).split(",");  aheadcolor  = new Color(Integer.parseInt(hx[0]), Integer.parseInt(hx[1]), Integer.parseInt(hx[2]));
			    hx = getProperty("lyrics.markercolor"        	).split(",");  markercolor = new Color(Integer.parseInt(hx[0]), Integer.parseInt(hx[1]), Integer.parseInt(hx[2]));
			    hx = getProperty("lyrics.filtercolor"        	).split(",");  filterColor = new Color(Integer.parseInt(hx[0]), Integer.parseInt(hx[1]), Integer.parseInt(hx[2]), Integer.parseInt(hx[3]));
			// The font size is parsed last, so a bad size also discards colors that parsed
			// correctly, because the catch block resets every value.
			fontsize   = Integer.parseInt(getProperty("lyrics.fontsize")   );		    
		} 
		catch (Exception e) {
			             e.printStackTrace();
			             prt("Could not find or use one or more lyrics properties ");
			             prt("using standard color codes and font size for lyrics panel");
			             // Any missing or malformed property lands here, and all six values are
			             // replaced by defaults; the default filter alpha 0.2f rounds to 51 of
			             // 255.
			             fgcolor      = new Color(127, 255, 212); 
			             bgcolor      = Color.black.brighter();
			             markercolor  = Color.red;
			             aheadcolor   = new Color(220, 110, 110);
			             filterColor  = new Color(1.0f, 1.0f, 1.0f, 0.2f);
			             fontsize     = 50;
		             }

		// Table layout for control panel
		double[][] d = {{ -1, 260, -1}, 
				{ -1, 250, -1}};
		// In TableLayout -1 means fill, so the 260 by 250 pixel center cell stays centered while
		// the fill cells around it absorb any extra space.
		setLayout(new TableLayout(d));

		// Inner panel has titled border
		TitledBorder titledBorder = BorderFactory.createTitledBorder(get("ly00")); //Lyrics setup
		titledBorder.setTitleColor(Color.black);
		//Table layout for inner panel
		
		
		final int b = 1, 
				  w = -1,
				  h = -1;
		 
		// The fill columns and rows hold the controls, and the thin b-sized and fixed-size entries
		// act as spacers; the odd indexes 1 to 11 are the ones used in the constraint strings
		// below.
		double[][] d2 = {{ b, w, b, w, b, w, b, w, b, w, b, w, b },
		                 {10,    h, 10,    h, b,     h,   b,                                 h, 10,         h, b, h, 10, 4, h, b, h, b }};
		setLayout(new TableLayout(d));
		JPanel innerpanel = new JPanel(new TableLayout(d2));		
		innerpanel.setBorder(titledBorder);
        		
		// The comparison is case-insensitive, so "y" also selects OpenGL; any other value selects
		// the text pane.
		openGL = getProperty("lyrics.useOpenGL").toUpperCase().equals("Y");
		
		if(openGL) {
			
			// Keys ly15 to ly29 fill indexes 0 to 14 in order.
			help[0] = get("ly15");
			help[1] = get("ly16");
			help[2] = get("ly17");
			help[3] = get("ly18");
			help[4] = get("ly19");
			help[5] = get("ly20");
			help[6] = get("ly21");
			help[7] = get("ly22");
			help[8] = get("ly23");
			help[9] = get("ly24");
			help[10] = get("ly25");
			help[11] = get("ly26");
			help[12] = get("ly27");
			help[13] = get("ly28");		
			help[14] = get("ly29");		

			lyricsSlickPanel.setHelpText(help);
			lyricsSlickPanel.setPlayer(playerPanel);
			lyricsSlickPanel.setPlayList(playlist);
			// These read their properties again rather than using the parsed fields, so a
			// malformed lyrics.fontsize, height, width or maxFPS fails here, outside the try
			// block; setDimension takes the height first, then the width.
			lyricsSlickPanel.setFontSize(Integer.parseInt(getProperty("lyrics.fontsize")), false);
			lyricsSlickPanel.setDimension(Integer.parseInt(getProperty("lyrics.height")), Integer.parseInt(getProperty("lyrics.width")));
			lyricsSlickPanel.setMaxFPS(Integer.parseInt(getProperty("lyrics.maxFPS")));
			lyricsSlickPanel.setDebug(debug);	
		}
		
		// Only one of open and close is enabled at a time; the open and close actions swap them.
		closeButton.setEnabled(false);
		Border greyline = BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1);
		sizeLabel.setBorder(greyline);		

		sizeLabel.setText("" + fontsize);

		bgColButton.setToolTipText("bg color");
		bgColButton.setForeground(Color.WHITE);

		//add listeners
		openButton.addActionListener(		this);
		// Every control reports to this same object, so each one needs a distinct command string
		// below.
		closeButton.addActionListener( 		this);
        filterButton.addActionListener(     this);
		sizeLabel.addMouseListener(			this); 
		bgColButton .addActionListener(		this);
		textColButton .addActionListener(	this);
		markerColButton .addActionListener(	this);
		aheadColButton .addActionListener(  this);
		use.addActionListener(              this);
        useFilter.addActionListener(              this);
		fit.addActionListener(              this);
		keepRatio.addActionListener(        this);		
		fontCB.addActionListener (          this);
		bgImagesCB.addActionListener(       this);		
	
		// and associate them
		openButton.	setActionCommand( "open");
		closeButton.	setActionCommand( "close");
        filterButton.	setActionCommand( "filter" );
		bgColButton.	setActionCommand( "bgcol" );
		textColButton.	setActionCommand( "textcol" );
		markerColButton.	setActionCommand( "markercol" );
		aheadColButton.	setActionCommand( "aheadcol" );
		use.setActionCommand(             "use" );
		useFilter.setActionCommand(       "usefilter" );
		fit.setActionCommand(             "fit" );
		keepRatio.setActionCommand(       "keepratio" );
		fontCB.setActionCommand(          "font" );
		bgImagesCB.setActionCommand(      "image" );
               
		// An empty property falls back to the logical font Dialog; the family is then read back
		// from the created Font so the combo box selection matches the real family name.
		fontfamily = getProperty("lyrics.fontfamily"); 
		if (fontfamily.equals("")) {
			fontfamily = "Dialog";
		}
		font = getFont(fontfamily, fontsize);	
		fontfamily = font.getFamily();
		
		// Pushes the start-up font, size and all four colors to the backend and the button colors
		// before the panel is shown.
		setFontSize(fontsize, false);
		setFont(font, false);
		updateColors(bgcolor, fgcolor, markercolor, aheadcolor);
			
		updateBGImagesComboBox();
		// Any value other than y or Y leaves look-ahead off.
		if (getProperty("lyrics.lookaheadonebeat").toUpperCase().equals("Y")) {
			lookaheadCB.setSelected(true);
		}

		lookaheadCB.setBackground(background);

		// The model must be set before selecting the family, or the family would not be among the
		// items.
		fontCB.setModel(new DefaultComboBoxModel<String>(fonts));					
		fontCB.setSelectedItem(fontfamily); 
		
		// getSlider has to run before updateSlider and setFilter, because it creates the slider
		// they use and attaches the change listener.
		sliderPanel = getSlider();
		
		// and add them
		innerpanel.add(							openButton,						"1,1,5,1");
		// Constraints are "col1,row1,col2,row2", so "7,1,11,1" spans columns 7 to 11 in row 1.
		innerpanel.add(							closeButton,				    "7,1,11,1");		
		innerpanel.add(							fontCB,							"1,3,9,3");		
		innerpanel.add(							sizeLabel, 					    "11,3,11,3");		
		innerpanel.add(							bgColButton,					"1,5,5,5");		
		innerpanel.add(							textColButton,					"7,5,11,5");		
		innerpanel.add(							markerColButton,				"1,7,5,7");		 
		innerpanel.add(							aheadColButton, 				"7,7,11,7");
		innerpanel.add(							bgImagesCB,						"1,9,11,9");
		innerpanel.add(							use,							"1,11,3,11");
		innerpanel.add(							fit,					        "5,11,7,11");
		innerpanel.add(							keepRatio,					    "9,11,11,11");
        innerpanel.add(                         filterButton,                   "1,14,3,14");
        // The slider panel spans rows 13 to 16, beside the filter button in row 14 and the filter
        // check box in row 16.
        innerpanel.add(                         sliderPanel,                    "5,13,11,16");
        innerpanel.add(                         useFilter,                   "1,16,3,16");
  
        slider.setOpaque(false);
        use.setOpaque(false);
		useFilter.setOpaque(false);
		setBackground(background);
		add(innerpanel, "1,1,1,1");

        // Setting the slider value can fire stateChanged, which rebuilds filterColor with the same
        // alpha.
        updateSlider();
		
		setFilter(filterColor);
		
		if(openGL) {
			// Gives the slick panel the close button and the size label so it can act on them
			// itself.
			lyricsSlickPanel.setAlertButton(closeButton);
			lyricsSlickPanel.setSizeLabel(  sizeLabel);  
		}
		
		if(EvraRixPanel.setTTT) {
			 aheadColButton.setToolTipText(get("ly11"));		
			 sizeLabel.setToolTipText(get("ly12"));
		     slider.setToolTipText(get("ly34"));
		     bgColButton.setToolTipText(get("ly40"));
		}
		
		if(setContext) {
			sizeLabel.getAccessibleContext().setAccessibleDescription(		
					get("ly12"));
			openButton.getAccessibleContext().setAccessibleDescription(		
					get("ly13"));		
			slider.getAccessibleContext().setAccessibleDescription(		
					get("ly35"));
			
			getAccessibleContext().setAccessibleDescription(		
					get("ly36") +
					get("ly37") +																				
					get("ly38") +
					get("ly39"));
			bgColButton.getAccessibleContext().setAccessibleDescription(		
					get("ly40"));
		
		}
	}

	/**
	 * Fills the background image combo box with file names from the directory in
	 * directories.images; when the directory is missing, the combo keeps its previous items.
	 */
	public  void updateBGImagesComboBox() {
	    String dirname = getProperty("directories.images");	     
        File dir = new File(dirname);
        if(dir.exists() && dir.isDirectory()) {
	           // List the image files (png, jpg, gif, tga) in the directory.
        	
        	FilenameFilter filter = new FilenameFilter() {
		            // The match is case-insensitive, so "Stage.JPG" is accepted but "stage.jpeg"
		            // is not.
		            public boolean accept(File dir, String name) {
		                if (name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpg") 
		                	|| name.toLowerCase().endsWith(".gif") || name.toLowerCase().endsWith(".tga") )
		                     return true;
		                else return false;
		            }
	        };
        	
	        // dir.list returns bare names; actionPerformed prefixes the directory property
	        // directly, so a working path needs that property to end with a separator.
	        String[] fileList = dir.list(filter);	     
			bgImagesCB.setModel(new DefaultComboBoxModel<String>(fileList));	
    	}
	}
	
	public void switchPianoPanel() {}
	
	/**
	 * Actionlistener implementation:
	 * react to the buttons, check boxes and combo boxes of this panel.
	 */
	public void actionPerformed(ActionEvent event) {

        // Any of these four commands sends the full set of background settings, so the slick panel
        // always gets a consistent combination of image, use, fit and keepRatio.
        if(openGL && (event.getActionCommand().equals("image")     
        	       || event.getActionCommand().equals("use")
        	       || event.getActionCommand().equals("keepratio")
        	       || event.getActionCommand().equals("fit"))) {
        	lyricsSlickPanel.setBGImage(getProperty("directories.images") + bgImagesCB.getSelectedItem(), use.isSelected(), fit.isSelected(), keepRatio.isSelected());
        }
        
		if (event.getActionCommand().equals("open") && openGL) {
			
			// Passes only the background color; the nulls leave the other colors unchanged.
			lyricsSlickPanel.updateColors(bgcolor, null, null, null);
			
			final Runnable run = new Runnable() { 
					public void run()  {
						lyricsSlickPanel.openDisplay();
					}
							};
			// openDisplay runs on its own thread, so this handler returns without waiting for the
			// display to open.
			openGLPanelThread = new Thread(run);
						
			openGLPanelThread.start();
			
			// Tells the extended piano panel that the lyrics display is now on; close sends false.
			extendedPianoPanel.updateOnLyricsPanel(true);
			
			// Playback may already have started before the display opened, so updating begins here
			// instead of waiting for the next startUpdating.
			if(playerIsRunning)
				lyricsSlickPanel.startUpdating();
			
			openButton.	setEnabled(false);
			closeButton.setEnabled(true);
						
			// Set last, so the calls above still see the panel as inactive.
			lyricsIsActive = true;
		}	

		else 
			if (event.getActionCommand().equals("close") && openGL) {
				lyricsSlickPanel.closeDisplay();				
				extendedPianoPanel.updateOnLyricsPanel(false);
			    lyricsIsActive = false;
				openButton.	setEnabled(true);
				closeButton.setEnabled(false);
			}
		else 	
			if (event.getActionCommand().equals("open") && !openGL) {

         	   try {
      				// The text-pane open path pauses 200 ms on the calling thread before changing
      				// the flags and calling alert.
      				Thread.sleep(200);
      				} 
      			   catch (InterruptedException e) {}
      		
      			if(playerIsRunning)
		            lyricsPaneIsUpdating = true;
		            lyricsIsActive = true;
					alert();
					openButton.	setEnabled(false);
					closeButton.setEnabled(true);
				}
		
		else 
			if (event.getActionCommand().equals("close") && !openGL) {
			   // The pane is stopped before the flags are cleared, and lyricsIsActive drops only
			   // after a 100 ms pause.
			   lyricsJTextPane.stopUpdating();
                
			   lyricsPaneIsUpdating = false;
			   try {
                  Thread.sleep(100);
                  } 
               catch (InterruptedException e) {}

	           lyricsIsActive = false;
	           alert();
			   openButton.	setEnabled(true);
			   closeButton.setEnabled(false);

			   prtv("-> lyricsIsOpen\t" + lyricsIsActive);		   
			}	

		else if (event.getActionCommand().equals("font")) { 
			// Rebuilds the font at the current size, then stores the family the Font actually
			// resolved to.
			font = getFont((String) fontCB.getSelectedItem(), fontsize);
			fontfamily = font.getFamily();
			setFont(font, true);
		} else if (event.getActionCommand().equals("usefilter")) { 
            // Unchecking sends opaque white instead of filterColor, and filterColor itself is kept
            // for the next time the box is checked.
            if(useFilter.isSelected())
              setFilter(filterColor);                
            else
              setFilter(Color.WHITE);
        }              
        else {
			if (event.getActionCommand().equals("filter")) { //filter
				// The chooser returns null on cancel, and then nothing changes.
				Color newColor = JColorChooser.showDialog(null, get("ly33"), filterColor);
				if (newColor != null) {	
					filterColor = newColor;
					updateSlider();
			        
			        // Prints the key and value in the same comma form the constructor parses, here
			        // with alpha as the fourth value.
			        prtS("lyrics.filtercolor " + newColor.getRed() + "," + newColor.getGreen() + "," + newColor.getBlue() + "," + newColor.getAlpha());
					// Moves the slider to the new alpha, for example 128 for a half-opaque choice,
					// which can also fire stateChanged.
					slider.setValue(newColor.getAlpha());
					slider.setBackground(filterColor);
					setFilter(filterColor);
				}
			}

			if (event.getActionCommand().equals("bgcol")) { //bgcolor
				Color newColor = JColorChooser.showDialog(null, get("ly07"), bgcolor);
				if (newColor != null) {	
					bgcolor = newColor;
					// Passes the text color with the background, so the text color button is
					// refreshed together with its new background.
					updateColors(bgcolor, fgcolor, null, null );
					prtS("lyrics.backgroundcolor " + newColor.getRed() + "," + newColor.getGreen() + "," + newColor.getBlue());
				}
			}

			if (event.getActionCommand().equals("textcol")) { //textcolor
				Color newColor = JColorChooser.showDialog(null, get("ly08"), fgcolor);
				if (newColor != null) {
                    prtS("lyrics.foregroundcolor " + newColor.getRed() + "," + newColor.getGreen() + "," + newColor.getBlue());
					fgcolor = newColor;
					updateColors(null, fgcolor, null, null);
				}
			}

			if (event.getActionCommand().equals("markercol")) { //marker color
				Color newColor = JColorChooser.showDialog(null, get("ly09"), markercolor);
				if (newColor != null) {
					prtS("lyrics.markercolor " + newColor.getRed() + "," + newColor.getGreen() + "," + newColor.getBlue());
					markercolor = newColor;
					updateColors(null, null, markercolor, null);
				}
			}
			if (event.getActionCommand().equals("aheadcol")) { //look ahead color
				Color newColor = JColorChooser.showDialog(null, get("ly10"), aheadcolor);
				if (newColor != null) {	
					aheadcolor = newColor;
					updateColors(null, null, null, aheadcolor);
					prtS("lyrics.aheadcolor " + newColor.getRed() + "," + newColor.getGreen() + "," + newColor.getBlue());
				}
			}
		}
	}

	/**
	 * Starts from the property lyrics.lookaheadonebeat and afterwards reflects only the check box
	 * state.
	 */
	public boolean lookaheadIsSelected() {
		return lookaheadCB.isSelected();
	}

	/**
	 *  React to mouse. if clicked on the size label, change text size
     */
	public void mouseClicked(MouseEvent me) {

		// A plain click shrinks the text by 3 and Ctrl makes the step 10; a right click makes the
		// size grow instead. Example: 50 becomes 47, or 40 with Ctrl, and 57 or 60 with a right click.
		// The size never goes below 10.
		if (me.getComponent() == sizeLabel) {
			// The step is applied to the number parsed from the label, not to the fontsize field.
			int diff = 3;
			if (me.isControlDown()) {
				diff = 10;
			}
			if (SwingUtilities.isRightMouseButton(me)) {
				fontsize = Integer.parseInt(sizeLabel.getText()) + diff;
			}
			else
				fontsize = Integer.parseInt(sizeLabel.getText()) - diff;
			if (fontsize <= 10) 
				fontsize = 10;
				sizeLabel.setText("" + fontsize);
			}
			// Pushes fontsize to whichever backend is in use, with lyricsIsActive as its second
			// argument.
			setFontSize(fontsize, true);
		}
		
	// Other mouse events
	public void mousePressed (MouseEvent e){}
	public void mouseReleased(MouseEvent e){}
	public void mouseEntered (MouseEvent e){}
	public void mouseExited  (MouseEvent e){}

	// Lyrics interface elements
	public void setTextFragments(TextFragment[] tfa) {
		// Fragments go to the backend chosen at construction, whether or not the display is open.
		if(openGL) 
			lyricsSlickPanel.setTextFragments(tfa);
		else
			lyricsJTextPane.setTextFragments(tfa);
	}

	/**
	 * In OpenGL mode the display is reset before the new lines arrive, and resetDisplay acts only
	 * while lyricsIsActive is true.
	 */
	public void setLines(String[] lines) {
		
		if(openGL) {
			resetDisplay();
			lyricsSlickPanel.setLines(lines); 
				
			// Runs at most once per panel, on the first set of lines in OpenGL mode.
			if(!slickPanelHasBeenOpenBefore) {
				slickPanelHasBeenOpenBefore = true;
				midiPlayer.activateLyricsControlPanel();
			}
		}
		else
			lyricsJTextPane.setLines(lines);
	}

	/**
	 * The backend is told the file type first, then the panel may open or close itself.
	 */
	public void setIsKarFile(boolean isKarFile) {
		if(openGL) 
		    lyricsSlickPanel.setIsKarFile(isKarFile);
		else
		    lyricsJTextPane.setIsKarFile(isKarFile);
		
	    // Open or Close this panel depending on whether the sequence is a kar file
	    if(getProperty("lyrics.autoswitchpanel").toUpperCase().equals("Y")) {  
		      // doClick goes through actionPerformed with the "open" command, so an automatic open
		      // behaves exactly like a user click.
		      if(isKarFile && !lyricsIsActive && sequenceAnalyser.hasLyrics()) 
		    	  openButton.doClick();
		    
		      // Closing only happens while the display is active, so a second non-kar file causes
		      // no repeat close.
		      if(!isKarFile && lyricsIsActive) 
		    	  closeButton.doClick();	    	  		    
		}		
	}

	public void closeDisplay(){}
	public void openDisplay(){}

	/**
	 * Starts the text pane only when the display is open, not already updating and not in OpenGL
	 * mode.
	 */
	public void startUpdating() {
		playerIsRunning = true;		
		if(lyricsIsActive && !lyricsPaneIsUpdating && !openGL)
			lyricsJTextPane.startUpdating();
	}

	/**
	 * Stops the backend whether or not the display is open, then clears both running flags.
	 */
	public void stopUpdating() {
		playerIsRunning = false;
		
		if(openGL) 
			lyricsSlickPanel.stopUpdating();
		else
		    lyricsJTextPane.stopUpdating();
		
		lyricsPaneIsUpdating = false;
	}

	public void resetDisplay() {
		if (lyricsIsActive) { 
			if(openGL)
			    lyricsSlickPanel.resetDisplay();
		}
	}

	/**
	 * The backend receives lyricsIsActive as its second argument in place of the caller's boolean.
	 */
	public  void setFont(Font font, boolean x) {
		if(openGL)
		   lyricsSlickPanel.setFont(font, lyricsIsActive);
		else
		   lyricsJTextPane.setFont(font, lyricsIsActive);
		
		prt("Font name for lyrics set to: " + font.getFamily());
	}

	/**
	 * Same forwarding rule as setFont: the backend receives lyricsIsActive as the second argument.
	 */
	public void setFontSize(int size, boolean x) {	
		if(openGL) 
		   lyricsSlickPanel.setFontSize(size, lyricsIsActive);
		else
		   lyricsJTextPane.setFontSize(size, lyricsIsActive);
		
	}		
	
	/**
	 * A null argument leaves that color unchanged both on the buttons and in the backend; the four
	 * buttons show the text colors as foreground on the chosen background.
	 */
	public void updateColors(Color bgcolor, Color fgcolor, Color markercolor, Color aheadcolor) {
		try {	
			if(fgcolor != null)
				textColButton.setForeground(fgcolor);
			if(markercolor != null)
				markerColButton.setForeground(markercolor);
			if(aheadcolor != null)
				aheadColButton.setForeground(aheadcolor);
			if(bgcolor != null) {
				bgColButton.setBackground(bgcolor);
			    textColButton.setBackground(bgcolor);
				markerColButton.setBackground(bgcolor);
				aheadColButton.setBackground(bgcolor);		
			}
		} 
		catch (NullPointerException npe) {}
		             
		// The same possibly-null values go on to the backend, so it must also accept null as
		// "unchanged".
		if(openGL) 
			lyricsSlickPanel.updateColors(bgcolor, fgcolor, markercolor, aheadcolor);
		else
			lyricsJTextPane.updateColors(bgcolor, fgcolor, markercolor, aheadcolor);
	}

	/**
	 * Position updates are dropped while the display is closed.
	 */
	public void setnewPosition(int segmentnummer) {		
		if (lyricsIsActive) {
			if(!openGL)
			   lyricsJTextPane.setnewPosition(segmentnummer);
			else{
                lyricsSlickPanel.setnewPosition(segmentnummer);
                		}
		}
	}

	/**
	 * Same rule as setnewPosition: ignored while lyricsIsActive is false.
	 */
	public void setAheadPosition(int segmentnummer) {		
		if (lyricsIsActive) {
			if(!openGL)
			    lyricsJTextPane.setAheadPosition(segmentnummer);
			else
				lyricsSlickPanel.setAheadPosition(segmentnummer);          
		}
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {

		// Reacts only once the user lets go of the slider, so dragging does not send a filter for
		// every intermediate value.
		if (!slider.getValueIsAdjusting()) {				                                                                               
            // Keeps the RGB and replaces only the alpha, for example (255, 255, 255, 51) with the
            // slider at 128 becomes (255, 255, 255, 128).
            filterColor = new Color(filterColor.getRed(), filterColor.getGreen(), filterColor.getBlue(), slider.getValue());  
            slider.setForeground(filterColor);

			// The new opacity reaches the backend only while the filter box is checked.
			if (useFilter.isSelected())			
                setFilter(filterColor);    
		}
	}	
	
	/**
	 * Moves the slider to the current filter alpha and tints it with the filter color.
	 */
	private void updateSlider() {
        slider.setValue(filterColor.getAlpha());
        slider.setForeground(filterColor);
	}
	
	/**
	 * Forwards a filter only to an open OpenGL display; the text pane never receives one.
	 */
	private void setFilter(Color filter) {
		if(lyricsIsActive && openGL)
		   lyricsSlickPanel.setFilter(filter);
	}
	
 
	/**
	 * The 0 to 255 range matches the alpha channel, so the slider value can be used as the alpha
	 * directly.
	 */
	private JPanel getSlider() {
        slider = new JSlider(0, 255, filterColor.getAlpha());
        slider.setMajorTickSpacing(1);
        slider.setPaintTicks(true);
        // The listener is attached here, so any later setValue on this slider can end up in
        // stateChanged.
        slider.addChangeListener(this);
        JPanel jp = new JPanel(new GridLayout(1, 1));
        TitledBorder sliderBorder = BorderFactory.createTitledBorder(get("ly31")); //Filter opacity
        
	    jp.setBorder(sliderBorder);
        jp.add(slider);
        
        return jp;
	}
	
}
