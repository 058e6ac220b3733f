package fortax.highlight;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;

/**
 * Main class to demonstrate the highlighting.
 *
 */
public class Main extends JFrame {

	private static final long serialVersionUID = -6465039032330077347L;

	private JTextPane jtpEditor;

	/**
	 * Constructor. Initialises the JTextPane.
	 */
	public Main() {

		jtpEditor = new JTextPane();
	}

	/**
	 * Builds the entire GUI
	 */
	public void build() {

		setLayout(new BorderLayout());
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setTitle("FortaX Editor");
		setSize(640, 480);
		// Null centres the frame on the screen.
		setLocationRelativeTo(null);

		//Set the editor with the custom kit and listeners for delimiter matching
		jtpEditor.setEditorKit(new HighlightKeywordKit());
		// The listener reads the document on each caret move, so it follows the document installed
		// by the kit.
		jtpEditor.addCaretListener(new HighlightDelimiter(jtpEditor));

		add(new JScrollPane(jtpEditor));
	}

	/**
	 * Initialise the GUI. Constructs and sets the GUI to visible.
	 */
	public void init() {
		// Components are added before the frame is shown.
		build();
		setVisible(true);
	}

	/**
	 * Main method to show highlighting in action
	 *
	 * @param args
	 */
	public static void main(String[] args) {

		Main m = new Main();
		m.init();
	}
}
