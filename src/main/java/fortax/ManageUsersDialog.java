/*
 * Lets the user list, create, change and drop users through the QueryPanel it is given, which does
 * the work and refreshes jlUsers, passed to it on every call. Selecting a row loads that user into
 * the form and disables the name field. New clears the form and enables the name field again. Save
 * uses that enabled state to choose between alterUser for the loaded user and createUser for a new
 * one. Both paths need a non-blank name, a non-blank password and a confirmation equal to the
 * password; if any check fails, Save does nothing and shows no message.
 */
package fortax;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class ManageUsersDialog extends JDialog
{
    /**
     * Every read or change of user data and every refresh of the list goes through this panel; the
     * dialog keeps no user data of its own.
     */
    private QueryPanel queryPanel;
    // <editor-fold desc="jvariables" defaultstate="collapsed">
    private JButton btnClear;
    private JButton btnClose;
    private JButton btnDrop;
    private JButton btnSave;
    private JList jlUsers;
    private JPanel jpUserForm;
    private JPanel jpUsersList;
    private JScrollPane jspUsers;
    private JLabel lblConfirm;
    private JLabel lblPassword;
    private JLabel lblUser;
    private JPasswordField txtConfirm;
    private JPasswordField txtPassword;
    private JTextField txtUser;
    // </editor-fold>

    public ManageUsersDialog(Frame parent, QueryPanel queryPanel)
    {
        // Modal, so showing the dialog blocks its caller until Close hides it or the window is
        // closed.
        super(parent, true);
        
        this.queryPanel = queryPanel;

        initComponents();
        
        // Called after initComponents because it fills the jlUsers list created there.
        queryPanel.listUsers(jlUsers);
    }

    // <editor-fold desc="jcomponents" defaultstate="collapsed">
    private void initComponents()
    {
        btnClose = new JButton();
        jpUsersList = new JPanel();
        jspUsers = new JScrollPane();
        jlUsers = new JList<>();
        btnDrop = new JButton();
        jpUserForm = new JPanel();
        lblUser = new JLabel();
        txtUser = new JTextField();
        txtPassword = new JPasswordField();
        lblPassword = new JLabel();
        lblConfirm = new JLabel();
        txtConfirm = new JPasswordField();
        btnClear = new JButton();
        btnSave = new JButton();

        // Closing from the window frame disposes the dialog, while Close only hides it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Manage users");
        addWindowListener(new WindowAdapter()
                {

                    public void windowOpened(WindowEvent evt)
                    {
                        formWindowOpened(evt);
                    }
                });

        btnClose.setText("Close");
        btnClose.addActionListener(new ActionListener()
                {

                    public void actionPerformed(ActionEvent evt)
                    {
                        btnCloseActionPerformed(evt);
                    }
                });

        jpUsersList.setBorder(BorderFactory.createTitledBorder("Users list"));
        // Every selection change, including one that clears the selection, goes to
        // jlUsersValueChanged to load the form.
        jlUsers.addListSelectionListener(new ListSelectionListener()
                {

                    public void valueChanged(ListSelectionEvent evt)
                    {
                        jlUsersValueChanged(evt);
                    }
                });

        jspUsers.setViewportView(jlUsers);

        btnDrop.setText("Drop");
        btnDrop.addActionListener(new ActionListener()
                {

                    public void actionPerformed(ActionEvent evt)
                    {
                        btnDropActionPerformed(evt);
                    }
                });

        GroupLayout jpUsersListLayout = new GroupLayout(jpUsersList);
        jpUsersList.setLayout(jpUsersListLayout);
        // Users panel: the list's scroll pane is fixed at 176 wide, with the Drop button, 82 wide,
        // right-aligned below it.
        jpUsersListLayout.setHorizontalGroup(jpUsersListLayout.createParallelGroup(GroupLayout.LEADING).add(jpUsersListLayout.createSequentialGroup().addContainerGap().add(jspUsers, GroupLayout.PREFERRED_SIZE, 176, GroupLayout.PREFERRED_SIZE).addContainerGap()).add(GroupLayout.TRAILING, jpUsersListLayout.createSequentialGroup().addContainerGap(104, Short.MAX_VALUE).add(btnDrop, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE).addContainerGap()));
        // The list is fixed at 91 high, followed by Drop and an 11-pixel bottom gap.
        jpUsersListLayout.setVerticalGroup(jpUsersListLayout.createParallelGroup(GroupLayout.LEADING).add(jpUsersListLayout.createSequentialGroup().add(jspUsers, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(btnDrop).add(11, 11, 11)));

        jpUserForm.setBorder(BorderFactory.createTitledBorder("User form"));
        lblUser.setText("User:");
        lblPassword.setText("Password:");
        lblConfirm.setText("Confirm:");
        btnClear.setText("New");
        btnClear.addActionListener(new ActionListener()
                {

                    public void actionPerformed(ActionEvent evt)
                    {
                        btnClearActionPerformed(evt);
                    }
                });

        btnSave.setText("Save");
        btnSave.addActionListener(new ActionListener()
                {

                    public void actionPerformed(ActionEvent evt)
                    {
                        btnSaveActionPerformed(evt);
                    }
                });

        GroupLayout jpUserFormLayout = new GroupLayout(jpUserForm);
        jpUserForm.setLayout(jpUserFormLayout);
        // Form panel: the confirm, password and user rows each pair a label with a stretching
        // field, and New and Save are right-aligned at the bottom.
        jpUserFormLayout.setHorizontalGroup(jpUserFormLayout.createParallelGroup(GroupLayout.LEADING).add(jpUserFormLayout.createSequentialGroup().add(jpUserFormLayout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, jpUserFormLayout.createSequentialGroup().add(2, 2, 2).add(jpUserFormLayout.createParallelGroup(GroupLayout.TRAILING).add(GroupLayout.LEADING, jpUserFormLayout.createSequentialGroup().add(lblConfirm).addPreferredGap(LayoutStyle.RELATED).add(txtConfirm, GroupLayout.DEFAULT_SIZE, 197, Short.MAX_VALUE)).add(GroupLayout.LEADING, jpUserFormLayout.createSequentialGroup().add(lblPassword).addPreferredGap(LayoutStyle.RELATED).add(txtPassword, GroupLayout.DEFAULT_SIZE, 188, Short.MAX_VALUE)))).add(jpUserFormLayout.createSequentialGroup().add(lblUser).addPreferredGap(LayoutStyle.RELATED).add(txtUser, GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE)).add(GroupLayout.TRAILING, jpUserFormLayout.createSequentialGroup().addContainerGap().add(btnClear).addPreferredGap(LayoutStyle.RELATED).add(btnSave).addPreferredGap(LayoutStyle.RELATED))).addContainerGap()));
        jpUserFormLayout.setVerticalGroup(jpUserFormLayout.createParallelGroup(GroupLayout.LEADING).add(jpUserFormLayout.createSequentialGroup().add(jpUserFormLayout.createParallelGroup(GroupLayout.BASELINE).add(txtUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(lblUser)).add(6, 6, 6).add(jpUserFormLayout.createParallelGroup(GroupLayout.BASELINE).add(lblPassword).add(txtPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(jpUserFormLayout.createParallelGroup(GroupLayout.BASELINE).add(lblConfirm).add(txtConfirm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(jpUserFormLayout.createParallelGroup(GroupLayout.BASELINE).add(btnClear).add(btnSave))));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The users panel and the user form sit side by side 6 pixels apart, with Close
        // right-aligned under them.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.TRAILING).add(btnClose).add(layout.createSequentialGroup().add(jpUsersList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(6, 6, 6).add(jpUserForm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        // Both panels share one height, with the form starting at 161, so their borders line up.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING, false).add(GroupLayout.TRAILING, jpUsersList, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(GroupLayout.TRAILING, jpUserForm, GroupLayout.DEFAULT_SIZE, 161, Short.MAX_VALUE)).addPreferredGap(LayoutStyle.RELATED).add(btnClose).addContainerGap()));

        pack();
    }

    /**
     * Save: the mode depends only on whether the name field is enabled, which jlUsersValueChanged
     * turns off and New turns back on.
     */
    private void btnSaveActionPerformed(ActionEvent evt)
    {
        // Disabled means an existing user was loaded from the list. The check keeps "   " as a
        // name or password out, and "abc" with confirmation "abc " also fails, because equals
        // compares the untrimmed texts.
        if (!txtUser.isEnabled())
        {
            // Modify

            if (txtUser.getText() != null && txtUser.getText().trim().length() > 0 &&
                 txtPassword.getText() != null && txtPassword.getText().trim().length() > 0 &&
                 txtPassword.getText().equals(txtConfirm.getText()))
            {
                System.out.println("alter");
                // The name and password go to alterUser untrimmed, together with the list so the
                // panel can refresh it.
                queryPanel.alterUser(txtUser.getText(), txtPassword.getText(), jlUsers);
            }
        }
        else
        {
            // Create

            System.out.println("create");
            
            // The same non-blank and confirmation rule applies here; the untrimmed text is passed
            // to createUser.
            if (txtUser.getText() != null && txtUser.getText().trim().length() > 0 &&
                 txtPassword.getText() != null && txtPassword.getText().trim().length() > 0 &&
                 txtPassword.getText().equals(txtConfirm.getText()))
            {
                queryPanel.createUser(txtUser.getText(), txtPassword.getText(), jlUsers);
            }
        }
    }

    /**
     * Only hides the dialog; it is not disposed here.
     */
    private void btnCloseActionPerformed(ActionEvent evt)
    {
        setVisible(false);
    }

    private void btnDropActionPerformed(ActionEvent evt)
    {
        // The cast requires the list model to hold String values. With no selection the value is
        // null and the next check makes Drop do nothing.
        String user = (String)jlUsers.getSelectedValue();
        
        if (user != null && user.trim().length() > 0)
        {
            // The form is not cleared, so it can still show the dropped user; Save then stays in
            // modify mode until New is pressed.
            queryPanel.dropUser(user, jlUsers);
        }
    }

    private void formWindowOpened(WindowEvent evt)
    {
    }

    private void jlUsersValueChanged(ListSelectionEvent evt)
    {
        // The lookup uses the row position, so the panel's user order must match the list's row
        // order. When it returns null, the form keeps its current contents.
        User user = queryPanel.getUser(jlUsers.getSelectedIndex());
        
        if (user != null)
        {
            txtUser.setText(user.getName());
            // The stored password fills both fields, so pressing Save straight away passes the
            // confirmation check.
            txtPassword.setText(user.getPassword());
            txtConfirm.setText(user.getPassword());
            // Locking the name both switches Save to modify mode and keeps the name used by
            // alterUser fixed.
            txtUser.setEnabled(false);
        }
    }

    /**
     * New: empties the form and unlocks the name, so the next Save creates a user.
     */
    private void btnClearActionPerformed(ActionEvent evt)
    {
        txtUser.setText("");
        txtPassword.setText("");
        txtConfirm.setText("");
        txtUser.setEnabled(true);
        
        // Moves keyboard focus from the form panel to the next component in the window's focus
        // order.
        jpUserForm.transferFocus();
    }
    // </editor-fold>
}
