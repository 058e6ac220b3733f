/*
 * Lets the user choose the server root directory, and stores it in the given Configuration only
 * after checking that it contains the server's se_gov binary. showDialog centers and shows the
 * modal dialog, then returns the ok flag, which only the OK handler sets, and only after
 * isServerRootDirectory accepts the typed path. Cancel or closing the window leaves the
 * configuration unchanged and the flag false. Browse opens a directory chooser that starts at the
 * typed path. The expected binary name depends on config.getSO().
 */
package fortax;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Configuration dialog.
 */
public class OptionsDialog extends JDialog
{
    /**
     * False until the OK handler accepts a directory; showDialog returns it once the dialog is
     * hidden.
     */
    private boolean ok;
    private Configuration config;
    
    /**
     * Created on the first Browse click and reused after that.
     */
    private JFileChooser fileChooser;

    // <editor-fold desc="jvariables" defaultstate="collapsed">
    private JButton btnBrowse;
    private JButton btnCancel;
    private JButton btnOK;
    private JTextField fldServerDir;
    private JLabel lblServerDir;
    // </editor-fold>

    /**
     * Create configuration dialog.
     * @param parent the parent frame.
     * @param config the configuration to edit.
     */
    public OptionsDialog(Frame parent, Configuration config)
    {
        super(parent, true);

        this.config = config;
        
        initComponents();

        // A null directory leaves the field empty.
        String dir = config.getServerRootDirectory();
        
        if (dir != null)
            fldServerDir.setText(dir);
    }

    /**
     * Show dialog.
     * @return true if the configuration was changed, false otherwise.
     */
    public boolean showDialog()
    {
        // Main.center runs before setVisible because a modal setVisible(true) does not return
        // until the dialog is hidden.
        Main.center(this);
        setVisible(true);
        return ok;
    }

    /**
     * Checks if the given directory contains System server binaries.
     * @param dir the directory to check.
     * @return true if the given directory is a server root directory, false otherwise.
     */
    public boolean isServerRootDirectory(File dir)
    {
        // listFiles returns null when dir is not a directory or cannot be read, which counts as a
        // rejection.
        File[] files = dir.listFiles();
        
        if (files == null)
            return false;

        File binDir = null;

        // The server root directory must have an "bin" sub-directory with the se_gov binary.

        for (File file : files)
        {
            // The first child directory named "bin" in any letter case is taken; a file with that
            // name is skipped.
            if (file.isDirectory() && file.getName().toLowerCase().equals("bin"))
            {
                binDir = file;
                break;
            }
        }

        if (binDir == null)
            return false;
        else
        {
            // Same null rule for the bin directory: if it cannot be listed, it is rejected.
            files = binDir.listFiles();

            if (files == null)
                return false;
        }

        File govFile = null;

        for (File file : files)
        {
            // When getSO() is LINUX the binary must be named se_gov, otherwise se_gov.exe, compared
            // case-insensitively. It must be a regular file; whether it can be executed is not
            // checked.
            if (config.getSO() == Configuration.LINUX)
            {
                if (file.isFile() && file.getName().toLowerCase().equals("se_gov"))
                {
                    govFile = file;
                    break;
                }
            }
            else
            {
                if (file.isFile() && file.getName().toLowerCase().equals("se_gov.exe"))
                {
                    govFile = file;
                    break;
                }
            }
        }

        // For example, with getSO() not LINUX, a root containing Bin\SE_GOV.EXE is accepted, while
        // one holding only bin\se_gov is rejected.
        return govFile != null;
    }

    // <editor-fold desc="jcomponents" defaultstate="collapsed">
    private void initComponents()
    {
        lblServerDir = new JLabel();
        fldServerDir = new JTextField();
        btnBrowse = new JButton();
        btnOK = new JButton();
        btnCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("System path");

        // Alt+D focuses the path field through setLabelFor; B, O and C do the same for the
        // buttons.
        lblServerDir.setDisplayedMnemonic('D');
        lblServerDir.setLabelFor(fldServerDir);
        lblServerDir.setText("System server root directory:");

        // The icon is loaded as a classpath resource from the fortax/icons package.
        btnBrowse.setIcon(new ImageIcon(getClass().getResource("/fortax/icons/open.png")));
        btnBrowse.setMnemonic('B');
        btnBrowse.setText("Browse...");
        btnBrowse.addActionListener(new ActionListener()
                {

                    public void actionPerformed(ActionEvent evt)
                    {
                        btnBrowseActionPerformed(evt);
                    }
                });

        btnOK.setMnemonic('O');
        btnOK.setText("OK");
        btnOK.addActionListener(new ActionListener()
                {

                    public void actionPerformed(ActionEvent evt)
                    {
                        btnOKActionPerformed(evt);
                    }
                });

        btnCancel.setMnemonic('C');
        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener()
                {

                    public void actionPerformed(ActionEvent evt)
                    {
                        btnCancelActionPerformed(evt);
                    }
                });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, layout.createSequentialGroup().add(fldServerDir, GroupLayout.DEFAULT_SIZE, 238, Short.MAX_VALUE).addPreferredGap(LayoutStyle.RELATED).add(btnBrowse)).add(lblServerDir).add(GroupLayout.TRAILING, layout.createSequentialGroup().add(btnOK).addPreferredGap(LayoutStyle.RELATED).add(btnCancel))).addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(lblServerDir).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(fldServerDir, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(btnBrowse)).addPreferredGap(LayoutStyle.RELATED, 18, Short.MAX_VALUE).add(layout.createParallelGroup(GroupLayout.BASELINE).add(btnCancel).add(btnOK)).addContainerGap()));
        pack();
    }

    private void btnBrowseActionPerformed(ActionEvent evt)
    {
        // The chooser opens at the typed path; if that path is not a directory, JFileChooser moves
        // up to an existing parent directory.
        String dir = fldServerDir.getText();

        if (fileChooser == null)
            fileChooser = new JFileChooser();

        fileChooser.setCurrentDirectory(new File(dir));
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        
        // Dismissing the chooser leaves the field as it was.
        if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;

        // Set the new path

        fldServerDir.setText(fileChooser.getSelectedFile().getPath());
    }

    /**
     * Leaves ok and the configuration as they were, so showDialog returns false unless an earlier
     * OK set the flag.
     */
    private void btnCancelActionPerformed(ActionEvent evt)
    {
        setVisible(false);
    }

    private void btnOKActionPerformed(ActionEvent evt)
    {
        // The check runs on the typed text, so a path typed by hand is checked the same way as one
        // picked through Browse.
        File dir = new File(fldServerDir.getText());

        if (!isServerRootDirectory(dir))
        {
            JOptionPane.showMessageDialog(this, "Invalid system server root directory (System binaries not found).", getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Stores File.getPath, which may differ from the typed text; for example "/opt/srv/" is
        // stored as "/opt/srv".
        config.setServerRootDirectory(dir.getPath());

        // Set only after the directory is stored, so showDialog returns true only when the
        // configuration has actually changed.
        ok = true;

        setVisible(false);
    }
    // </editor-fold>
}
