/*
 * Collects a database name, a folder and one of three operations (restore, import or export), then
 * has the owning window run the se_exp program with those values as arguments. Radio buttons in
 * one group, with Restore preselected, pick the operation. The Browse button fills the folder
 * field through a chooser limited to directories, and OK builds the argument array from the
 * current field text. OK and Cancel both hide the modal dialog, and showDialog reports true either
 * way.
 */
package fortax;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Dialogo per la gestione del database (ripristino, importazione ed
 * esportazione).
 */
public class ManageDatabaseDialog extends JDialog {

    /**
     * File chooser.
     */
    private JFileChooser fileChooser;

    /**
     * Riferimento al pannello di interrogazione.
     */
    private QueryPanel queryPanel;

    /**
     * Crea un nuovo dialogo.
     *
     * @param parent Finestra principale dell'applicazione.
     */
    public ManageDatabaseDialog(Frame parent, QueryPanel queryPanel) {
        // The parent must be a MainWindow, because btnOKActionPerformed casts getParent() to it to
        // run the tool.
        super(parent, true);
        // Kept for the constructor's contract; none of the handlers below use it.
        this.queryPanel = queryPanel;
        // Builds the widgets and wires the three button handlers before the dialog can be shown.
        initComponents();
    }

    /**
     * Visualizza la finestra di dialogo.
     *
     * @return sempre {@code true}.
     */
    public boolean showDialog() {
        setVisible(true);
        // Returns true whether the user pressed OK, Cancel or closed the window, so callers cannot
        // tell them apart.
        return true;
    }

    /**
     * Inizializza l'interfaccia grafica di uso generale.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // The group allows only one radio button to be selected at a time.
        optGroup = new ButtonGroup();
        lblPath = new JLabel();
        fldPath = new JTextField();
        btnPath = new JButton();
        pnlOptions = new JPanel();
        optRestore = new JRadioButton();
        optImport = new JRadioButton();
        optExport = new JRadioButton();
        btnOK = new JButton();
        btnCancel = new JButton();
        fldName = new JTextField();
        lblName = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Manage database");
        lblPath.setText("Path:");

        btnPath.setIcon(new ImageIcon(getClass().getResource("/fortax/icons/open.png")));
        btnPath.setMnemonic('B');
        btnPath.setText("Browse...");
        btnPath.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnPathActionPerformed(evt);
            }
        });

        pnlOptions.setBorder(BorderFactory.createTitledBorder(" Options"));
        optGroup.add(optRestore);
        // Preselecting Restore means one option is selected from the start, so one branch in
        // btnOKActionPerformed always matches when the user can only click the buttons.
        optRestore.setSelected(true);
        optRestore.setText("Restore");

        optGroup.add(optImport);
        optImport.setText("Import");

        optGroup.add(optExport);
        optExport.setText("Export");

        GroupLayout pnlOptionsLayout = new GroupLayout(pnlOptions);
        pnlOptions.setLayout(pnlOptionsLayout);
        // The three options sit on one row with fixed gaps, and the trailing gap stretches to take
        // spare width.
        pnlOptionsLayout.setHorizontalGroup(
            pnlOptionsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlOptionsLayout.createSequentialGroup()
            .addContainerGap()
            .add(optRestore)
            .addPreferredGap(LayoutStyle.UNRELATED)
            .add(optImport)
            .add(18, 18, 18)
            .add(optExport)
            .addContainerGap(119, Short.MAX_VALUE))
        );
        pnlOptionsLayout.setVerticalGroup(
            pnlOptionsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlOptionsLayout.createSequentialGroup()
            .add(pnlOptionsLayout.createParallelGroup(GroupLayout.BASELINE)
            .add(optRestore)
            .add(optImport)
            .add(optExport))
            .addContainerGap(4, Short.MAX_VALUE))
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

        lblName.setText("Database name:");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The option panel, name row and path row are left-aligned while the OK/Cancel pair stays
        // right-aligned; the text fields stretch with the window.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
            .addContainerGap()
            .add(layout.createParallelGroup(GroupLayout.TRAILING)
            .add(GroupLayout.LEADING, pnlOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(layout.createSequentialGroup()
            .add(lblPath)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(fldPath, GroupLayout.DEFAULT_SIZE, 203, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(btnPath))
            .add(layout.createSequentialGroup()
            .add(btnOK)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(btnCancel))
            .add(GroupLayout.LEADING, layout.createSequentialGroup()
            .add(lblName)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(fldName, GroupLayout.DEFAULT_SIZE, 255, Short.MAX_VALUE)))
            .addContainerGap())
        );
        // The option panel can grow taller than 57, and a fixed 18 gap separates it from the
        // buttons.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(lblPath)
            .add(fldPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .add(btnPath))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(lblName)
            .add(fldName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(pnlOptions, GroupLayout.DEFAULT_SIZE, 57, Short.MAX_VALUE)
            .add(18, 18, 18)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(btnCancel)
            .add(btnOK))
            .addContainerGap())
        );
        // Has to follow the layout setup so the preferred sizes are known.
        pack();
    }//GEN-END:initComponents

    /**
     * Ha premuto il pulsante <i>OK</i>.
     *
     * @param evt
     */
    private void btnOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOKActionPerformed
        // Compone parametri
        String[] params = {};
        // Each option yields the same three arguments, operation word then name then folder; for
        // example, Export with "sales" and "/tmp/out" gives {"export", "sales", "/tmp/out"}.
        if (optExport.isSelected()) {
            params = new String[] {"export", fldName.getText(), fldPath.getText()};
        } else if (optImport.isSelected()) {
            params = new String[] {"import", fldName.getText(), fldPath.getText()};
        } else if (optRestore.isSelected()) {
            params = new String[] {"restore", fldName.getText(), fldPath.getText()};
        }

        // Avvia comando
        ((MainWindow) getParent()).executeBinary("se_exp", params, null);

        // Hidden after the program is started; the fields are passed as typed, and none of them is
        // checked first.
        setVisible(false);
    }//GEN-LAST:event_btnOKActionPerformed

    /**
     * Ha premuto il pulsante <i>Cancel</i>.
     *
     * @param evt
     */
    private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        // Hides without starting anything.
        setVisible(false);
    }//GEN-LAST:event_btnCancelActionPerformed

    /**
     * Ha premuto il pulsante per la scelta della cartella.
     *
     * @param evt
     */
    private void btnPathActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnPathActionPerformed
        // A separate chooser from the one in the load dialog; it is created on first use and
        // reused afterwards.
        String dir = fldPath.getText();
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }
        fileChooser.setCurrentDirectory(new File(dir));
        // Only folders can be chosen, since the path argument names a directory.
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // Stored only as field text, which btnOKActionPerformed passes on unchanged.
        fldPath.setText(fileChooser.getSelectedFile().getPath());
    }//GEN-LAST:event_btnPathActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCancel;
    private JButton btnOK;
    private JButton btnPath;
    private JTextField fldName;
    private JTextField fldPath;
    private JLabel lblName;
    private JLabel lblPath;
    private JRadioButton optExport;
    /**
     * Holds the three options so that picking one clears the others.
     */
    private ButtonGroup optGroup;
    private JRadioButton optImport;
    private JRadioButton optRestore;
    private JPanel pnlOptions;
    // End of variables declaration//GEN-END:variables
}
