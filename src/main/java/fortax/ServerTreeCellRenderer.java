/*
 * Draws each tree node with the default label and colours, then swaps the icon for one chosen by
 * the type of the node's user object. The constructor loads all ten icons once, so each paint call
 * only picks one that is already loaded.
 */
package fortax;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * An extension of the default tree cell renderer.
 * Sets the icon according to the type of the node's user object.
 *
 */
public class ServerTreeCellRenderer extends DefaultTreeCellRenderer {

	private ImageIcon server;
	private ImageIcon db;
	private ImageIcon coll;
	private ImageIcon doc;
	private ImageIcon schema;
	private ImageIcon index;
	private ImageIcon elem;
	private ImageIcon attr;
	private ImageIcon text;
	private ImageIcon indexes;

	/**
	 * Constructor.
	 * Initialise the icons for each tree node
	 */
	public ServerTreeCellRenderer() {

		// Each path is looked up relative to the package of the runtime class, so these image
		// files must sit in an icons folder beside it.
		server = new ImageIcon(getClass().getResource("icons/server.png"));
		db = new ImageIcon(getClass().getResource("icons/database.png"));
		coll = new ImageIcon(getClass().getResource("icons/collection.png"));
		doc = new ImageIcon(getClass().getResource("icons/xml.png"));
		schema = new ImageIcon(getClass().getResource("icons/schema.png"));
		index = new ImageIcon(getClass().getResource("icons/index.png"));
		indexes = new ImageIcon(getClass().getResource("icons/indexList.png"));
		elem = new ImageIcon(getClass().getResource("icons/element.png"));
		attr = new ImageIcon(getClass().getResource("icons/attribute.png"));
		text = new ImageIcon(getClass().getResource("icons/text.png"));
	}

	/**
	 * Configures the renderer based on the passed in components. Sets the icons.
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree,
			Object value,
			boolean selected,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus) {

		// This call must come first because it sets the text, colours and a default icon, which
		// the setIcon calls below then overwrite.
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

		// The cast assumes every node in the tree model is a DefaultMutableTreeNode, and any other
		// node type throws ClassCastException.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

		Object object = node.getUserObject();

		//Set icons according to entries
		if (object instanceof Server) {
			// The types are checked in order, so an object matching several types gets the first
			// icon, and any other type keeps the default icon from the super call.
			setIcon(server);
		} else if (object instanceof Database) {
			setIcon(db);
		} else if (object instanceof Collection) {
			setIcon(coll);
		} else if (object instanceof Document) {
			setIcon(doc);
		} else if (object instanceof Index) {
			setIcon(index);
		} else if (object instanceof Indexes) {
			setIcon(indexes);
		} else if (object instanceof Schema) {
			setIcon(schema);
		} else if (object instanceof Element) {
			setIcon(elem);
		} else if (object instanceof Attribute) {
			setIcon(attr);
		} else if (object instanceof Text) {
			setIcon(text);
		}

		// Swing reuses this one renderer component to paint every row.
		return this;
	}
}
