package evraRix.helperClasses;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Text field that takes digits only
 */
public class IntegerTextField extends JTextField {

	private static final long serialVersionUID = 114L;

	public IntegerTextField(int columns) {
		super(columns);
	}

	@Override
	protected Document createDefaultModel() {
		return new PlainDocument() {
			private static final long serialVersionUID = 114L;

			// typing and pasting replace the selection: a refused text leaves the field as it was
			@Override
			public void replace(int offs, int length, String str, AttributeSet a) throws BadLocationException {
				// null and "" pass, so deleting still works. A single non-digit refuses the whole
				// inserted text.
				if (str == null || str.matches("[0-9]*")) {
					super.replace(offs, length, str, a);
				}
			}
		};
	}

	/**
	 * @return the number in the field, 0 when empty
	 */
	public int getValue() {
		try {
			// Text too long for an int, such as "3000000000", also gives 0.
			return Integer.parseInt(getText());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
