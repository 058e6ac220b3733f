package fortax.highlight;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A styled document that shows XQuery keywords and the words of the database statements in a
 * keyword style, and all other text plainly. The styles are applied again after every insert and
 * remove, so they follow the text as it is typed.
 *
 */
public class HighlightKeywordDocument extends DefaultStyledDocument {

	private static final long serialVersionUID = -2430531946297937815L;

	/**
	 * Keywords, compared in lower case
	 */
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
			"for", "let", "where", "order", "by", "return", "if", "then", "else",
			"some", "every", "satisfies", "in", "as", "at", "to", "and", "or", "div",
			"idiv", "mod", "union", "intersect", "except", "instance", "of", "treat",
			"castable", "cast", "typeswitch", "case", "default", "declare", "function",
			"variable", "namespace", "module", "import", "external", "ascending",
			"descending", "stable", "empty", "greatest", "least", "collation",
			"element", "attribute", "text", "node", "document", "comment",
			"processing-instruction", "item", "is", "eq", "ne", "lt", "le", "gt", "ge",
			"create", "drop", "alter", "collection", "index", "on", "user", "with",
			"password", "update", "insert", "into", "delete", "replace", "rename",
			"value", "following", "preceding"));

	private SimpleAttributeSet plain = new SimpleAttributeSet();
	private SimpleAttributeSet keyword = new SimpleAttributeSet();

	public HighlightKeywordDocument() {
		StyleConstants.setForeground(keyword, Color.BLUE);
		StyleConstants.setBold(keyword, true);
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		super.insertString(offs, str, plain);
		highlightKeywords();
	}

	@Override
	public void remove(int offs, int len) throws BadLocationException {
		super.remove(offs, len);
		highlightKeywords();
	}

	/**
	 * Styles every word of the text: keywords in the keyword style, the rest plainly.
	 */
	private void highlightKeywords() throws BadLocationException {
		String text = getText(0, getLength());
		setCharacterAttributes(0, text.length(), plain, true);
		int start = 0;
		while (start < text.length()) {
			if (!isWordChar(text.charAt(start))) {
				start++;
				continue;
			}
			int end = start;
			while (end < text.length() && isWordChar(text.charAt(end))) {
				end++;
			}
			if (KEYWORDS.contains(text.substring(start, end).toLowerCase())) {
				setCharacterAttributes(start, end - start, keyword, true);
			}
			start = end;
		}
	}

	/**
	 * Variables ($for) and names with a dash (for-each) are whole words, so they are not keywords.
	 */
	private boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '$';
	}
}
