/*
 * Shows lyrics in a read-only scrolling text pane and, for karaoke files, keeps the view following
 * the current lyric while recoloring sung and upcoming text. setLines loads the text and calls
 * resetDisplay, which sets up the document, root element map and viewport that both workers need.
 * startUpdating then starts two background workers. One scrolls the viewport toward the line that
 * holds newOffset. The other applies the style changes that setnewPosition, setAheadPosition,
 * setFontSize, setFont and updateColors only request through boolean flags and shared fields.
 * stopUpdating sets stop, which ends both loops.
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

public class LyricsJTextPane_BKP extends 
					EvraRixPanel implements Lyrics{

	private static final long serialVersionUID = 112L;
	/**
	 * TableLayout spec with one-pixel border rows and columns around a single filling cell at 1,1,
	 * where the scroll pane is added.
	 */
	double lyricsTable[][]= 			{{1, TableLayout.FILL, 1},			//cols 
									     {1, TableLayout.FILL, 1}};			// rows	
    JTextPane ta;
    StyledDocument doc;
    Element map;
    SimpleAttributeSet attMarker;
    SimpleAttributeSet attText;
    SimpleAttributeSet attAhead;
    SimpleAttributeSet attFontSize;
    
	private Border greyline   		= BorderFactory.createLineBorder(Color.LIGHT_GRAY,1);

	JScrollPane sp = new JScrollPane();
	String fontfamily;
	int fontsize=0;
	int sleeptime=15;
	int step=1;
    /**
     * Read by both worker loops; startUpdating clears it and stopUpdating sets it.
     */
    volatile boolean stop=false;
    /**
     * When true, the scroll worker jumps straight to the target instead of stepping toward it;
     * font changes and resetDisplay set it, and the scroll worker sets it again when it ends.
     */
    boolean scrollImmediate=false;
    
	JViewport viewport;
	public TextFragment[] tfa;
	/**
	 * End offset of the current fragment, which the scroll worker follows; oldOffset holds the
	 * offset it last scrolled for.
	 */
	int newOffset;
	boolean isKarFile;
    boolean needupdate=false;
    boolean aheadpos=false;
    boolean newpos=false;
    int aheadOffset=0;
    private Container container;
	private int oldOffset=0;
	SwingWorker<Object, Integer> worker;
	SwingWorker<Object, Integer> worker2;
	boolean isactive=false;
	private Font font;
	private Rectangle rectangle;
	JCheckBox lookaheadCB=new JCheckBox(get("ly06"));
	StringBuffer text=null;
	private int segmentnummer;
	/**
	 * Requests to worker2: type0 reapplies attFontSize to the whole document, type1 reapplies
	 * attText, and updateDocument gates both.
	 */
	private boolean updateDocumentType0=false;
	private boolean updateDocumentType1=false;
	private boolean updateDocument=false;

	public LyricsJTextPane_BKP(){
		setLayout(new TableLayout(lyricsTable));
		attText = new SimpleAttributeSet();
		attMarker = new SimpleAttributeSet();
		attAhead = new SimpleAttributeSet();
		attFontSize = new SimpleAttributeSet();
		ta = new JTextPane();
		ta.setCaretPosition(0);
		ta.setBorder(greyline); 
		ta.setEditable(false);
		ta.setFont(font); 
		sp=new JScrollPane(ta);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		sp.getVerticalScrollBar().setUnitIncrement(16);
		add(sp,"1,1,1,1");	
	}

	@Override
	public void startUpdating() {
		p("start updating");
		// Workers are started only for karaoke files; for other files the text just stays static.
		if (isKarFile){	
			p("starte worker");
			stop=false;
			worker = new SwingWorker<Object, Integer>() {
	            public Object doInBackground() {
	    			// short delays before the first document update
	    			try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
					}
	    			// Asks worker2 to merge attText over the whole document once it runs, so the
	    			// current colors apply from the start.
	    			updateDocumentType1=true;
	    			updateDocument=true;
	    			try {
						Thread.sleep(300);
					} catch (InterruptedException e1) {
					}
					while (!stop && !isCancelled()){
						try{
							Point p;
							// x is the clamped target y and y is the current view y; for example,
							// target 900 and current 400 differ by 500, which is more than 300, so
							// the view jumps at once.
							p = getNewPositionData(newOffset);
							if (scrollImmediate || (Math.abs(p.y-p.x) > 300)) {
			                        scrollImmediate=false;
			                        scroll(p.x);
							}
								
							// Smooth scrolling happens only when newOffset lies in a different
							// paragraph element of the root than oldOffset, so progress within one
							// line never moves the view.
							if (map.getElementIndex(newOffset)!=map.getElementIndex(oldOffset)){
				             		p=getNewPositionData(newOffset);
					    			if (p.y<p.x) {
						    			// Downward steps of step pixels with a sleeptime pause
						    			// each; from 400 to 460 with step 2 and 15 ms this takes
						    			// 30 steps, about 450 ms.
						    			for(int newy=p.y;newy<p.x;newy+=step) {
						    				if (sleeptime>0) {
						    					try {
						    					   Thread.sleep(sleeptime);
						    					} catch(InterruptedException ex) {
						    					   break;
						    					}
						    				}
						    				if (scrollImmediate) {
						    					newy=p.x;
						    					scrollImmediate=false;
						    				}
						    				scroll(newy);
						    			}
					    			}else if (p.y > p.x) {
						    			// Upward moves go in 4-pixel steps with no pause.
						    			for(int newy=p.y;newy>p.x;newy-=4) {
						    				if (scrollImmediate) {
						    					newy=p.x;
						    					scrollImmediate=false;
						    				}
						    				scroll(newy);
						    			}
					    			}
								oldOffset=newOffset;
							}
					    	if (!stop) {
			                	try {
								   Thread.sleep(500);
								} catch (InterruptedException e) {
								}
					    	}
						}catch(Exception e) {}
					}
			        scrollImmediate=true;
			        prtv("swing worker for jtextpane endet");
	                return null;
                }
				@Override
				protected void process(List<Integer> in) {
					viewport.setViewPosition(new Point(0,in.get(0)));					
				}
			    protected void scroll(int ypos) {
		            try {
						// invokeAndWait moves the viewport on the event thread and blocks until
						// done, so each step is drawn before the next pause.
						SwingUtilities.invokeAndWait(new Runnable() {
						    public void run() {
							   	 viewport.setViewPosition(new Point(0,ypos));
						    }
						});
					} catch (Exception e) {
					}
				}
			    protected Point getNewPositionData(int i) {
				    try {
						// y is clamped to 0..viewHeight-extentHeight so the view never passes the
						// end; with rect.y 1200, view 1500 and extent 400 the target is 1100.
						rectangle = ta.modelToView(i);
				    	int extentHeight = viewport.getExtentSize().height;
				    	int viewHeight = viewport.getViewSize().height;
				    	int y = Math.max(0, rectangle.y);
				    	y = Math.min(y, viewHeight - extentHeight);
				    	Point p=new Point(viewport.getViewPosition());
				    	return new Point(y,p.y);
					} catch (BadLocationException e) {
					}
					// Equal coordinates mean no scrolling happens for an offset that cannot be
					// mapped.
					return new Point(0,0);
					
			    }
		    };
			worker.execute();
			worker2= new SwingWorker<Object,Integer>(){
				@Override
				public Object doInBackground() {
				 	// Polls its flags every 15 ms; each flag is cleared before its change is
				 	// applied.
				 	while (!stop) {
				    	  if(newpos) {
				    		newpos=false;
			    			// Replace mode marks everything from the start to the end of the
			    			// current segment with the marker style.
			    			doc.setCharacterAttributes(0, tfa[segmentnummer].endOffset,attMarker,true);
				    	  }
				    	  if (aheadpos) {
				    		aheadpos=false;
		    				// Colors from newOffset to the end of the segment named by the last
		    				// setAheadPosition call with the ahead style.
		    				doc.setCharacterAttributes(newOffset,tfa[segmentnummer].endOffset-newOffset,attAhead,true);					    						    		  
				    	  }
				    	  if(updateDocument) {
				    		 // each flag is cleared before its change is applied, so a request
				    		 // made meanwhile is applied in the next pass
				    		 updateDocument=false;
				    		 if((updateDocumentType0)&&(doc!=null)) {
				    			 updateDocumentType0=false;
				    			 // Merge mode (false) changes only the font size and keeps colors.
				    			 doc.setCharacterAttributes(0, ta.getText().length(),attFontSize, false);
				    		 }
				    		 if((updateDocumentType1)&&(doc!=null)) {
				    			 updateDocumentType1=false;
				    			 doc.setCharacterAttributes(0, ta.getText().length(),attText, false);
				    		 }
				    	  }
				    	try {
							Thread.sleep(15);
						} catch (InterruptedException e) {
						}
				    }
				return null;
			}};
			worker2.execute();
		}//if
	}
	/**
	 * Only records the request, and worker2 applies it; tfa must be set and segmentnummer must be
	 * in range.
	 */
	public void setnewPosition(int segmentnummer) {
		if (isKarFile) {
			newOffset=tfa[segmentnummer].endOffset;
	        this.segmentnummer=segmentnummer;
	        newpos=true;
	    }
	}
	public void setAheadPosition(int segmentnummer) {
		if (isKarFile) {
			aheadOffset=tfa[segmentnummer].endOffset-newOffset;
			this.segmentnummer=segmentnummer;
			aheadpos=true;
		}
	}
	/**
	 * Must run on the event thread, as setLines ensures. It replaces all attributes with attText,
	 * resets the offsets to the top and finds the viewport as the pane's ancestor.
	 */
	public void resetDisplay() {
		doc=null;			 			    	
		ta.setCaretPosition(0);
    	doc = ta.getStyledDocument();
    	doc.setCharacterAttributes(0, ta.getText().length(),attText, true);
		map =  doc.getDefaultRootElement();
		sp.getVerticalScrollBar().setValue(0);
		newOffset = 0;
		oldOffset = 0;
		aheadOffset=0;
        scrollImmediate=true;
		container = SwingUtilities.getAncestorOfClass(JViewport.class, ta);
		viewport = (JViewport) container;
		viewport.setViewPosition(new Point(0,0));
	}
	/**
	 * Only the scroll worker is cancelled; worker2 ends through the stop flag within one 15 ms
	 * pass.
	 */
	public void stopUpdating() {
		stop=true;
		try {
		    worker.cancel(true);
		}catch(Exception e) {}
	}
	/**
	 * Pads with trailing spaces up to len, for example "ab" with 5 becomes "ab   ". Strings of len
	 * or longer are returned unchanged.
	 */
	public String toLen(String value,int len){
		int count=len-value.length();
		if(count>0){
			StringBuffer result=new StringBuffer(len);
			result.append(value);
			for(int i=count;i>0;i--){
				result.append(' ');
			}
			return result.toString();
		}else{
			return value;
		}

	}
	@Override
	public void setIsKarFile(boolean isKarFile) {
		this.isKarFile=isKarFile;
		p("kar file:"+isKarFile);
	}

	@Override
	public void setTextFragments(TextFragment[] tfa) {
		this.tfa=tfa;
	}

	@Override
	public void openDisplay() {}

	@Override
	public void closeDisplay() {}

	/**
	 * updateFont is ignored; the font is set on the event thread, and worker2 later reapplies
	 * attFontSize.
	 */
	@Override
	public void setFont(Font font,boolean updateFont) {
        if (SwingUtilities.isEventDispatchThread()) {
    		ta.setFont(font); 
            scrollImmediate=true;
			updateDocumentType0=true;
			updateDocument=true;
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
					public void run() {
                		ta.setFont(font);
                        scrollImmediate=true;
            			updateDocumentType0=true;
            			updateDocument=true;
                    }
                });
            }catch (Exception e) {}
        }
	}

	@Override
	public void setFontSize(int size,boolean updateFont) {
		prtv("fontsize");
		fontsize=size;
    	// Each style gets the new size, so later marker and ahead coloring keeps it.
    	StyleConstants.setFontSize(attFontSize,fontsize);
		StyleConstants.setFontSize(attText, fontsize);
		StyleConstants.setFontSize(attMarker, fontsize);
		StyleConstants.setFontSize(attAhead, fontsize);
        updateDocumentType0=true;
        updateDocument=true;
        scrollImmediate=true;
        // Larger fonts scroll in bigger steps; size 70 gives 15 ms and step 3, and above 125 there
        // is no pause and step 4.
        if (fontsize>125) {
        	sleeptime=0;
        	step=4;
        }else if (fontsize>65) {
        	sleeptime=15;
        	step=3;
        }else if (fontsize>41) {
        	sleeptime=15;
        	step=2;	        		       		
        }else {
        	sleeptime=15;
        	step=1;
        }
	}

	@Override
	public void updateColors(final Color bgcolor,final Color fgcolor,Color markercolor,Color aheadcolor) {
		if (fgcolor!=null) {
			StyleConstants.setForeground(attText, fgcolor);
		}
		if (markercolor!=null) {
			StyleConstants.setForeground(attMarker, markercolor);
		}
		if (aheadcolor!=null) {
			StyleConstants.setForeground(attAhead, aheadcolor);
		}
        if (fgcolor!=null) {
            if (SwingUtilities.isEventDispatchThread()) {
            	if (bgcolor!=null) {
            		ta.setBackground(bgcolor);
            		StyleConstants.setBackground(attAhead, bgcolor);
            		StyleConstants.setBackground(attMarker, bgcolor);
            		StyleConstants.setBackground(attText, bgcolor);
            	}
        		ta.setForeground(fgcolor);
            }else {
            	try {
					SwingUtilities.invokeAndWait(new Runnable(){
						public void run() {
							ta.setForeground(fgcolor);
							if (bgcolor!=null) {
								ta.setBackground(bgcolor);
								StyleConstants.setBackground(attAhead, bgcolor);
								StyleConstants.setBackground(attMarker, bgcolor);
								StyleConstants.setBackground(attText, bgcolor);
							}
						}	
					});
				} catch (Exception e) {}
            }
        }
        updateDocumentType1=true;
        updateDocument=true;
	}
	@Override
	public void setLines(final String lines[]) {
		// Lines are appended without separators. Reading stops at the fifth consecutive blank
		// line, so four blank lines in a row are kept and the fifth line and all after it are
		// dropped.
		text=new StringBuffer();
		int leere=0;
		for(int i=0;i<lines.length;i++) {
			if (lines[i].trim().equals("")) {
				leere++;
			}else {
				leere=0;
			}
			if (leere>4) {
				break;
			}
			text.append(lines[i]);
		}
		// Text is set and the display reset on the event thread, blocking callers on other threads
		// until done.
		if (!SwingUtilities.isEventDispatchThread()) {
            try {
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run() {
   				        ta.setText(text.toString());
		    	        resetDisplay();
				        return;
					}
				});
		    } catch (Exception e) {
		    }
		}else {
	        ta.setText(text.toString());
	        resetDisplay();
		}
            
	}
}
