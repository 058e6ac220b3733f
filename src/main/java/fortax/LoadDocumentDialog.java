/*
 * Lets the user pick an XML file, give it a document name and optionally a collection, and check
 * it against a chosen XSD or DTD before handing it to the shared QueryPanel for loading. The
 * constructor fills the collection combo from QueryPanel, and showDialog then blocks on the modal
 * window until OK or Cancel hides it. The two Browse handlers share one lazily built file chooser
 * and write the chosen paths into text fields. On OK, validateDocument rebuilds xmlFile from the
 * text field and validates only if the checkbox is ticked. The document is loaded only when
 * validation succeeds, which is also the only path that sets ok.
 */
package fortax;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.xml.sax.SAXException;

/**
 * Dialogo per l'importazione dei documenti.
 */
public class LoadDocumentDialog extends JDialog {

    /**
     * File chooser.
     */
    private JFileChooser fileChooser;

    /**
     * Flag di terminazione del dialogo.
     */
    private boolean ok;

    /**
     * Riferimento al pannello di interrogazione.
     */
    private QueryPanel queryPanel;

    /**
     * File system dell'esempio XML.
     */
    private File xmlFile;

    /**
     * File system dello schema usato per la validazione.
     */
    private File xsdFile;

    /**
     * Crea un nuovo dialogo.
     *
     * @param parent Finestra principale dell'applicazione.
     */
    public LoadDocumentDialog(Frame parent, QueryPanel queryPanel) {
        // Modal, so the setVisible(true) in showDialog blocks until a handler hides the dialog.
        super(parent, true);
        this.queryPanel = queryPanel;
        // Has to run before the combo is filled below, because initComponents is what creates
        // cbxCollection.
        initComponents();

        // Carica i nomi delle collezioni esistenti
        Set<Collection> collections = queryPanel.getCollections();
        // The placeholder sits at index 0, and btnOKActionPerformed reads index 0 as "no
        // collection". For example, with collections A and B the items are "(None)", A, B, and
        // picking index 2 loads into B.
        cbxCollection.addItem("(None)");
        for (Collection collection : collections) {
            cbxCollection.addItem(collection);
        }
        cbxCollection.setRenderer(new CollectionListCellRenderer());
    }

    /**
     * Visualizza la finestra di dialogo.
     *
     * @return {@code true} se il file è stato scelto correttamente;
     * {@code false} in caso contrario.
     */
    public boolean showDialog() {
        setVisible(true);
        // True only if OK passed validation; Cancel and the window's close button leave it false.
        return ok;
    }

