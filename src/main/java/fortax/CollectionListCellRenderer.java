package fortax;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Renders the collection combo of the load document dialog: each Collection by its name with the
 * collection icon, and any other entry, such as "(None)", as it is.
 */
public class CollectionListCellRenderer extends DefaultListCellRenderer {

    private ImageIcon coll = new ImageIcon(getClass().getResource("/fortax/icons/collection.png"));

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof Collection) {
            setText(((Collection) value).getName());
            setIcon(coll);
        }
        return this;
    }
}
