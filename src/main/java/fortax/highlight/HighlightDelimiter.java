package fortax.highlight;

import java.awt.Color;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Perform delimiter matching.
 *
 */
public class HighlightDelimiter implements CaretListener {

	//Create a painter for highlighting
	Highlighter.HighlightPainter myHighlightPainter = new MyHighlightPainter(Color.cyan);

	private JTextComponent textComp;

	/**
	 * An extension of the DefaultHighlightPainter, so that
	 * we are able to remove only the custom highlights
	 */
	class MyHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {
		public MyHighlightPainter(Color color) {
			super(color);
		}
	}

	/**
	 * Constructor
	 * @param textComp the text component for highlighting
	 */
	public HighlightDelimiter(JTextComponent textComp) {
		this.textComp = textComp;
	}

    /**
     * Highlight the delimiters
     */
	public void highlight() {

		//remove existing highlights
		removeHighlights();

		//create highlights
		highlightDelimiter('(',')');
		// Each pair is checked on its own, so the caret can light up a round pair and a square
		// pair at once.
		highlightDelimiter('[',']');
		highlightDelimiter('{','}');
	}

	/**
	 * Highlights the specific delimiter
	 * @param start starting delimiter
	 * @param end ending delimiter
	 */
	private void highlightDelimiter(char start, char end) {

		//the highlighter allows text to be highlighted
    	Highlighter hilite = textComp.getHighlighter();
    	Document doc = textComp.getDocument();

		String text = "";
		try {

			text = doc.getText(0, doc.getLength());
			// A caret at 0 or at the very end returns early, since both sides need at least one
			// character.
			int currDot = textComp.getCaretPosition();

			//check if we need to highlight the delimiters,
			//and not just highlight everything
			if (currDot  < 1 ||
				currDot  >= doc.getLength()) return;

			// Example: text "f(ab)" with caret at 3 gives pre "f(a" with start at 1, and pos "b)"
			// with end at 1. That makes posIndex 3+1=4.
			String pre = text.substring(0, currDot);
			if (pre == null ||
				pre.trim().length() < 1 ||
				pre.lastIndexOf(start) < 0) return;

			//we dont highlight if we are at close delimiter
			if (pre.lastIndexOf(end) > -1 &&
				pre.lastIndexOf(end) > pre.lastIndexOf(start)) return;

			String pos = text.substring(currDot, doc.getLength());
			if (pos == null ||
				pos.trim().length() < 1 ||
				pos.indexOf(end) < 0) return;

			//we dont highlight if it is not properly closed
			if (pos.indexOf(start) > -1 &&
				pos.indexOf(start) < pos.indexOf(end)) return;

			// Only the nearest start before the caret and the nearest end after it are paired.
			int preIndex = pre.lastIndexOf(start);
			int posIndex = pre.length() + pos.indexOf(end);

			// Each highlight spans exactly one character.
			hilite.addHighlight(preIndex, preIndex+1, myHighlightPainter);
			hilite.addHighlight(posIndex, posIndex+1, myHighlightPainter);

    	} catch (BadLocationException e) {
    		//do nothing
    	}
	}

	/**
	 * Remove the highlights
	 */
	public void removeHighlights() {

    	Highlighter hilite = textComp.getHighlighter();
    	Highlighter.Highlight[] hilites = hilite.getHighlights();

    	//allows for only custom highlights to be removed
    	for (int i=0; i < hilites.length; i++) {
    		// Only highlights from our painter are removed, so the selection and other highlights
    		// stay.
    		if (hilites[i].getPainter() instanceof MyHighlightPainter) {
    			hilite.removeHighlight(hilites[i]);
    		}
    	}
	}

	/**
	 * Highlights when the caret position updates
	 */
	@Override
	public void caretUpdate(CaretEvent e) {
		// Runs on every caret move, so the old pair is cleared before a new one is drawn.
		highlight();
	}
}