    /**
     * Inizializza l'interfaccia grafica di uso generale.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Creates every widget field before any is configured or placed in a layout, because the
        // listeners and layouts below refer to them.
        lblXMLDoc = new JLabel();
        fldXMLDoc = new JTextField();
        btnXMLDoc = new JButton();
        pnlValidation = new JPanel();
        lblSchema = new JLabel();
        fldSchema = new JTextField();
        btnSchema = new JButton();
        chkValidation = new JCheckBox();
        lblFormat = new JLabel();
        cbxFormat = new JComboBox<>();
        btnOK = new JButton();
        btnCancel = new JButton();
        fldName = new JTextField();
        lblName = new JLabel();
        cbxCollection = new JComboBox<>();
        lblCollection = new JLabel();

        // The close button disposes the window without touching ok, so showDialog returns false
        // just as it does for Cancel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Load document");
        lblXMLDoc.setText("XML document:");

        // The icon is loaded from the classpath; OK and Cancel only hide the dialog, while this
        // close operation disposes it.
        btnXMLDoc.setIcon(new ImageIcon(getClass().getResource("/fortax/icons/open.png")));
        btnXMLDoc.setMnemonic('B');
        btnXMLDoc.setText("Browse...");
        btnXMLDoc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnXMLDocActionPerformed(evt);
            }
        });

        pnlValidation.setBorder(BorderFactory.createTitledBorder(" Validation "));
        lblSchema.setText("Schema:");
        // All schema widgets start disabled to match the unchecked checkbox;
        // chkValidationActionPerformed toggles them together.
        lblSchema.setEnabled(false);

        fldSchema.setEnabled(false);
        btnSchema.setIcon(new ImageIcon(getClass().getResource("/fortax/icons/open.png")));
        btnSchema.setMnemonic('W');
        btnSchema.setText("Browse...");
        btnSchema.setEnabled(false);
        btnSchema.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSchemaActionPerformed(evt);
            }
        });

        chkValidation.setText("Validate this XML document using a schema");
        chkValidation.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkValidation.setMargin(new Insets(0, 0, 0, 0));
        chkValidation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkValidationActionPerformed(evt);
            }
        });

        lblFormat.setDisplayedMnemonic('F');
        lblFormat.setLabelFor(cbxFormat);
        lblFormat.setText("Format:");
        lblFormat.setEnabled(false);
        // The item order matters: validateDocument maps index 0 to the W3C XML Schema language and
        // index 1 to the DTD language.
        cbxFormat.setModel(new DefaultComboBoxModel<>(new String[]{"XML Schema Definition (XSD)", "Document Type Definition (DTD)"}));
        cbxFormat.setEnabled(false);

        GroupLayout pnlValidationLayout = new GroupLayout(pnlValidation);
        pnlValidation.setLayout(pnlValidationLayout);
        // Inside the validation panel the checkbox spans the full width, with the schema row and
        // the format row below it; the text field and combo absorb any extra width.
        pnlValidationLayout.setHorizontalGroup(
            pnlValidationLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlValidationLayout.createSequentialGroup()
            .addContainerGap()
            .add(pnlValidationLayout.createParallelGroup(GroupLayout.LEADING)
            .add(chkValidation, GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE)
            .add(pnlValidationLayout.createSequentialGroup()
            .add(lblSchema)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(fldSchema, GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(btnSchema))
            .add(pnlValidationLayout.createSequentialGroup()
            .add(lblFormat)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(cbxFormat, 0, 280, Short.MAX_VALUE)))
            .addContainerGap())
        );
        // Stacks the checkbox, then the schema row and the format row aligned on text baselines;
        // the stretchable bottom gap takes any extra height.
        pnlValidationLayout.setVerticalGroup(
            pnlValidationLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlValidationLayout.createSequentialGroup()
            .add(chkValidation)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(pnlValidationLayout.createParallelGroup(GroupLayout.BASELINE)
            .add(lblSchema)
            .add(fldSchema, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .add(btnSchema))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(pnlValidationLayout.createParallelGroup(GroupLayout.BASELINE)
            .add(lblFormat)
            .add(cbxFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addContainerGap(19, Short.MAX_VALUE))
        );
        btnOK.setText("OK");
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOKActionPerformed(evt);
            }
        });

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        lblName.setText("Document name:");
        cbxCollection.setPreferredSize(new Dimension(28, 22));
        lblCollection.setText("Collection:");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The file row, name row, collection row and validation panel are left-aligned, the
        // OK/Cancel pair is right-aligned, and the text fields and combos stretch with the window.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
            .add(lblXMLDoc)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(fldXMLDoc, GroupLayout.DEFAULT_SIZE, 176, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(btnXMLDoc))
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
            .add(btnOK)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(btnCancel))
            .add(layout.createSequentialGroup()
            .add(lblName)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(fldName, GroupLayout.DEFAULT_SIZE, 273, Short.MAX_VALUE))
            .add(layout.createSequentialGroup()
            .add(lblCollection)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(cbxCollection, 0, 304, Short.MAX_VALUE))
            .add(pnlValidation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addContainerGap())
        );
        // The gap above the buttons has a minimum of 12 and can grow without limit, so extra
        // height collects there and the buttons stay at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(lblXMLDoc)
            .add(fldXMLDoc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .add(btnXMLDoc))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(lblName)
            .add(fldName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(lblCollection)
            .add(cbxCollection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(pnlValidation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.RELATED, 12, Short.MAX_VALUE)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(btnCancel)
            .add(btnOK))
            .addContainerGap())
        );
        // Sizes the dialog from the preferred sizes the two layouts compute, so it must come after
        // both are set.
        pack();
    }//GEN-END:initComponents

    /**
     * Ha cliccato sulla checkbox per la validazione.
     *
     * @param evt
     */
    private void chkValidationActionPerformed(ActionEvent evt) {//GEN-FIRST:event_chkValidationActionPerformed
        // One flag drives all five schema widgets, so they are never partly enabled.
        boolean validate = chkValidation.isSelected();
        lblSchema.setEnabled(validate);
        fldSchema.setEnabled(validate);
        btnSchema.setEnabled(validate);
        lblFormat.setEnabled(validate);
        cbxFormat.setEnabled(validate);
    }//GEN-LAST:event_chkValidationActionPerformed

