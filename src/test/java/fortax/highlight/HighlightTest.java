package fortax.highlight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTextPane;
import javax.swing.text.Highlighter;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

/**
 * The query editor as fortax.highlight.Main builds it.
 */
public class HighlightTest {

    private static boolean keyword(StyledDocument doc, int offset) {
        return StyleConstants.isBold(doc.getCharacterElement(offset).getAttributes());
    }

    @Test
    public void keywordsTakeKeywordStyleAsTextChanges() throws Exception {
        Main main = new Main();
        main.build();
        JTextPane editor = (JTextPane) ((javax.swing.JScrollPane) main.getContentPane().getComponent(0)).getViewport().getView();
        StyledDocument doc = editor.getStyledDocument();
        doc.insertString(0, "for $for in doc(\"b\") return $for", null);
        assertTrue(keyword(doc, 0));
        assertFalse(keyword(doc, 4));
        assertTrue(keyword(doc, 9));
        assertFalse(keyword(doc, 12));
        assertTrue(keyword(doc, 21));
        doc.remove(1, 1);
        assertFalse(keyword(doc, 0));
        doc.insertString(1, "o", null);
        assertTrue(keyword(doc, 0));
        main.dispose();
    }

    @Test
    public void caretInsideBracketsLightsUpThePair() {
        JTextPane editor = new JTextPane();
        editor.setEditorKit(new HighlightKeywordKit());
        editor.addCaretListener(new HighlightDelimiter(editor));
        editor.setText("f(ab) [x");
        editor.setCaretPosition(3);
        Highlighter.Highlight[] pair = editor.getHighlighter().getHighlights();
        assertEquals(2, pair.length);
        assertEquals(1, pair[0].getStartOffset());
        assertEquals(4, pair[1].getStartOffset());
        // An unclosed bracket lights up nothing.
        editor.setCaretPosition(7);
        assertEquals(0, editor.getHighlighter().getHighlights().length);
    }
}
