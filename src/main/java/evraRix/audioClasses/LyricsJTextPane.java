/*
 * Shows song lyrics in a read-only styled text pane inside a scroll pane. It colours the text
 * already reached and the text looked ahead, and scrolls so the current position stays in view.
 * Callers load the text with setLines, supply segment offsets with setTextFragments, enable the
 * work with setIsKarFile and then call startUpdating, which starts two background workers. The
 * position setters and the font and colour methods only store offsets, attribute sets and flags.
 * One worker turns these into scrolling and the other into character attributes; stopUpdating sets
 * the shared stop flag that ends both loops.
 */
package evraRix.audioClasses;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import evraRix.Lyrics;
import evraRix.EvraRixPanel;
import evraRix.helperClasses.TextFragment;

public class LyricsJTextPane extends EvraRixPanel 
                             implements Lyrics 
{

	
	private static final long serialVersionUID = 112L;
    /**
     * TableLayout sizes: the first and last columns and rows are 1 pixel, and the middle cell of
     * -1 fills the rest; the scroll pane goes into that middle cell at 1,1.
     */
    double[][] lyricsTable = { { 1, -1, 1 },  { 1, -1, 1 } };
    
    JTextPane ta;
    StyledDocument doc;
    /**
     * Root element of the document; comparing the child index it returns for two offsets tells
     * whether they lie in different paragraphs.
     */
    Element map;
    SimpleAttributeSet attMarker;
    SimpleAttributeSet attText;
    SimpleAttributeSet attAhead;
    SimpleAttributeSet attFontSize;

    private Border greyline = BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1);

    JScrollPane sp = new JScrollPane();
    String fontfamily;
    int fontsize = 0;
    /**
     * Milliseconds paused and pixels moved per downward animation step; setFontSize picks both
     * from the font size.
     */
    int sleeptime = 15;
    int step = 1;

    /**
     * Set by stopUpdating and read by both worker loops, which end at their next check.
     */
    boolean stop = false;
    /**
     * When set, the scroll worker jumps straight to the target instead of animating; reset, font
     * changes and the end of the scroll worker set it.
     */
    boolean scrollImmediate = false;

    JViewport viewport;

    /**
     * Lyrics segments; each endOffset is a character offset into the pane's text and is used as
     * the end of a coloured range.
     */
    public TextFragment[] tfa;
    /**
     * End offset of the segment last given to setnewPosition; oldOffset holds the value at which
     * the scroll worker last animated.
     */
    int newOffset;
    boolean isKarFile;
    boolean needupdate = false;
    /**
     * Request flags set by setAheadPosition and setnewPosition and cleared by the colouring worker
     * when it handles them.
     */
    boolean aheadpos = false;
    boolean newpos = false;
    int aheadOffset = 0;
    private Container container;
	private int oldOffset = 0;
	SwingWorker<Object, Integer> worker;
	SwingWorker<Object, Integer> worker2;
    boolean isactive = false;
    private Font font;
	private Rectangle rectangle;
	JCheckBox lookaheadCB = new JCheckBox(get("ly06"));
	StringBuffer text = null;
	/**
	 * Index into tfa of the latest segment given to either position setter.
	 */
	private int segmentnummer;
	
	private boolean updateDocumentType0 = false;		// Font Family and size
	private boolean updateDocumentType1 = false;		// Font color and Background color
	private boolean updateDocument = false;				// Take action
	private Object o = new Object();

	/**
	 * Builds only the layout; resetDisplay later fetches the document, root element and viewport
	 * that the workers need.
	 */
	public LyricsJTextPane()
    {

		this.setLayout(new TableLayout(lyricsTable));
		
		attText = new SimpleAttributeSet();
		attMarker = new SimpleAttributeSet();
		attAhead = new SimpleAttributeSet();
		attFontSize = new SimpleAttributeSet();
		
		ta = new JTextPane();
		ta.setCaretPosition(0);
		ta.setBorder(greyline);
		ta.setEditable(false);
		ta.setFont(font);

		sp = new JScrollPane(ta);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		sp.getVerticalScrollBar().setUnitIncrement(16);
        this.add(sp, "1,1,1,1");

    }
	
	/**
	 * Does nothing unless setIsKarFile(true) was called. Both workers expect resetDisplay to have
	 * set doc, map and viewport, and setTextFragments to have set tfa.
	 */
	@Override
	public void startUpdating()
	{
		if (isKarFile)
		{
		    stop = false;
		    prtv("swing worker for JTextPAne starts");
		    
		    worker = new SwingWorker<Object, Integer>()
		    {
		        @Override
		        public Object doInBackground()
		        {

		        	try
		        	{
		        		// After 100 ms the flags below ask the colouring worker to merge attText
		        		// over the whole text; another 300 ms passes before the first scroll
		        		// check.
		        		Thread.sleep(100);
					} catch (InterruptedException e) {}
		        	
		        	updateDocumentType1 = true;
		        	updateDocument = true;

		        	try
		        	{
		        		Thread.sleep(300);
					} catch (InterruptedException e) {}

		        	
		            while(!stop)
		            {
		            	try
		            	{
		            	// p.x is the target view y for newOffset and p.y is the current view y.
		            	Point p = getNewPositionData(newOffset);
		            	
		                // Jumps on request or when the target is more than 300 pixels away, e.g.
		                // current 100 and target 500; smaller gaps are left to the animation
		                // below.
		                if(scrollImmediate || Math.abs(p.y-p.x) > 300)	// nun sollte der textpane die richtige position
		                {													// für den aktuellen Text dispalyen
		                	scrollImmediate = false;
							scroll(p.x);
		                }
		                
		                // Animates only when newOffset lies in a different paragraph than the
		                // offset of the last animation.
		                if(map.getElementIndex( newOffset ) != map.getElementIndex( oldOffset)) // es haben sich relevante Daten geaendert.
		                {

		                	// Recomputed because the jump above may have moved the view.
		                	p = getNewPositionData(newOffset);
		                	
		                	if (p.y < p.x){

		                		// Moves down step pixels at a time with sleeptime pauses; from 200
		                		// to 260 with step 2 and 15 ms that is 30 moves in about 450 ms.
		                		// The interrupt from stopUpdating's cancel(true) ends the loop.
		                		for (int newy = p.y; newy < p.x; newy+=step) {

		                			if(sleeptime > 0) 
		                			{
		                				try{
		                					Thread.sleep(sleeptime);
		                				}
		                				catch (InterruptedException iex)
		                				{
		                					break;
		                				}
		                			}
		                			// A jump request arriving mid-animation moves straight to the
		                			// target and ends the loop.
		                			if (scrollImmediate)
		                			{
		                				newy = p.x;
		                				scrollImmediate = false;
		                			}
		                			scroll(newy);
		                		}
		                	}
		                	else if (p.y > p.x){

		                		// Upward moves go 4 pixels at a time without pauses.
		                		for (int newy = p.y; newy > p.x; newy-=4) {

		                			if (scrollImmediate)
		                			{
		                				newy = p.x;
		                				scrollImmediate = false;
		                			}
		                			scroll(newy);
		                		}
		                	}

		                	// Recorded even when no move was needed, so the next animation waits
		                	// for a further paragraph change.
		                	oldOffset = newOffset;
		                }
		                
		                // Skips the 500 ms poll pause once stopped, so the worker ends promptly.
		                if (!stop)
		                {
				            try{ Thread.sleep(500);} catch (InterruptedException e) {} 
		                }
		                
		            	}catch (Exception exx)
		            	{
		            		// the pass is repeated after the same pause
		            		try{ Thread.sleep(500);} catch (InterruptedException e) {}
		            	}
		            }
		            // Makes the first check of a later worker jump rather than animate.
		            scrollImmediate = true;
		            prtv("swing worker for jtextpane endet");
		            return null;
		        }
		        
				@Override
		        protected void process(List<Integer> newPos) 
		        {
					viewport.setViewPosition(new Point(0, newPos.get(0)));
		        }
		        
				// Sets the view position on the event dispatch thread and waits, so each step is
				// shown before the next pause; failures are ignored.
				protected void scroll(final int ypos) 
		        {
		    		try {
		    			SwingUtilities.invokeAndWait(new Runnable() 
		        		{
		    				@Override
		    				public void run() 
		    				{
		    					viewport.setViewPosition(new Point(0, ypos));
		    				}
		    			});
		    		} catch (Exception e) {}
		        }
		        
				// The target is the character's top clamped to 0 through view height minus extent
				// height; with a view of 2000 and an extent of 500, a character at 1800 gives
				// 1500. A bad offset gives (0,0), which scrolls only when a jump is pending.
				protected Point getNewPositionData(int i) 
		        {
	        		try 
		        	{
		                rectangle = ta.modelToView(i);
		                int y = Math.max(0, rectangle.y);
		                y = Math.min(y, viewport.getViewSize().height - viewport.getExtentSize().height);
		                Point p = new Point(viewport.getViewPosition());
		                
		                return new Point(y,p.y);
		            } catch (BadLocationException e1) 
		            {
		                return new Point(0,0);
		            }
		        }
		    };
		    worker.execute();

		    // Polls every 10 ms and handles at most one highlight case per pass, in the order new
		    // position, look-ahead, segment change.
		    worker2 = new SwingWorker<Object, Integer>()
		    {
		    	
		        @Override
		        public Object doInBackground()
		        {
		        	prtv("worker2 start");
		        	int oldseg = 0;

		        	while(!stop)
		        	{
		        		if(newpos)
		        		{
		        			oldseg = segmentnummer;
		        			newpos = false;

		        			// Replaces the attributes from the start of the text to the segment
		        			// end with the marker set, so all earlier text stays marked.
		        			doc.setCharacterAttributes(0, tfa[segmentnummer].endOffset, attMarker, true);
		        		}
		        		else if (aheadpos) 
		        		{
		        			oldseg = segmentnummer;
		    				aheadpos = false;

		    				// Paints from the current offset to the look-ahead segment's end, e.g.
		    				// from 40 to 55, which is 15 characters.
		    				doc.setCharacterAttributes(newOffset, tfa[segmentnummer].endOffset - newOffset, attAhead, true);
		    			}
		    			
		    			else if( segmentnummer != oldseg)
		    			{
		        			// Re-marks when the segment index changed without a pending flag.
		        			oldseg = segmentnummer;

		    				doc.setCharacterAttributes(0, tfa[segmentnummer].endOffset, attMarker, true);
		        		}
		    			
		    			// Font and colour changes made from other threads are only flagged; this
		    			// loop applies them to the whole text, merged with replace=false so that
		    			// the marker colouring stays.
		    			// Each flag is cleared before its change is applied, so a request made meanwhile
		    			// is applied in the next pass.
		    			if (updateDocument)
		    			{
			    			updateDocument = false;
			    			if (updateDocumentType0 && doc != null)
				    		{
				    			updateDocumentType0 = false;	// sollen nur bei Bedarf gesetzt sein !
				    			doc.setCharacterAttributes(0, ta.getText().length(), attFontSize, false);
				    		}
			    			if (updateDocumentType1 && doc != null)
				    		{
				    			updateDocumentType1 = false;
				    			doc.setCharacterAttributes(0, ta.getText().length(), attText, false);
				    		}
		    			}
	        			try { Thread.sleep(10); } catch (InterruptedException e) {}
		        	}
	    			prtv("worker2 stopped");
		        	return null;
		        }
		    };

		    worker2.execute();
	    }
	}

	/**
	 * Ignored unless a KAR file is set; segmentnummer must index tfa.
	 */
	@Override
	public void setnewPosition(int segmentnummer)
	{
		if (isKarFile)
		{
			newOffset = tfa[segmentnummer].endOffset;
			this.segmentnummer = segmentnummer;
			newpos = true;
		}
	}
	
	@Override
	public void setAheadPosition(int segmentnummer)
	{
		if (isKarFile)
		{
	    	// Distance from the current offset to the look-ahead end, e.g. 55 - 40 = 15; newOffset
	    	// stays, so scrolling does not follow the look-ahead.
	    	aheadOffset = tfa[segmentnummer].endOffset - newOffset;	
	    	this.segmentnummer = segmentnummer;	
			aheadpos = true;
		}
	}
	
	/**
	 * Runs on the event dispatch thread after new text is set. It recolours everything with
	 * attText, returns to the top and resets the offsets. The viewport cast holds because the
	 * constructor puts the pane in a scroll pane.
	 */
	@Override
	public void resetDisplay() 		// also called after setLines
	{
		ta.setCaretPosition(0);
		
		doc = ta.getStyledDocument();
		doc.setCharacterAttributes(0, ta.getText().length(), attText, true);
		map = doc.getDefaultRootElement();

		sp.getVerticalScrollBar().setValue(0);

    	newOffset = 0;
    	oldOffset = 0;
    	aheadOffset = 0;
    	
    	scrollImmediate = true;
    	
		container = SwingUtilities.getAncestorOfClass(JViewport.class,ta);
    	viewport = (JViewport) container;
    	
    	viewport.setViewPosition(new Point(0, 0));
	}
	
	/**
	 * The colouring worker is not interrupted and stops at its next check of stop; if the workers
	 * were never created, the exception is swallowed.
	 */
	@Override
	public void stopUpdating()
	{
	    stop = true;
	    try
	    {
		    worker.cancel(true);
		    worker2.cancel(false);
	    }
	    catch (Exception e)
	    {}
	}
	
	/** please note: the length is a MINIMUM and the string gets filled up with space,
	 * 		longer strings are returned unchanged !
	 * @param value a string to expand with space
	 * @param len the length string to return
	 * @return a string of the minimum length len
	 */
	public String toLen(String value, int len)
	{
		// toLen("ab",5) gives "ab" plus three spaces; toLen("abcdef",3) returns the input.
		int count = len - value.length();
		
		if( count > 0)
		{
			StringBuffer result = new StringBuffer(len);
			result.append(value);
			
			for(;count>0;count--) result.append(' ');
			
			return result.toString();
		}
		else
			return value;
	}
	
	@Override
	public void setIsKarFile(boolean isKarFile)
	{
		this.isKarFile = isKarFile;
	}
	
	@Override
	public void setTextFragments(TextFragment[] tfa)
	{
		this.tfa = tfa;
	}
	
	/**
	 * Lines are joined without separators. Text is set and the display reset on the event dispatch
	 * thread, waiting when called from another thread and ignoring failures.
	 */
	@Override
	public void setLines(final String[] lines) 
	{
		text = new StringBuffer();
		int leere = 0;

		for(int i = 0; i < lines.length; i++ )
		{
			if(lines[i].trim().equals(""))
			{
				leere++;
			}else{
				leere = 0;
			}
			// The fifth blank line in a row raises the count to 5 and ends reading before it is
			// appended, so at most four consecutive blanks are kept.
			if(leere > 4){
				break;
			}

			text.append(lines[i]);
		}
		
		if (!SwingUtilities.isEventDispatchThread())
		{
			try{
					SwingUtilities.invokeAndWait(	new Runnable(){

					@Override
					public void run(){
						
						ta.setText(text.toString());

						resetDisplay();
		    		}

				});
			} 
		    catch (Exception e1) {} 
		}
		else
		{
			ta.setText(text.toString());
			resetDisplay();

		}
	}
	
	@Override
	public void openDisplay() 
	{
		
	}
	
	@Override
	public void closeDisplay()
	{
		
	}
	
	/**
	 * On the event dispatch thread, sets the pane's font and flags a merge of attFontSize and an
	 * immediate scroll.
	 */
	@Override
	public void setFont(final Font font, boolean updateFont) 
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			ta.setFont(font);
        	scrollImmediate = true;

    		updateDocumentType0 = true;
    		updateDocument = true;
		}
		else
		{
			try{
				SwingUtilities.invokeAndWait(new Runnable()
				{   
					@Override
					public void run()
				    {   
						ta.setFont(font);
			        	scrollImmediate = true;

			    		updateDocumentType0 = true;
			    		updateDocument = true;
				    }
				});
			} 
		    catch (Exception e1) {} 
		}
	}	

	/**
	 * Puts the size into all four attribute sets. Above 125 there is no pause and 4 pixels per
	 * step, above 65 3, above 41 2, otherwise 1, with 15 ms pauses.
	 */
	@Override
	public void setFontSize(int size, boolean updateFont) 
	{
		prtv("fontsize");
		fontsize = size;

		StyleConstants.setFontSize(attFontSize, fontsize);
	    StyleConstants.setFontSize(attText, fontsize);
	    StyleConstants.setFontSize(attMarker, fontsize);
	    StyleConstants.setFontSize(attAhead, fontsize);

		updateDocumentType0 = true;
		updateDocument = true;
    	scrollImmediate = true;
		
		if(fontsize > 125)
		{
			sleeptime = 0;
			step = 4;
		}else if (fontsize > 65){
			sleeptime = 15;
			step = 3;
		}else if (fontsize > 41){
			sleeptime = 15;
			step = 2;
		}else{
			sleeptime = 15;
			step = 1;
		}
	}
	
	/**
	 * A null colour leaves its set unchanged; background changes need both fgcolor and bgcolor.
	 */
	@Override
	public void updateColors(final Color bgcolor, final Color fgcolor, Color markercolor, final Color aheadcolor)
	{
		// attText = Fontcolor (nichtgesungener Text)
		if(fgcolor != null){
			StyleConstants.setForeground(attText, fgcolor);
		}
		if(markercolor != null){
			StyleConstants.setForeground(attMarker, markercolor);
		}
		if(aheadcolor != null){
			StyleConstants.setForeground(attAhead, aheadcolor);
		}
		
		if(fgcolor != null) // Neuen Hintergrund nur bei gesetzten Vordergrund
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				if(bgcolor != null)
				{	
					ta.setBackground(bgcolor);
					StyleConstants.setBackground(attAhead, bgcolor);
					StyleConstants.setBackground(attMarker, bgcolor);
					StyleConstants.setBackground(attText, bgcolor);
				}
				ta.setForeground(fgcolor);
			}
			else
			{
				try{
					SwingUtilities.invokeAndWait(new Runnable()
					{   
						@Override
						public void run()
					    {   
							ta.setForeground(fgcolor);
							if(bgcolor != null)
							{	
								ta.setBackground(bgcolor);
								StyleConstants.setBackground(attAhead, bgcolor);
								StyleConstants.setBackground(attMarker, bgcolor);
								StyleConstants.setBackground(attText, bgcolor);
							}

					    }
					});
				} catch (Exception e1) {} 
			}
		}
		// Flagged in every case; marker and ahead colours reach the text only with the next
		// highlight.
		updateDocumentType1 = true;
		updateDocument = true;
	}
}