    /**
     * Ha premuto il pulsante <i>OK</i>.
     *
     * @param evt
     */
    private void btnOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOKActionPerformed
        // Any failure in validation leaves ok false and the dialog visible, so the user can fix
        // the paths and press OK again.
        try {
            // Controlla che il documento sia valido
            validateDocument();

            // Set before hiding, so the modal call in showDialog reports success once it returns.
            ok = true;
            // The modal setVisible in showDialog sits lower on the same event thread's stack, so
            // it returns only after this handler finishes, which means loading still happens
            // first.
            setVisible(false);

            // Carica il documento
            if (cbxCollection.getSelectedIndex() == 0) {
                // xmlFile was just rebuilt from the text field by validateDocument, so a path
                // typed by hand is used even if Browse was never pressed.
                queryPanel.loadDocument(xmlFile.getAbsolutePath(), fldName.getText());
            } else {
                // The selected item is a Collection from the constructor's loop; its toString
                // gives the name passed on.
                queryPanel.loadDocument(xmlFile.getAbsolutePath(), fldName.getText(), cbxCollection.getSelectedItem().toString());
            }
        } catch (ParserConfigurationException pce) {
            JOptionPane.showMessageDialog(this, "Parser error: " + pce.getMessage(), "Load document", JOptionPane.ERROR_MESSAGE);
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this, "Unable to open file: " + ioe.getMessage(), "Load document", JOptionPane.ERROR_MESSAGE);
        } catch (SAXException se) {
            // Validation and parse errors both arrive as SAXException and get their own dialog
            // title.
            JOptionPane.showMessageDialog(this, "Invalid document: " + se.getMessage(), "Validate document", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_btnOKActionPerformed

    /**
     * Ha premuto il pulsante <i>Cancel</i>.
     *
     * @param evt
     */
    private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        // Hides without setting ok, so showDialog returns false.
        setVisible(false);
    }//GEN-LAST:event_btnCancelActionPerformed

    /**
     * Ha premuto il pulsante per l'importazione del file XSD.
     *
     * @param evt
     */
    private void btnSchemaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSchemaActionPerformed
        // The current field text seeds the chooser's starting folder; when it names a file,
        // JFileChooser opens in that file's parent folder.
        String dir = fldSchema.getText();
        // One chooser is shared with the XML Browse button and created on first use; both handlers
        // reset its folder and mode each time.
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }
        fileChooser.setCurrentDirectory(new File(dir));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // If the user cancels the chooser, the field keeps its previous path.
        if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // The schema path lives only in the text field; validateDocument reads it back from there.
        fldSchema.setText(fileChooser.getSelectedFile().getPath());
    }//GEN-LAST:event_btnSchemaActionPerformed

    /**
     * Ha premuto il pulsante per l'importazione del file XML.
     *
     * @param evt
     */
    private void btnXMLDocActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnXMLDocActionPerformed
        String dir = fldXMLDoc.getText();
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }
        // Starting the chooser from the current field text means a second Browse reopens beside
        // the file picked last time.
        fileChooser.setCurrentDirectory(new File(dir));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        fldXMLDoc.setText(fileChooser.getSelectedFile().getPath());
        xmlFile = new File(fldXMLDoc.getText());
        // Proposes the bare file name as the document name, so "/data/books.xml" gives
        // "books.xml"; the user can still edit it before OK.
        fldName.setText(xmlFile.getName());
    }//GEN-LAST:event_btnXMLDocActionPerformed

    /**
     * Controlla se il documento XML è valido, controllandolo con l'istanza
     * fornita del documento DTD o XSD selezionato.
     *
     * @throws javax.xml.parsers.ParserConfigurationException se il documento
     * non può essere analizzato.
     * @throws IOException se il documento non può essere aperto in
     * lettura.
     * @throws SAXException se il documento XML non è valido o non viene
     * riconosciuto.
     */
    private void validateDocument() throws ParserConfigurationException, IOException, SAXException {
        // Recupera il file da importare
        xmlFile = new File(fldXMLDoc.getText());
        // With validation off, only xmlFile is refreshed, and any schema path or format choice is
        // ignored.
        if (!chkValidation.isSelected()) {
            return;
        }

        // Controlla il file scelto per la validazione
        xsdFile = new File(fldSchema.getText());

        // Formato dello schema
        int format = cbxFormat.getSelectedIndex();
        // Index 0 selects the W3C XML Schema language and index 1 the DTD language, following the
        // combo order set in initComponents.
        String schemaLang = null;
        if (format == 0) {
            schemaLang = XMLConstants.W3C_XML_SCHEMA_NS_URI;
        } else if (format == 1) {
            schemaLang = XMLConstants.XML_DTD_NS_URI;
        }

        // Analizza il documento XML senza risolvere entità esterne
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // These two features stop the parser from reading external general and parameter entities
        // while it builds the DOM.
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Entity references stay as reference nodes in the DOM instead of being replaced by their
        // text.
        builderFactory.setExpandEntityReferences(false);
        DocumentBuilder parser = builderFactory.newDocumentBuilder();
        // A file that cannot be read raises IOException, and malformed XML raises SAXException;
        // both are reported by btnOKActionPerformed.
        org.w3c.dom.Document document = parser.parse(xmlFile);

        // Crea il validatore
        SchemaFactory factory = SchemaFactory.newInstance(schemaLang);
        Source schemaFile = new StreamSource(xsdFile);
        // A schema file that cannot be compiled also surfaces as SAXException.
        javax.xml.validation.Schema schema = factory.newSchema(schemaFile);
        Validator validator = schema.newValidator();
        // Validates the DOM already built in memory, so the XML file is read once; the first
        // violation aborts with SAXException and the load is skipped.
        validator.validate(new DOMSource(document));
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCancel;
    private JButton btnOK;
    private JButton btnSchema;
    private JButton btnXMLDoc;
    /**
     * Raw type because the items mix types: the "(None)" string at index 0, then Collection
     * objects.
     */
    private JComboBox cbxCollection;
    private JComboBox cbxFormat;
    private JCheckBox chkValidation;
    private JTextField fldName;
    private JTextField fldSchema;
    private JTextField fldXMLDoc;
    private JLabel lblCollection;
    private JLabel lblFormat;
    private JLabel lblName;
    private JLabel lblSchema;
    private JLabel lblXMLDoc;
    private JPanel pnlValidation;
    // End of variables declaration//GEN-END:variables
}
