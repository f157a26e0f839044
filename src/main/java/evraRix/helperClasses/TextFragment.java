package evraRix.helperClasses;

//text part with its position
public class TextFragment {
	public String text = "";
	public int startOffset = 0;
	public int endOffset = 0;
	/**
	 * Line index of the fragment.
	 */
	public int zeile = 0;
	public int substringLength = 0;
	
}
