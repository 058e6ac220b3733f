/*
 * Lets the user view and change three server settings (data path, listener port and ping port)
 * held in an XML configuration file under the server root directory. The constructor builds the
 * controls, then showConfiguration picks the file from the parent MainWindow's configuration,
 * parses it into the doc field and copies the text of the sedna_data, listener_port and ping_port
 * children of the sednaconf element into the three fields. The OK handler walks the same nodes the
 * other way, writes the field texts into doc and serializes the whole document over that file. OK
 * is enabled only when doc was parsed, because its handler uses doc directly. Cancel only hides
 * the dialog.
 */
package fortax;

import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ManageSystemDatabaseDialog extends JDialog
{
    private QueryPanel queryPanel;
    /**
     * Parsed configuration shared by the two halves of the dialog: showConfiguration sets it and
     * the OK handler edits and writes it. It stays null when the read or parse fails, and the
     * constructor tests exactly that to enable OK.
     */
    private Document doc = null;
    // <editor-fold desc="jvariables" defaultstate="collapsed">
    private JButton btnCancel;
    private JButton btnOK;
    private JLabel lblPingPort;
    private JLabel lblListenerPort;
    private JLabel lblDataPath;
    private JTextField txtDataPath;
    private JTextField txtListenerPort;
    private JTextField txtPingPort;
    // </editor-fold>

    public ManageSystemDatabaseDialog(Frame parent, QueryPanel queryPanel)
    {
        // Modal, so setVisible(true) in showDialog blocks the caller until OK or Cancel hides the
        // dialog.
        super(parent, true);

        this.queryPanel = queryPanel;

        // Must run before showConfiguration, which writes into the text fields created here; in
        // the other order those fields would still be null.
        initComponents();
        
        try
        {
            // Read and parse failures are only logged. The dialog still opens, with the fields
            // left empty and OK off, as there is no configuration to write back.
            showConfiguration();
        }
        catch (IOException ex)
        {
            Logger.getLogger(ManageSystemDatabaseDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (ParserConfigurationException ex)
        {
            Logger.getLogger(ManageSystemDatabaseDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (SAXException ex)
        {
            Logger.getLogger(ManageSystemDatabaseDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        btnOK.setEnabled(doc != null);
    }

    /**
     * Blocks until the modal dialog is hidden, then returns true whichever button closed it.
     */
    public boolean showDialog()
    {
        setVisible(true);
        return true;
    }

    // <editor-fold desc="jcomponents" defaultstate="collapsed">
    private void initComponents()
    {
        lblDataPath = new JLabel();
        txtDataPath = new JTextField();
        btnOK = new JButton();
        btnCancel = new JButton();
        txtListenerPort = new JTextField();
        lblListenerPort = new JLabel();
        lblPingPort = new JLabel();
        txtPingPort = new JTextField();

        // Closing from the window frame disposes the dialog, while the OK and Cancel handlers only
        // hide it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Manager database system");

        lblDataPath.setText("Data path:");

        btnOK.setText("OK");
        btnOK.addActionListener(new ActionListener()
                {

                    public void actionPerformed(ActionEvent evt)
                    {
                        btnOKActionPerformed(evt);
                    }
                });

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener()
                {

                    public void actionPerformed(ActionEvent evt)
                    {
                        btnCancelActionPerformed(evt);
                    }
                });

        lblListenerPort.setText("Listener port:");

        lblPingPort.setText("Ping port:");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontal layout: OK and Cancel sit right-aligned, and each label is followed by its
        // field; the data path and listener port fields stretch with the window, while the ping
        // port field keeps a fixed width of 189.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, layout.createSequentialGroup().add(btnOK).addPreferredGap(LayoutStyle.RELATED).add(btnCancel)).add(layout.createSequentialGroup().add(lblPingPort).addPreferredGap(LayoutStyle.UNRELATED).add(txtPingPort, GroupLayout.PREFERRED_SIZE, 189, GroupLayout.PREFERRED_SIZE)).add(layout.createSequentialGroup().add(lblListenerPort).addPreferredGap(LayoutStyle.RELATED).add(txtListenerPort, GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE)).add(GroupLayout.TRAILING, layout.createSequentialGroup().add(lblDataPath).addPreferredGap(LayoutStyle.RELATED).add(txtDataPath, GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE))).addContainerGap()));
        // Vertical layout: the three label and field rows are aligned on their baselines, and a
        // gap that starts at 8 pixels and can grow pushes the button row to the bottom.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblDataPath).add(txtDataPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblListenerPort).add(txtListenerPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblPingPort).add(txtPingPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED, 8, Short.MAX_VALUE).add(layout.createParallelGroup(GroupLayout.BASELINE).add(btnCancel).add(btnOK)).addContainerGap()));

        pack();
    }

    /**
     * Mirror of showConfiguration: the same search over the same nodes, but setting node text from
     * the fields instead of reading it.
     */
    private void btnOKActionPerformed(ActionEvent evt)
    {
        // Merges adjacent text nodes in the tree so each matched element is handled as a whole
        // before its content is replaced.
        doc.getDocumentElement().normalize();

        // Only the document's top-level nodes are searched for sednaconf, and below it only its
        // direct children, so the three names count only at that depth and are matched
        // case-insensitively.
        NodeList topNodes = doc.getChildNodes();

        for (int i = 0; topNodes != null && i < topNodes.getLength(); i++)
        {
            if (topNodes.item(i).getNodeName().equalsIgnoreCase("sednaconf"))
            {
                // Sednaconf

                NodeList confNodes = topNodes.item(i).getChildNodes();

                for (int j = 0; confNodes != null && j < confNodes.getLength(); j++)
                {
                    if (confNodes.item(j).getNodeName().equalsIgnoreCase("sedna_data"))
                    {
                        // Data path
                        confNodes.item(j).setTextContent(txtDataPath.getText());
                    }
                    else if (confNodes.item(j).getNodeName().equalsIgnoreCase("listener_port"))
                    {
                        // setTextContent replaces everything inside the element with one text node
                        // holding the field text as typed; for example
                        // <listener_port>5050</listener_port> with "5151" in the field becomes
                        // <listener_port>5151</listener_port>, and an empty field leaves an empty
                        // element.
                        confNodes.item(j).setTextContent(txtListenerPort.getText());
                    }
                    else if (confNodes.item(j).getNodeName().equalsIgnoreCase("ping_port"))
                    {
                        confNodes.item(j).setTextContent(txtPingPort.getText());
                    }
                }

                // Only the first sednaconf element is updated; any later top-level node is never
                // visited.
                break;
            }
        }
        
        // Chooses the file the same way showConfiguration does: sednaconf.xml when getSO() returns
        // LINUX, otherwise sednaconf.xml.sample, both in the etc directory under the server root. The
        // file that was read is overwritten only while the root directory and getSO() are
        // unchanged.
        MainWindow window = (MainWindow)getParent();
        
        doc.getDocumentElement().normalize();

        XMLSerializer serializer = new XMLSerializer();

        // FileWriter truncates the existing file and uses the platform default charset;
        // try-with-resources closes, and so flushes, the writer once serialize returns or throws.
        try (FileWriter writer = new FileWriter(window.getConfig().getServerRootDirectory() + File.separator + "etc" + File.separator
                + (window.getConfig().getSO() == Configuration.LINUX ? "sednaconf.xml" : "sednaconf.xml.sample")))
        {
            serializer.setOutputCharStream(writer);

            // A write failure is logged and shown, and the dialog stays open.
            serializer.serialize(doc);
        }
        catch (IOException ex)
        {
            Logger.getLogger(ManageSystemDatabaseDialog.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Unable to write configuration file:\n" + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Reached only after a successful write, so a failed save leaves the dialog open with the
        // edits still in place.
        setVisible(false);
    }

    /**
     * Hides without touching doc or the file; typed values stay only in the fields.
     */
    private void btnCancelActionPerformed(ActionEvent evt)
    {
        setVisible(false);
    }
    // </editor-fold>
    
    private void showConfiguration() throws IOException, ParserConfigurationException, SAXException
    {
        // The parent frame passed to the constructor must be a MainWindow, since its configuration
        // supplies both the server root and the getSO() value.
        MainWindow window = (MainWindow)getParent();
        
        File conf = null;
        
        if (window.getConfig().getSO() == Configuration.LINUX)
            conf = new File(window.getConfig().getServerRootDirectory() + File.separator + "etc" + File.separator + "sednaconf.xml");
        else
            conf = new File(window.getConfig().getServerRootDirectory() + File.separator + "etc" + File.separator + "sednaconf.xml.sample");
        
        // Holds the whole file as one string so it can be both printed and parsed.
        String text = "";
        String item;

        // Lines are joined with their line breaks, so no tokens run together.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(conf))))
        {
            // readLine drops each line terminator, and the reader decodes bytes with the platform
            // default charset.
            while ((item = br.readLine()) != null)
                text += item + "\n";
        }

            System.out.println(text);

        // Do not resolve external entities or DTDs while reading the configuration
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This feature name belongs to the Xerces-based parser that DocumentBuilderFactory returns
        // by default; if the parser does not support a feature, setFeature throws
        // ParserConfigurationException, which reaches the constructor's handler and leaves doc
        // null.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);

        DocumentBuilder parser = factory.newDocumentBuilder();

        // Malformed XML throws SAXException here, so doc is not assigned and OK stays disabled.
        doc = parser.parse(new InputSource(new StringReader(text)));

        doc.getDocumentElement().normalize();

        // Only top-level nodes are searched for sednaconf, and only its direct children are read;
        // an element that is missing leaves its field empty.
        NodeList topNodes = doc.getChildNodes();

        for (int i = 0; topNodes != null && i < topNodes.getLength(); i++)
        {
            if (topNodes.item(i).getNodeName().equalsIgnoreCase("sednaconf"))
            {
                // Sednaconf

                NodeList confNodes = topNodes.item(i).getChildNodes();

                for (int j = 0; confNodes != null && j < confNodes.getLength(); j++)
                {
                    if (confNodes.item(j).getNodeName().equalsIgnoreCase("sedna_data"))
                    {
                        // Data path
                        txtDataPath.setText(confNodes.item(j).getTextContent());
                    }
                    else if (confNodes.item(j).getNodeName().equalsIgnoreCase("listener_port"))
                    {
                        // getTextContent returns all text inside the element, surrounding
                        // whitespace included. If the same name appears twice, the later one
                        // overwrites the field, so the last one wins.
                        txtListenerPort.setText(confNodes.item(j).getTextContent());
                    }
                    else if (confNodes.item(j).getNodeName().equalsIgnoreCase("ping_port"))
                    {
                        txtPingPort.setText(confNodes.item(j).getTextContent());
                    }
                }

                // Stops after the first sednaconf element, matching the OK handler, which updates
                // only that one.
                break;
            }
        }
    }
    
    private void saveDocument() throws IOException, ParserConfigurationException, SAXException
    {
        
    }
}
