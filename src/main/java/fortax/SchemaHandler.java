package fortax;

import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation of SAX's DefaultHandler.
 * Constructs tree view.
 *
 */
public class SchemaHandler extends DefaultHandler {

	private Map<String, DefaultMutableTreeNode> collNodes;
	private Map<String, DefaultMutableTreeNode> docNodes;
	/**
	 * Current insertion point. Each recognised start tag moves it down to a child, and the
	 * matching end tag moves it back to the parent.
	 */
	private DefaultMutableTreeNode node;

	/**
	 * Constructor
	 * @param collNodes a map of collection names and empty nodes
	 * @param docNodes a map of document names and empty nodes
	 */
	public SchemaHandler(Map<String, DefaultMutableTreeNode> collNodes, Map<String, DefaultMutableTreeNode> docNodes) {

		this.collNodes = collNodes;
		this.docNodes = docNodes;
	}

	/**
	 * Before any element tags in a document are processed.
	 */
	@Override
	public void startDocument() throws SAXException {

	}

	/**
	 * Start of an element. Reads the qName and attribute if it exists.
	 * Creates a node when necessary.
	 * @param namespaceURI URI of the namespace
	 * @param localName local or qualified name of the element
	 * if namespace processing is not being performed
	 * @param qName qualified name of the element
	 * @param atts the attributes of the element. Empty if none
	 */
	@Override
	public void startElement(String namespaceURI,
			String localName,
			String qName,
			Attributes atts) {

		// Collection nodes are looked up in the map, not created. The elements that follow attach
		// under whatever node the map supplies.
		if (qName.equals("collection")) {
			//retrieve the node from the map
			node = collNodes.get(atts.getValue("", "name"));
		} else if (qName.equals("document")) {
			//if it has a name, retrieve the node from the map
			if (!atts.getValue("", "name").equals("")) {
				// A named document reuses its prepared node. An empty name marks a schema section,
				// which is nested under the current node instead.
				node = docNodes.get(atts.getValue("", "name"));
			} else {
				//Schema node
				DefaultMutableTreeNode child =
						new DefaultMutableTreeNode(new Schema("Schema"));
				// Assumes an enclosing collection or named document has already set node.
				node.add(child);
				node = child;
			}

		} else if (qName.equals("element")) {
			DefaultMutableTreeNode child =
					new DefaultMutableTreeNode(new Element(atts.getValue("", "name")));
			node.add(child);
			node = child;
		} else if (qName.equals("attribute")) {
			DefaultMutableTreeNode child =
					new DefaultMutableTreeNode(new Attribute(atts.getValue("", "name")));
			node.add(child);
			node = child;
		} else if (qName.equals("text")) {
			DefaultMutableTreeNode child =
					new DefaultMutableTreeNode(new Text("Text"));
			node.add(child);
			node = child;
		}
	}

	/**
	 * Determines whether to change current node to parent node.
	 * Occurs when reaching an end tag.
	 * @param uri URI of the namespace
	 * @param localName local name of the element
	 * @param qName qualified name of the element
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		// These names must match the ones handled in startElement. An extra or missing name leaves
		// node one level off for every later element.
		if (qName.equals("collection") ||
				qName.equals("document") ||
				qName.equals("element") ||
				qName.equals("attribute") ||
				qName.equals("text")) {
			node = (DefaultMutableTreeNode)node.getParent();
		}
	}
}
