/*
 * Modal dialog that collects an index name, two path strings and an index type, then passes them
 * as raw text to the QueryPanel given at construction. Nothing is checked or converted here, so
 * whatever the fields hold, empty text included, goes to createIndex when OK is pressed.
 * showDialog waits until a button hides the dialog and reports whether OK ended it. The index
 * request is made through the panel before the dialog closes, so the caller gets it whether or not
 * it acts on the returned flag.
 */
package fortax;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class CreateIndexDialog extends JDialog {

    private boolean ok;
    /**
     * The panel that receives the request; it has to be non-null, since OK calls it without a
     * check.
     */
    private QueryPanel queryPanel;
    private File xmlFile;
    private File xsdFile;

    public CreateIndexDialog(Frame parent, QueryPanel queryPanel) {
        // With the modal flag true, setVisible in showDialog does not return until the dialog is
        // hidden.
        super(parent, true);
        this.queryPanel = queryPanel;
        initComponents();
    }

    /**
     * Exibe completamente o dialogo para o usuario.
     * Uma vez chamado o método, o control do programa é desviado para o dialogo ate que este esteja oculto.
     * @return true se o dialogo foi confirmado ou false caso contrario.
     */
    public boolean showDialog() {
        setVisible(true);
        return ok;
    }

    private void initComponents() {

        lblIndexName = new JLabel();
        fldIndexName = new JTextField();
        btnOK = new JButton();
        btnCancel = new JButton();
        fldPath1 = new JTextField();
        lblPath1 = new JLabel();
        lblPath2 = new JLabel();
        fldPath2 = new JTextField();
        lblIndexType = new JLabel();
        fldIndexType = new JTextField();

        // Closing through the title bar disposes the dialog without running either button handler,
        // so ok stays false and createIndex is never called.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Create index");
        setName("createIndexDialog");

        lblIndexName.setText("Index name:");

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

        lblPath1.setText("Path 1:");

        lblPath2.setText("Path 2:");

        lblIndexType.setText("Index type:");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally each label sits beside its own field on a separate row. The fields start at
        // 293, 319, 319 and 297 pixels and can stretch. OK and Cancel line up at the trailing
        // edge.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(lblIndexName).addPreferredGap(LayoutStyle.RELATED).add(fldIndexName, GroupLayout.DEFAULT_SIZE, 293, Short.MAX_VALUE)).add(GroupLayout.TRAILING, layout.createSequentialGroup().add(btnOK).addPreferredGap(LayoutStyle.RELATED).add(btnCancel)).add(layout.createSequentialGroup().add(lblPath1).addPreferredGap(LayoutStyle.RELATED).add(fldPath1, GroupLayout.DEFAULT_SIZE, 319, Short.MAX_VALUE)).add(layout.createSequentialGroup().add(lblPath2).addPreferredGap(LayoutStyle.RELATED).add(fldPath2, GroupLayout.DEFAULT_SIZE, 319, Short.MAX_VALUE)).add(layout.createSequentialGroup().add(lblIndexType).addPreferredGap(LayoutStyle.RELATED).add(fldIndexType, GroupLayout.DEFAULT_SIZE, 297, Short.MAX_VALUE))).addContainerGap()));
        // Vertically the rows are baseline-aligned in the order name, path 1, path 2, type, and a
        // stretchable gap above the buttons absorbs any extra height.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblIndexName).add(fldIndexName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblPath1).add(fldPath1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblPath2).add(fldPath2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblIndexType).add(fldIndexType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(layout.createParallelGroup(GroupLayout.BASELINE).add(btnCancel).add(btnOK)).addContainerGap()));
        pack();
    }

    /**
     * Pede ao painel de consultas a criação do índice com os dados informados,
     * define <i>ok</i> como <b>true</b> e oculta o dialogo.
     */
    private void btnOKActionPerformed(ActionEvent evt) {
        // Runs on the event thread before anything else; if createIndex throws, the next two lines
        // are skipped, ok stays false and the dialog stays open.
        queryPanel.createIndex(fldIndexName.getText(), fldPath1.getText(), fldPath2.getText(), fldIndexType.getText());
        // Set before hiding so the value is in place when the waiting showDialog resumes and
        // returns it.
        ok = true;
        setVisible(false);
    }

    /**
     * Oculta o dialogo.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    private JButton btnCancel;
    private JButton btnOK;
    private JTextField fldIndexName;
    private JTextField fldIndexType;
    private JTextField fldPath1;
    private JTextField fldPath2;
    private JLabel lblIndexName;
    private JLabel lblIndexType;
    private JLabel lblPath1;
    private JLabel lblPath2;
}
