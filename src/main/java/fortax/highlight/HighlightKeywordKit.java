package fortax.highlight;

import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;

/**
 * Extends the StyledEditorKit to give a structure to the default
 * document.
 *
 */
public class HighlightKeywordKit extends StyledEditorKit {

	private static final long serialVersionUID = 4106231810025606863L;

	/**
	 * Returns the custom highlighted document
	 */
	@Override
	public Document createDefaultDocument() {
		// Every document this kit creates, including the one set up by setEditorKit, is a
		// HighlightKeywordDocument.
		return new HighlightKeywordDocument();
	}
}
