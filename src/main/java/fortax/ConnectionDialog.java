/*
 * Modal dialog that lets the user edit host, database, user and password, starting from the values
 * in a shared Configuration. The constructor builds the widgets and copies the configuration into
 * them. showDialog waits in setVisible until OK or Cancel hides the window, then reports which one
 * ended it. OK writes the fields back into the same Configuration object, so the caller can read
 * the result from that object or from the getters.
 */
package fortax;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class ConnectionDialog extends JDialog {

    /**
     * Stays false unless OK is pressed; Cancel and the title-bar close leave it false, and that is
     * what showDialog returns.
     */
    private boolean ok;
    private Configuration config;

    public ConnectionDialog(Frame parent, Configuration config) {
        // The true flag makes the dialog modal, which is what lets showDialog wait for the user.
        super(parent, true);

        this.config = config;

        initComponents();

        fldHost.setText(config.getHost());
        fldDatabase.setText(config.getDatabase());
        fldUser.setText(config.getUser());
        String password = config.getPassword();
        fldPassword.setText(password);
        // The box starts checked only when the stored password is non-empty; with no saved key,
        // the "MANAGER" default from Configuration checks it.
        chkPassword.setSelected(password.length() > 0);
    }

    public boolean showDialog() {

        Main.center(this);
        // Because the dialog is modal, this call returns only after a button handler or the close
        // box hides it, so ok already holds the outcome when it is read below.
        setVisible(true);
        fldHost.requestFocus();

        return ok;
    }

    public String getHost() {
        return fldHost.getText();
    }

    public String getDatabase() {
        return fldDatabase.getText();
    }

    public String getUser() {
        return fldUser.getText();
    }

    /**
     * JPasswordField hands back a char array, which is turned into a new String on each call.
     */
    public String getPassword() {
        return new String(fldPassword.getPassword());
    }

    private void initComponents() {

        lblHost = new JLabel();
        fldHost = new JTextField();
        lblDatabase = new JLabel();
        fldDatabase = new JTextField();
        lblUser = new JLabel();
        fldUser = new JTextField();
        lblPassword = new JLabel();
        fldPassword = new JPasswordField();
        btnOK = new JButton();
        btnCancel = new JButton();
        chkPassword = new JCheckBox();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Connect to database");

        // Each displayed mnemonic moves focus to the field given by setLabelFor, so the keyboard
        // shortcut for H reaches the host field.
        lblHost.setDisplayedMnemonic('H');
        lblHost.setLabelFor(fldHost);
        lblHost.setText("Host:");

        lblDatabase.setDisplayedMnemonic('D');
        lblDatabase.setLabelFor(fldDatabase);
        lblDatabase.setText("Database name:");

        lblUser.setDisplayedMnemonic('U');
        lblUser.setLabelFor(fldUser);
        lblUser.setText("User name:");

        lblPassword.setDisplayedMnemonic('P');
        lblPassword.setLabelFor(fldPassword);
        lblPassword.setText("Password:");

        btnOK.setMnemonic('O');
        btnOK.setText("OK");
        btnOK.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnOKActionPerformed(evt);
            }
        });

        btnCancel.setMnemonic('C');
        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        chkPassword.setText("Save password");
        // An empty border and zero margin remove the check box's default padding, so the layout
        // places it by its bare box and text.
        chkPassword.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkPassword.setMargin(new Insets(0, 0, 0, 0));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the four labels form one column, and the fields plus the check box form a
        // second, each field starting at 154 pixels and free to grow; OK and Cancel sit as a row
        // at the trailing edge.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(layout.createParallelGroup(GroupLayout.LEADING).add(lblDatabase).add(lblUser).add(lblPassword).add(lblHost)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.LEADING).add(fldHost, GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE).add(fldPassword, GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE).add(fldUser, GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE).add(fldDatabase, GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE).add(chkPassword))).add(GroupLayout.TRAILING, layout.createSequentialGroup().add(btnOK).addPreferredGap(LayoutStyle.RELATED).add(btnCancel))).addContainerGap()));
        // Vertically each label and field pair is baseline-aligned; a stretchable gap before the
        // check box takes any extra height, which keeps the buttons at the bottom.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblHost).add(fldHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblDatabase).add(fldDatabase, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblUser).add(fldUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblPassword).add(fldPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(chkPassword).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(btnCancel).add(btnOK)).addContainerGap()));
        pack();
    }

    private void btnOKActionPerformed(ActionEvent evt) {
        // Values go into the shared Configuration before the dialog hides, so the caller sees them
        // once showDialog returns. Nothing is written to a file here. Without "Save password" an
        // empty password is kept; getPassword still gives the one typed.
        config.setHost(getHost());
        config.setDatabase(getDatabase());
        config.setUser(getUser());
        config.setPassword(chkPassword.isSelected() ? getPassword() : "");
        ok = true;
        setVisible(false);
    }

    /**
     * Cancel hides the dialog without touching ok or config, so showDialog returns false and the
     * configuration keeps the values it had before.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    private JButton btnCancel;
    private JButton btnOK;
    private JCheckBox chkPassword;
    private JTextField fldDatabase;
    private JTextField fldHost;
    private JPasswordField fldPassword;
    private JTextField fldUser;
    private JLabel lblDatabase;
    private JLabel lblHost;
    private JLabel lblPassword;
    private JLabel lblUser;
}
