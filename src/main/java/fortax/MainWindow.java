/*
 * Builds the main window of a database administration tool: a tree of the local server's databases
 * on the left, a tabbed area with a log and one query tab per connection on the right, and a
 * status bar. Menu and toolbar handlers either run the server's command-line tools from the
 * configured root directory on worker threads, or forward to the active QueryPanel and its driver
 * connection. Tool output streams into the log, and the tree is rebuilt on the event thread after
 * the tool's output ends. Configuration is read from config.xml at start-up and written back after
 * the options and connect dialogs. Two listeners set which actions are enabled, one for the
 * selected tree node and one for the selected tab, and they overwrite some of the same items.
 */
package fortax;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import ru.ispras.sedna.driver.DriverException;

/**
 * Holds the only reference to the local tree model and the configuration; each QueryPanel supplies
 * its own tree model, which replaces the local one in the shared JTree while that panel's tab is
 * selected.
 */
public class MainWindow extends javax.swing.JFrame {

    /**
     * A relative path, so it resolves against the process's working directory; it is read once in
     * the constructor and rewritten after the options and connect dialogs are accepted.
     */
    private File configFile = new File("config.xml");
    /**
     * Shared with the dialogs opened here and with callers of getConfig; its server root directory
     * and platform decide where buildTree looks and which tool path executeBinary builds.
     */
    private Configuration config;
    /**
     * Tree of the local server's databases, built from config files; it is the JTree's model only
     * while the Log tab is selected, because tabQueriesStateChanged swaps in each query panel's
     * own model.
     */
    private DefaultTreeModel treeModel;
    /**
     * Last values accepted in the connect dialog; mniConnectActionPerformed writes all four just
     * before it passes them to connect.
     */
    private String host;
    private String database;
    private String user;
    private String password;
    /**
     * SimpleDateFormat keeps mutable state, but the log methods format only on the event thread,
     * so this one instance is used from a single thread. Example output: 14:05:09.007.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Each panel that connect opens successfully is appended here.
     */
    private List<QueryPanel> queryPanels = new LinkedList<QueryPanel>();
    /**
     * Created on first use and shared by open query, save query and save results, so each of those
     * dialogs starts in the directory the previous one used.
     */
    private JFileChooser fileChooser;
    /**
     * Named styles on the log document: bold timestamps and plain text, black for normal lines and
     * red for errors.
     */
    private Style styleTime;
    private Style styleText;
    private Style styleErrorTime;
    private Style styleErrorText;

    /** Creates new form MainWindow */
    public MainWindow() {
        // Must come first, because it creates txtLog, treServer and the other components that the
        // steps below configure.
        initComponents();

        // The 600 by 500 size is what the frame returns to when the user restores it from the
        // maximized state set next.
        setSize(new Dimension(600, 500));
        setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);
        this.validate();

        // The styles are added to the log pane's own document so appendToLog and appendErrorToLog
        // can pass them to insertString.
        StyledDocument styledDoc = txtLog.getStyledDocument();

        styleTime = styledDoc.addStyle("time", null);
        StyleConstants.setBold(styleTime, true);
        StyleConstants.setForeground(styleTime, Color.BLACK);

        styleText = styledDoc.addStyle("text", null);
        StyleConstants.setForeground(styleText, Color.BLACK);

        styleErrorTime = styledDoc.addStyle("errorTime", null);
        StyleConstants.setBold(styleErrorTime, true);
        StyleConstants.setForeground(styleErrorTime, Color.RED);

        styleErrorText = styledDoc.addStyle("errorText", null);
        StyleConstants.setForeground(styleErrorText, Color.RED);

        // A null root shows an empty tree until buildTree finds at least one database config file.
        treeModel = new DefaultTreeModel(null);
        treServer.setModel(treeModel);

        // The renderer is set on the JTree, not on the model, so it stays in effect when
        // tabQueriesStateChanged swaps models.
        treServer.setCellRenderer(new ServerTreeCellRenderer());

        // Any failure to load, not only a missing file, opens the options dialog; passing null as
        // the event is harmless because that handler never reads it. The configuration is then
        // written whether or not the dialog was accepted, and a write error here is only printed
        // to standard error.
        config = new Configuration();
        try {
            config.loadFromFile(configFile);
        } catch (Exception e) {
            mniOptionsActionPerformed(null);
            try {
                config.saveToFile(configFile);
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        // Without a server root there is no cfg directory to scan, so the tree stays empty until
        // the options dialog sets one.
        if (config.getServerRootDirectory() != null) {
            buildTree();
        }
    }

    /**
     * Lists the cfg directory under the server root for regular files ending in _cfg.xml and makes
     * one Database node per file under a single Local server root. For example, books_cfg.xml and
     * orders_cfg.xml give Database nodes named books and orders, in the order of Database's
     * natural ordering. Only treeModel changes, so the result shows in the JTree while the Log tab
     * is selected. If the directory is missing or nothing matches, the previous tree is left in
     * place rather than cleared.
     */
    private void buildTree() {
        File dir = new File(config.getServerRootDirectory() + File.separator + "cfg");
        if (!dir.exists()) {
            return;
        }
        File files[] = dir.listFiles(new FileFilter() {

            public boolean accept(File file) {
                // The isFile check skips directories whose names happen to end with the suffix.
                if (file.isFile() && file.getName().endsWith("_cfg.xml")) {
                    return true;
                }
                return false;
            }
        });

        // A TreeSet sorts by Database's natural ordering and keeps one entry where two names
        // compare as equal.
        TreeSet<Database> dbs = new TreeSet<Database>();
        for (File file : files) {
            String name = file.getName();
            // lastIndexOf strips only the final suffix: a file named x_cfg.xml_cfg.xml gives the
            // database name x_cfg.xml.
            name = name.substring(0, name.lastIndexOf("_cfg.xml"));
            dbs.add(new Database(name));
        }

        // With no matches the current root is kept as it is.
        if (dbs.size() > 0) {
            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(new Server("Local server"));
            for (Database db : dbs) {
                rootNode.add(new DefaultMutableTreeNode(db));
            }

            // reload tells the JTree to redraw from the new root so the new children appear.
            treeModel.setRoot(rootNode);
            treeModel.reload();
        }
    }

    /**
     * Returns the selected node's user object when it is a Database, otherwise null; the selection
     * is read from whichever model the tree shows at that moment. The three methods below follow
     * the same pattern for Document, Collection and Index.
     */
    private Database getSelectedDatabase() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treServer.getLastSelectedPathComponent();
        if (node == null) {
            return null;
        }
        Object obj = node.getUserObject();
        if (obj instanceof Database) {
            return (Database) obj;
        }
        return null;
    }

    /**
     * Used by the drop-document handler, which returns without asking when the selected node is
     * not a Document.
     */
    private Document getSelectedDocument() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treServer.getLastSelectedPathComponent();
        if (node == null) {
            return null;
        }
        Object obj = node.getUserObject();

        if (obj instanceof Document) {
            return (Document) obj;
        }
        return null;
    }

    /**
     * Used by the drop-collection handler; any other node type gives null.
     */
    private Collection getSelectedCollection() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treServer.getLastSelectedPathComponent();
        if (node == null) {
            return null;
        }
        Object obj = node.getUserObject();
        if (obj instanceof Collection) {
            return (Collection) obj;
        }
        return null;
    }

    /**
     * Used by the drop-index handler; any other node type gives null and the handler returns
     * without asking.
     */
    private Index getSelectedIndex() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treServer.getLastSelectedPathComponent();
        if (node == null) {
            return null;
        }
        Object obj = node.getUserObject();
        if (obj instanceof Index) {
            return (Index) obj;
        }
        return null;
    }

    /**
     * Looks one level up from the selected node: when a Document node hangs under a Collection
     * node that collection is returned, otherwise null, which the drop-document handler treats as
     * a document outside any collection. A node must be selected, which the handler ensures by
     * calling getSelectedDocument first.
     */
    private Collection getSelectedCollectionInSelectionDocument() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treServer.getLastSelectedPathComponent();


        if (node.getParent() == null) {
            return null;
        }

        // getParent returns a plain TreeNode, so the type is checked before the cast that reads
        // the user object.
        if (!(node.getParent() instanceof DefaultMutableTreeNode)) {
            return null;
        }

        Object obj = ((DefaultMutableTreeNode) node.getParent()).getUserObject();
        if (obj instanceof Collection) {
            return (Collection) obj;
        }
        return null;
    }

    /**
     * The Log tab holds a plain panel, so null here means the Log tab is selected. Several
     * handlers call through the result without a null check and depend on their items being
     * disabled while the Log tab is selected.
     */
    private QueryPanel getActiveQueryPanel() {
        Component c = tabQueries.getSelectedComponent();
        return c instanceof QueryPanel ? (QueryPanel) c : null;
    }

    /**
     * Opens a driver connection by building a Connection, wraps it in a new QueryPanel tab and
     * selects that tab. A DriverException from the connection or the panel is thrown before
     * addTab, so no tab is left behind; the failure is logged in red.
     */
    private void connect(String host, String database, String user, String password) {
        try {
            appendToLog("Connecting to " + database + " at " + host + "...\n");
            QueryPanel queryPanel = new QueryPanel(tabQueries, new Connection(host, database, user, password));
            queryPanels.add(queryPanel);
            // The icon path is relative, so Class.getResource resolves it inside this class's
            // package, which is the same fortax/icons folder that the absolute paths elsewhere
            // name.
            tabQueries.addTab(
                queryPanel.getTitle(),
                new javax.swing.ImageIcon(getClass().getResource("icons/queryDatabase.png")),
                queryPanel);
            appendToLog("Connected.\n");
            // addTab only selects a tab when it is the first one, so without this call the Log tab
            // would stay selected. Selecting fires tabQueriesStateChanged, which swaps in the
            // panel's tree and status bar.
            tabQueries.setSelectedComponent(queryPanel);
        } catch (DriverException de) {
            // Every run of whitespace, newlines included, becomes a single space so the driver
            // message stays on one log line.
            appendErrorToLog("Connection failed (" + de.getMessage().replaceAll("\\s+", " ") + ").\n");
        }
    }

    /**
     * Creates every Swing component and wires each menu item and button to its handler. The layout
     * puts the toolbars at the top, the server tree and the tab area in a split pane in the
     * middle, and the status bar at the bottom. Database, collection, document, index and query
     * actions start disabled, apart from Manage database, and the tree and tab listeners turn them
     * on.
     */
    private void initComponents() {
        jToolBar1 = new javax.swing.JToolBar();
        jButton1 = new javax.swing.JButton();
        pnlWindow = new javax.swing.JPanel();
        pnlToolbars = new javax.swing.JPanel();
        tbrServer = new javax.swing.JToolBar();
        btnStartServer = new javax.swing.JButton();
        btnStopServer = new javax.swing.JButton();
        tbrDatabase = new javax.swing.JToolBar();
        btnStartDB = new javax.swing.JButton();
        btnStopDB = new javax.swing.JButton();
        tbrConnection = new javax.swing.JToolBar();
        btnConnect = new javax.swing.JButton();
        btnDisconnect = new javax.swing.JButton();
        splQueries = new javax.swing.JSplitPane();
        pnlServer = new javax.swing.JPanel();
        sclServer = new javax.swing.JScrollPane();
        treServer = new javax.swing.JTree();
        pnlTabs = new javax.swing.JPanel();
        tabQueries = new javax.swing.JTabbedPane();
        pnlLog = new javax.swing.JPanel();
        sclLog = new javax.swing.JScrollPane();
        txtLog = new javax.swing.JTextPane();
        pnlStatus = new javax.swing.JPanel();
        lblStatus = new javax.swing.JLabel();
        pgsStatus = new javax.swing.JProgressBar();
        jMenuBar1 = new javax.swing.JMenuBar();
        mnuApplication = new javax.swing.JMenu();
        mniOptions = new javax.swing.JMenuItem();
        mniDatabaseSystemConfig = new javax.swing.JMenuItem();
        jSeparator8 = new javax.swing.JSeparator();
        mniExit = new javax.swing.JMenuItem();
        mnuServer = new javax.swing.JMenu();
        mniStartServer = new javax.swing.JMenuItem();
        mniStopServer = new javax.swing.JMenuItem();
        jSeparator7 = new javax.swing.JSeparator();
        mniManageUsers = new javax.swing.JMenuItem();
        mnuDatabase = new javax.swing.JMenu();
        mniCreateDB = new javax.swing.JMenuItem();
        mniDeleteDB = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        mniStartDB = new javax.swing.JMenuItem();
        mniStopDB = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JSeparator();
        mniConnect = new javax.swing.JMenuItem();
        mniDisconnect = new javax.swing.JMenuItem();
        jSeparator5 = new javax.swing.JSeparator();
        mniManageDatabase = new javax.swing.JMenuItem();
        mnuCollection = new javax.swing.JMenu();
        mniCreateColl = new javax.swing.JMenuItem();
        mniDropColl = new javax.swing.JMenuItem();
        mnuDocument = new javax.swing.JMenu();
        mniLoadDoc = new javax.swing.JMenuItem();
        mniDropDoc = new javax.swing.JMenuItem();
        mnuIndex = new javax.swing.JMenu();
        mniCreateIndex = new javax.swing.JMenuItem();
        mniDropIndex = new javax.swing.JMenuItem();
        mnuQuery = new javax.swing.JMenu();
        mniNewQuery = new javax.swing.JMenuItem();
        mniOpenQuery = new javax.swing.JMenuItem();
        mniSaveQuery = new javax.swing.JMenuItem();
        jSeparator6 = new javax.swing.JSeparator();
        mniExecuteQuery = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JSeparator();
        mniSaveResults = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JSeparator();
        mniClose = new javax.swing.JMenuItem();
        mnuHelp = new javax.swing.JMenu();
        mniAbout = new javax.swing.JMenuItem();

        jButton1.setText("jButton1");
        jToolBar1.add(jButton1);

        // EXIT_ON_CLOSE and the windowClosing listener both end the process; the frame runs its
        // listeners first, so exit is what actually stops it.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("SednaAdmin");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        pnlWindow.setLayout(new java.awt.BorderLayout());

        // Left alignment with zero gaps puts the three toolbars side by side with no space between
        // them.
        pnlToolbars.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        btnStartServer.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/startServer.png"))); // NOI18N
        btnStartServer.setToolTipText("Start the local Sedna server (governor)");
        btnStartServer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStartServerActionPerformed(evt);
            }
        });
        tbrServer.add(btnStartServer);

        btnStopServer.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/stopServer.png"))); // NOI18N
        btnStopServer.setToolTipText("Stop the local Sedna server (governor)");
        btnStopServer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStopServerActionPerformed(evt);
            }
        });
        tbrServer.add(btnStopServer);

        pnlToolbars.add(tbrServer);

        btnStartDB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/startDB.png"))); // NOI18N
        btnStartDB.setToolTipText("Start selected database");
        // Only treServerValueChanged turns this on, and only when a Database node is selected.
        btnStartDB.setEnabled(false);
        btnStartDB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStartDBActionPerformed(evt);
            }
        });
        tbrDatabase.add(btnStartDB);

        btnStopDB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/stopDB.png"))); // NOI18N
        btnStopDB.setToolTipText("Stop selected database");
        btnStopDB.setEnabled(false);
        btnStopDB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStopDBActionPerformed(evt);
            }
        });
        tbrDatabase.add(btnStopDB);

        pnlToolbars.add(tbrDatabase);

        btnConnect.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/connect.png"))); // NOI18N
        btnConnect.setToolTipText("Connect to a running database");
        // Like the database buttons, this is enabled only while a Database node is selected.
        btnConnect.setEnabled(false);
        btnConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnConnectActionPerformed(evt);
            }
        });
        tbrConnection.add(btnConnect);

        btnDisconnect.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/disconnect.png"))); // NOI18N
        btnDisconnect.setToolTipText("Disconnect");
        btnDisconnect.setEnabled(false);
        btnDisconnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDisconnectActionPerformed(evt);
            }
        });
        tbrConnection.add(btnDisconnect);

        pnlToolbars.add(tbrConnection);

        pnlWindow.add(pnlToolbars, java.awt.BorderLayout.NORTH);

        // Gives the tree 150 pixels; the tab area takes the remaining width.
        splQueries.setDividerLocation(150);

        pnlServer.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pnlServer.setLayout(new java.awt.BorderLayout());

        // A single click expands or collapses a node, instead of the default double click.
        treServer.setToggleClickCount(1);
        // Every selection change recomputes which actions are enabled for the kind of node
        // selected.
        treServer.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
            public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
                treServerValueChanged(evt);
            }
        });
        sclServer.setViewportView(treServer);

        pnlServer.add(sclServer, java.awt.BorderLayout.CENTER);

        splQueries.setLeftComponent(pnlServer);

        pnlTabs.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pnlTabs.setLayout(new java.awt.BorderLayout());

        // Fires whenever the selected tab changes, including when connect selects a new query tab.
        tabQueries.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                tabQueriesStateChanged(evt);
            }
        });

        pnlLog.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pnlLog.setLayout(new java.awt.BorderLayout());

        sclLog.setViewportView(txtLog);

        pnlLog.add(sclLog, java.awt.BorderLayout.CENTER);

        // Added first, so the Log tab is index 0 and is selected at start-up; getActiveQueryPanel
        // returns null for it because it is not a QueryPanel.
        tabQueries.addTab("Log", pnlLog);

        pnlTabs.add(tabQueries, java.awt.BorderLayout.CENTER);

        splQueries.setRightComponent(pnlTabs);

        pnlWindow.add(splQueries, java.awt.BorderLayout.CENTER);

        pnlStatus.setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // A 3-pixel horizontal gap separates the label and the progress bar;
        // tabQueriesStateChanged later replaces both with the active panel's own pair.
        pnlStatus.setLayout(new java.awt.BorderLayout(3, 0));

        pnlStatus.add(lblStatus, java.awt.BorderLayout.CENTER);

        pnlStatus.add(pgsStatus, java.awt.BorderLayout.EAST);

        pnlWindow.add(pnlStatus, java.awt.BorderLayout.SOUTH);

        getContentPane().add(pnlWindow, java.awt.BorderLayout.CENTER);

        mnuApplication.setMnemonic('M');
        mnuApplication.setText("Application");

        mniOptions.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/databaseSystemPath.png"))); // NOI18N
        mniOptions.setMnemonic('O');
        // Its handler also runs from the constructor when config.xml cannot be loaded.
        mniOptions.setText("Database system path...");
        mniOptions.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniOptionsActionPerformed(evt);
            }
        });
        mnuApplication.add(mniOptions);

        mniDatabaseSystemConfig.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/databaseSystemManage.png"))); // NOI18N
        mniDatabaseSystemConfig.setText("Database system config...");
        mniDatabaseSystemConfig.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniDatabaseSystemConfigActionPerformed(evt);
            }
        });
        mnuApplication.add(mniDatabaseSystemConfig);
        mnuApplication.add(jSeparator8);

        mniExit.setMnemonic('X');
        mniExit.setText("Exit");
        mniExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniExitActionPerformed(evt);
            }
        });
        mnuApplication.add(mniExit);

        jMenuBar1.add(mnuApplication);

        mnuServer.setMnemonic('S');
        mnuServer.setText("Server");
        mnuServer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuServerActionPerformed(evt);
            }
        });

        mniStartServer.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/startServer.png"))); // NOI18N
        mniStartServer.setText("Start");
        mniStartServer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniStartServerActionPerformed(evt);
            }
        });
        mnuServer.add(mniStartServer);

        mniStopServer.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/stopServer.png"))); // NOI18N
        mniStopServer.setText("Stop");
        mniStopServer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniStopServerActionPerformed(evt);
            }
        });
        mnuServer.add(mniStopServer);
        mnuServer.add(jSeparator7);

        mniManageUsers.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/user.png"))); // NOI18N
        mniManageUsers.setText("Manage users...");
        mniManageUsers.setEnabled(false);
        mniManageUsers.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniManageUsersActionPerformed(evt);
            }
        });
        mnuServer.add(mniManageUsers);

        jMenuBar1.add(mnuServer);

        mnuDatabase.setMnemonic('D');
        mnuDatabase.setText("Database");

        mniCreateDB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/createDB.png"))); // NOI18N
        mniCreateDB.setText("Create...");
        mniCreateDB.setEnabled(false);
        mniCreateDB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniCreateDBActionPerformed(evt);
            }
        });
        mnuDatabase.add(mniCreateDB);

        mniDeleteDB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/deleteDB.png"))); // NOI18N
        mniDeleteDB.setText("Delete...");
        mniDeleteDB.setEnabled(false);
        mniDeleteDB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniDeleteDBActionPerformed(evt);
            }
        });
        mnuDatabase.add(mniDeleteDB);
        mnuDatabase.add(jSeparator1);

        mniStartDB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/startDB.png"))); // NOI18N
        mniStartDB.setText("Start...");
        mniStartDB.setEnabled(false);
        mniStartDB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniStartDBActionPerformed(evt);
            }
        });
        mnuDatabase.add(mniStartDB);

        mniStopDB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/stopDB.png"))); // NOI18N
        mniStopDB.setText("Stop...");
        mniStopDB.setEnabled(false);
        mniStopDB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniStopDBActionPerformed(evt);
            }
        });
        mnuDatabase.add(mniStopDB);
        mnuDatabase.add(jSeparator2);

        mniConnect.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/connect.png"))); // NOI18N
        mniConnect.setText("Connect...");
        mniConnect.setEnabled(false);
        mniConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniConnectActionPerformed(evt);
            }
        });
        mnuDatabase.add(mniConnect);

        mniDisconnect.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/databaseManage.png"))); // NOI18N
        mniDisconnect.setText("Disconnect");
        mniDisconnect.setEnabled(false);
        mniDisconnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniDisconnectActionPerformed(evt);
            }
        });
        mnuDatabase.add(mniDisconnect);
        mnuDatabase.add(jSeparator5);

        mniManageDatabase.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/databaseManage.png"))); // NOI18N
        mniManageDatabase.setText("Manage database...");
        // Enabled from the start; its handler passes the active panel, which is null while the Log
        // tab is selected.
        mniManageDatabase.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniManageDatabaseActionPerformed(evt);
            }
        });
        mnuDatabase.add(mniManageDatabase);

        jMenuBar1.add(mnuDatabase);

        mnuCollection.setText("Collection");

        mniCreateColl.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/collection.png"))); // NOI18N
        mniCreateColl.setMnemonic('L');
        mniCreateColl.setText("Create collection...");
        mniCreateColl.setEnabled(false);
        mniCreateColl.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniCreateCollActionPerformed(evt);
            }
        });
        mnuCollection.add(mniCreateColl);

        mniDropColl.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/dropColl.png"))); // NOI18N
        mniDropColl.setText("Drop collection...");
        mniDropColl.setEnabled(false);
        mniDropColl.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniDropCollActionPerformed(evt);
            }
        });
        mnuCollection.add(mniDropColl);

        jMenuBar1.add(mnuCollection);

        mnuDocument.setText("Document");
        mnuDocument.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuDocumentActionPerformed(evt);
            }
        });

        mniLoadDoc.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/loadDoc.png"))); // NOI18N
        mniLoadDoc.setText("Load document...");
        mniLoadDoc.setEnabled(false);
        mniLoadDoc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniLoadDocActionPerformed(evt);
            }
        });
        mnuDocument.add(mniLoadDoc);

        mniDropDoc.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/dropDoc.png"))); // NOI18N
        mniDropDoc.setText("Drop document...");
        mniDropDoc.setEnabled(false);
        mniDropDoc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniDropDocActionPerformed(evt);
            }
        });
        mnuDocument.add(mniDropDoc);

        jMenuBar1.add(mnuDocument);

        mnuIndex.setText("Index");

        mniCreateIndex.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/indexAdd.png"))); // NOI18N
        mniCreateIndex.setText("Create index...");
        mniCreateIndex.setEnabled(false);
        mniCreateIndex.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniCreateIndexActionPerformed(evt);
            }
        });
        mnuIndex.add(mniCreateIndex);

        mniDropIndex.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/indexDelete.png"))); // NOI18N
        mniDropIndex.setText("Drop index...");
        mniDropIndex.setEnabled(false);
        mniDropIndex.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniDropIndexActionPerformed(evt);
            }
        });
        mnuIndex.add(mniDropIndex);

        jMenuBar1.add(mnuIndex);

        mnuQuery.setMnemonic('Q');
        mnuQuery.setText("Query");

        mniNewQuery.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/queryDatabase.png"))); // NOI18N
        mniNewQuery.setText("New query...");
        mniNewQuery.setEnabled(false);
        mniNewQuery.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniNewQueryActionPerformed(evt);
            }
        });
        mnuQuery.add(mniNewQuery);

        mniOpenQuery.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/open.png"))); // NOI18N
        mniOpenQuery.setMnemonic('O');
        mniOpenQuery.setText("Open...");
        mniOpenQuery.setEnabled(false);
        mniOpenQuery.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniOpenQueryActionPerformed(evt);
            }
        });
        mnuQuery.add(mniOpenQuery);

        mniSaveQuery.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/save.png"))); // NOI18N
        mniSaveQuery.setMnemonic('S');
        mniSaveQuery.setText("Save...");
        mniSaveQuery.setEnabled(false);
        mniSaveQuery.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniSaveQueryActionPerformed(evt);
            }
        });
        mnuQuery.add(mniSaveQuery);
        mnuQuery.add(jSeparator6);

        // F5 runs the active query; the accelerator acts only while tabQueriesStateChanged keeps
        // the item enabled, which is only on a query tab.
        mniExecuteQuery.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F5, 0));
        mniExecuteQuery.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/execute.png"))); // NOI18N
        mniExecuteQuery.setMnemonic('X');
        mniExecuteQuery.setText("Execute query");
        mniExecuteQuery.setEnabled(false);
        mniExecuteQuery.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniExecuteQueryActionPerformed(evt);
            }
        });
        mnuQuery.add(mniExecuteQuery);
        mnuQuery.add(jSeparator3);

        mniSaveResults.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/saveResults.png"))); // NOI18N
        mniSaveResults.setMnemonic('R');
        mniSaveResults.setText("Save results...");
        mniSaveResults.setEnabled(false);
        mniSaveResults.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniSaveResultsActionPerformed(evt);
            }
        });
        mnuQuery.add(mniSaveResults);
        mnuQuery.add(jSeparator4);

        mniClose.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fortax/icons/close.png"))); // NOI18N
        mniClose.setMnemonic('C');
        mniClose.setText("Close");
        mniClose.setEnabled(false);
        mniClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniCloseActionPerformed(evt);
            }
        });
        mnuQuery.add(mniClose);

        jMenuBar1.add(mnuQuery);

        mnuHelp.setText("Help");
        mnuHelp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuHelpActionPerformed(evt);
            }
        });

        mniAbout.setText("About...");
        mniAbout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mniAboutActionPerformed(evt);
            }
        });
        mnuHelp.add(mniAbout);

        jMenuBar1.add(mnuHelp);

        setJMenuBar(jMenuBar1);

        // pack sizes the frame to its contents; the constructor then sets an explicit size and
        // maximizes it.
        pack();
    }

    /**
     * Cancel gives null and an empty entry gives length 0; both are ignored, so only a non-empty
     * name reaches the active panel's createCollection.
     */
    private void mniCreateCollActionPerformed(java.awt.event.ActionEvent evt) {
        String coll = JOptionPane.showInputDialog(this, "Collection name", "Create collection", JOptionPane.QUESTION_MESSAGE);
        if (coll != null && coll.length() > 0) {
            getActiveQueryPanel().createCollection(coll);
        }
    }

    /**
     * The dialog gets this window and the active query panel, and Main.center positions it before
     * it is shown.
     */
    private void mniLoadDocActionPerformed(java.awt.event.ActionEvent evt) {
        LoadDocumentDialog ldd = new LoadDocumentDialog(this, getActiveQueryPanel());
        Main.center(ldd);
        ldd.showDialog();
    }

    /**
     * Each toolbar button forwards to the menu handler of the same action, so the two always
     * behave alike; the event is passed along, but no handler here reads it.
     */
    private void btnDisconnectActionPerformed(java.awt.event.ActionEvent evt) {
        mniDisconnectActionPerformed(evt);
    }

    private void btnConnectActionPerformed(java.awt.event.ActionEvent evt) {
        mniConnectActionPerformed(evt);
    }

    private void btnStopDBActionPerformed(java.awt.event.ActionEvent evt) {
        mniStopDBActionPerformed(evt);
    }

    private void btnStartDBActionPerformed(java.awt.event.ActionEvent evt) {
        mniStartDBActionPerformed(evt);
    }

    private void btnStopServerActionPerformed(java.awt.event.ActionEvent evt) {
        mniStopServerActionPerformed(evt);
    }

    private void btnStartServerActionPerformed(java.awt.event.ActionEvent evt) {
        mniStartServerActionPerformed(evt);
    }

    /**
     * The panel is dereferenced without a check, so this depends on the item being disabled while
     * the Log tab is selected.
     */
    private void mniExecuteQueryActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveQueryPanel().executeQuery();
    }

    /**
     * Runs se_smsd with the database name and rebuilds the tree after the tool's output ends. The
     * rebuild runs on the event thread.
     */
    private void mniStopDBActionPerformed(java.awt.event.ActionEvent evt) {
        Database db = getSelectedDatabase();
        if (db == null) {
            return;
        }

        executeBinary("se_smsd", db.getName(), new ExecutionListener() {

            public void afterExecution() {
                buildTree();
            }
        });
    }

    /**
     * Runs se_sm with the selected database's name as its one argument, then rebuilds the local
     * tree after the tool's output ends. Nothing runs unless a Database node is selected.
     */
    private void mniStartDBActionPerformed(java.awt.event.ActionEvent evt) {
        Database db = getSelectedDatabase();
        if (db == null) {
            return;
        }

        executeBinary("se_sm", db.getName(), new ExecutionListener() {

            public void afterExecution() {
                buildTree();
            }
        });
    }

    /**
     * Asks first; only a Yes answer runs se_ddb with the database name, and closing the dialog
     * counts as No. The tree is rebuilt after the tool's output ends.
     */
    private void mniDeleteDBActionPerformed(java.awt.event.ActionEvent evt) {
        Database db = getSelectedDatabase();
        if (db == null) {
            return;
        }

        if (JOptionPane.showConfirmDialog(
                this,
                "Delete database \"" + db.getName() + "\"?",
                "Delete database",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            executeBinary("se_ddb", db.getName(), new ExecutionListener() {

                public void afterExecution() {
                    buildTree();
                }
            });
        }
    }

    /**
     * Drops the document from its parent collection when its node sits under a Collection node,
     * otherwise as a standalone document. The drop runs through the active query panel and only
     * after a Yes answer.
     */
    private void mniDropDocActionPerformed(java.awt.event.ActionEvent evt) {
        Document doc = getSelectedDocument();
        if (doc == null) {
            return;
        }

        Collection coll = getSelectedCollectionInSelectionDocument();
        if (JOptionPane.showConfirmDialog(
                this,
                "Drop document \"" + doc.getName() + "\"?",
                "Drop document",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            if (coll == null) {
                getActiveQueryPanel().dropDocument(doc.getName());
            } else {
                getActiveQueryPanel().dropDocument(doc.getName(), coll.getName());
            }
        }
    }

    /**
     * Needs a selected Collection node and a Yes answer before dropCollection is called on the
     * active panel with the collection's name.
     */
    private void mniDropCollActionPerformed(java.awt.event.ActionEvent evt) {
        Collection coll = getSelectedCollection();
        if (coll == null) {
            return;
        }

        if (JOptionPane.showConfirmDialog(
                this,
                "Drop collection \"" + coll.getName() + "\"?",
                "Drop collection",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            getActiveQueryPanel().dropCollection(coll.getName());
        }
    }

    /**
     * A non-empty name runs se_cdb with it as the one argument; a name containing spaces stays a
     * single argument because the command is passed as an array, not as a shell line.
     */
    private void mniCreateDBActionPerformed(java.awt.event.ActionEvent evt) {
        String db = JOptionPane.showInputDialog(this, "Database name", "Create database", JOptionPane.QUESTION_MESSAGE);
        if (db != null && db.length() > 0) {
            executeBinary("se_cdb", db, new ExecutionListener() {

                public void afterExecution() {
                    buildTree();
                }
            });
        }
    }

    /**
     * True only on a query tab whose panel reports a live connection; the Log tab gives false.
     */
    private boolean hasActiveConnection() {
        QueryPanel queryPanel = getActiveQueryPanel();
        if (queryPanel != null && queryPanel.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Sets which actions are allowed for the kind of node selected. Server start and stop are
     * always enabled, and Manage users reflects the active tab's connection only at the moment of
     * selection. A cleared selection or an unrecognised node type leaves every item as it was.
     * tabQueriesStateChanged also sets Create collection, Load document and Disconnect, and turns
     * Create index off on the Log tab, so whichever handler ran last decides those.
     */
    private void treServerValueChanged(javax.swing.event.TreeSelectionEvent evt) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treServer.getLastSelectedPathComponent();
        if (node == null) {
            return;
        }
        Object obj = node.getUserObject();

        if (obj instanceof Server) {
            // A Server node allows only Create database besides the always-available server
            // controls.
            mniStartServer.setEnabled(true);
            mniStopServer.setEnabled(true);
            btnStartServer.setEnabled(true);
            btnStopServer.setEnabled(true);
            mniManageUsers.setEnabled(hasActiveConnection());
            mniCreateDB.setEnabled(true);
            mniDeleteDB.setEnabled(false);
            mniStartDB.setEnabled(false);
            mniStopDB.setEnabled(false);
            btnStartDB.setEnabled(false);
            btnStopDB.setEnabled(false);
            mniConnect.setEnabled(false);
            mniDisconnect.setEnabled(false);
            btnConnect.setEnabled(false);
            btnDisconnect.setEnabled(false);
            mniLoadDoc.setEnabled(false);
            mniDropDoc.setEnabled(false);
            mniCreateColl.setEnabled(false);
            mniDropColl.setEnabled(false);
            mniCreateIndex.setEnabled(false);
            mniDropIndex.setEnabled(false);

        } else if (obj instanceof Database) {
            // A Database node enables its lifecycle and connect actions; whether the query-tab
            // actions are enabled depends on which tab is selected.
            mniStartServer.setEnabled(true);
            mniStopServer.setEnabled(true);
            btnStartServer.setEnabled(true);
            btnStopServer.setEnabled(true);
            mniManageUsers.setEnabled(hasActiveConnection());
            mniCreateDB.setEnabled(false);
            mniDeleteDB.setEnabled(true);
            mniStartDB.setEnabled(true);
            mniStopDB.setEnabled(true);
            btnStartDB.setEnabled(true);
            btnStopDB.setEnabled(true);
            mniConnect.setEnabled(true);
            // These act on the active query tab, which the Log tab doesn't have.
            boolean activePanel = getActiveQueryPanel() != null;
            mniDisconnect.setEnabled(activePanel);
            btnConnect.setEnabled(true);
            btnDisconnect.setEnabled(activePanel);
            mniLoadDoc.setEnabled(activePanel);
            mniDropDoc.setEnabled(false);
            mniCreateColl.setEnabled(activePanel);
            mniDropColl.setEnabled(false);
            mniCreateIndex.setEnabled(activePanel);
            mniDropIndex.setEnabled(false);

        } else if (obj instanceof Index) {
            // An Index node allows only Drop index.
            mniStartServer.setEnabled(true);
            mniStopServer.setEnabled(true);
            btnStartServer.setEnabled(true);
            btnStopServer.setEnabled(true);
            mniManageUsers.setEnabled(hasActiveConnection());
            mniCreateDB.setEnabled(false);
            mniDeleteDB.setEnabled(false);
            mniStartDB.setEnabled(false);
            mniStopDB.setEnabled(false);
            btnStartDB.setEnabled(false);
            btnStopDB.setEnabled(false);
            mniConnect.setEnabled(false);
            mniDisconnect.setEnabled(false);
            btnConnect.setEnabled(false);
            btnDisconnect.setEnabled(false);
            mniLoadDoc.setEnabled(false);
            mniDropDoc.setEnabled(false);
            mniCreateColl.setEnabled(false);
            mniDropColl.setEnabled(false);
            mniCreateIndex.setEnabled(false);
            mniDropIndex.setEnabled(true);
        } else if (obj instanceof Indexes) {
            // An Indexes node allows only Create index, whichever tab is selected.
            mniStartServer.setEnabled(true);
            mniStopServer.setEnabled(true);
            btnStartServer.setEnabled(true);
            btnStopServer.setEnabled(true);
            mniManageUsers.setEnabled(hasActiveConnection());
            mniCreateDB.setEnabled(false);
            mniDeleteDB.setEnabled(false);
            mniStartDB.setEnabled(false);
            mniStopDB.setEnabled(false);
            btnStartDB.setEnabled(false);
            btnStopDB.setEnabled(false);
            mniConnect.setEnabled(false);
            mniDisconnect.setEnabled(false);
            btnConnect.setEnabled(false);
            btnDisconnect.setEnabled(false);
            mniLoadDoc.setEnabled(false);
            mniDropDoc.setEnabled(false);
            mniCreateColl.setEnabled(false);
            mniDropColl.setEnabled(false);
            mniCreateIndex.setEnabled(true);
            mniDropIndex.setEnabled(false);
        } else if (obj instanceof Collection) {
            // A Collection node allows Load document, Create collection and Drop collection,
            // without the active-panel check used in the Database branch.
            mniStartServer.setEnabled(true);
            mniStopServer.setEnabled(true);
            btnStartServer.setEnabled(true);
            btnStopServer.setEnabled(true);
            mniManageUsers.setEnabled(hasActiveConnection());
            mniCreateDB.setEnabled(false);
            mniDeleteDB.setEnabled(false);
            mniStartDB.setEnabled(false);
            mniStopDB.setEnabled(false);
            btnStartDB.setEnabled(false);
            btnStopDB.setEnabled(false);
            mniConnect.setEnabled(false);
            mniDisconnect.setEnabled(false);
            btnConnect.setEnabled(false);
            btnDisconnect.setEnabled(false);
            mniLoadDoc.setEnabled(true);
            mniDropDoc.setEnabled(false);
            mniCreateColl.setEnabled(true);
            mniDropColl.setEnabled(true);
            mniCreateIndex.setEnabled(false);
            mniDropIndex.setEnabled(false);
        } else if (obj instanceof Document) {
            // A Document node allows only Drop document.
            mniStartServer.setEnabled(true);
            mniStopServer.setEnabled(true);
            btnStartServer.setEnabled(true);
            btnStopServer.setEnabled(true);
            mniManageUsers.setEnabled(hasActiveConnection());
            mniCreateDB.setEnabled(false);
            mniDeleteDB.setEnabled(false);
            mniStartDB.setEnabled(false);
            mniStopDB.setEnabled(false);
            btnStartDB.setEnabled(false);
            btnStopDB.setEnabled(false);
            mniConnect.setEnabled(false);
            mniDisconnect.setEnabled(false);
            btnConnect.setEnabled(false);
            btnDisconnect.setEnabled(false);
            mniLoadDoc.setEnabled(false);
            mniDropDoc.setEnabled(true);
            mniCreateColl.setEnabled(false);
            mniDropColl.setEnabled(false);
            mniCreateIndex.setEnabled(false);
            mniDropIndex.setEnabled(false);
        }
    }

    /**
     * The Exit item and the window close both go through exit, which ends the JVM with status 0.
     */
    private void mniExitActionPerformed(java.awt.event.ActionEvent evt) {
        exit();
    }

    /**
     * Only an accepted dialog saves config.xml and rescans the cfg directory, so a changed server
     * root takes effect at once; a failed save skips the rescan and only prints the stack trace.
     */
    private void mniOptionsActionPerformed(java.awt.event.ActionEvent evt) {
        OptionsDialog dlg = new OptionsDialog(this, config);
        if (dlg.showDialog()) {
            try {
                config.saveToFile(configFile);
                buildTree();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Disconnects the active panel before removing its tab; removing the selected tab changes the
     * selection, which runs tabQueriesStateChanged again.
     */
    private void mniCloseActionPerformed(java.awt.event.ActionEvent evt) {
        QueryPanel qp = getActiveQueryPanel();
        qp.disconnect();
        tabQueries.remove(qp);
    }

    /**
     * Writes the active panel's result text to the chosen file; any exception is shown in an error
     * dialog with its message rather than propagated.
     */
    private void mniSaveResultsActionPerformed(java.awt.event.ActionEvent evt) {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }

        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                String results = getActiveQueryPanel().getResults();
                FileUtils.writeToFile(fileChooser.getSelectedFile(), results);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(
                        this,
                        "Unable to write query to file:\n" + e.getMessage(),
                        "Save query",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Writes the active panel's query text to the chosen file; any exception from reading the
     * panel or writing the file is shown in an error dialog with its message.
     */
    private void mniSaveQueryActionPerformed(java.awt.event.ActionEvent evt) {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }

        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                String query = getActiveQueryPanel().getQuery();
                FileUtils.writeToFile(fileChooser.getSelectedFile(), query);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(
                        this,
                        "Unable to write query to file:\n" + e.getMessage(),
                        "Save query",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Replaces the active panel's query text with the file's contents; nothing changes when the
     * chooser is cancelled or the read fails, because setQuery is only reached after a successful
     * read.
     */
    private void mniOpenQueryActionPerformed(java.awt.event.ActionEvent evt) {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }

        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                String query = FileUtils.readFromFile(fileChooser.getSelectedFile());
                getActiveQueryPanel().setQuery(query);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(
                        this,
                        "Unable to read query from file:\n" + e.getMessage(),
                        "Open query",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Keeps the query-tab actions, the tree and the status bar in step with the selected tab. On
     * the Log tab every query action is disabled and the local server tree is shown again; on a
     * query tab the tree shows that panel's model and the status bar shows the panel's label and
     * progress bar.
     */
    private void tabQueriesStateChanged(javax.swing.event.ChangeEvent evt) {
        QueryPanel qp = getActiveQueryPanel();
        boolean activePanel = qp != null;
        mniDisconnect.setEnabled(activePanel);
        btnDisconnect.setEnabled(activePanel);
        mniNewQuery.setEnabled(activePanel);
        mniOpenQuery.setEnabled(activePanel);
        mniSaveQuery.setEnabled(activePanel);
        mniCreateColl.setEnabled(activePanel);
        mniLoadDoc.setEnabled(activePanel);
        mniExecuteQuery.setEnabled(activePanel);
        mniSaveResults.setEnabled(activePanel);
        mniClose.setEnabled(activePanel);

        // Create index is only turned off here; turning it back on is left to
        // treServerValueChanged.
        if (!activePanel) {
            mniCreateIndex.setEnabled(false);
            treServer.setModel(treeModel);
            return;
        }

        treServer.setModel(qp.getTreeModel());
        // removeAll and add change the panel's children, so revalidate and repaint are needed
        // before the new label and progress bar appear.
        pnlStatus.removeAll();
        pnlStatus.add(qp.getLabel(), BorderLayout.CENTER);
        pnlStatus.add(qp.getProgressBar(), BorderLayout.EAST);
        pnlStatus.revalidate();
        pnlStatus.repaint();
    }

    /**
     * Opens another connection with the active tab's host, database, user and password, which
     * gives a new query tab on the same database.
     */
    private void mniNewQueryActionPerformed(java.awt.event.ActionEvent evt) {
        Connection conn = getActiveQueryPanel().getConnection();
        connect(conn.getHost(), conn.getDatabase(), conn.getUser(), conn.getPassword());
    }

    /**
     * The tab stays open after disconnecting; only Close removes it.
     */
    private void mniDisconnectActionPerformed(java.awt.event.ActionEvent evt) {
        QueryPanel qp = getActiveQueryPanel();
        qp.disconnect();
    }

    /**
     * After OK the configuration is saved before connecting, so it is written even when the
     * connection then fails.
     */
    private void mniConnectActionPerformed(java.awt.event.ActionEvent evt) {
        ConnectionDialog dialog = new ConnectionDialog(this, config);
        if (dialog.showDialog()) {
            try {
                config.saveToFile(configFile);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            host = dialog.getHost();
            database = dialog.getDatabase();
            user = dialog.getUser();
            password = dialog.getPassword();
            connect(host, database, user, password);
        }
    }

    /**
     * Disables Create database at once rather than after the tool finishes; the tree is rebuilt
     * once se_stop's output ends.
     */
    private void mniStopServerActionPerformed(java.awt.event.ActionEvent evt) {
        // An empty params string adds no argument.
        executeBinary("se_stop", "", new ExecutionListener() {

            public void afterExecution() {
                buildTree();
            }
        });
        mniCreateDB.setEnabled(false);
    }

    /**
     * Single exit point shared by the Exit item and the window close.
     */
    private void exit() {
        System.exit(0);
    }

    /**
     * Writes a bold "[HH:mm:ss.SSS] " prefix, then the text. Callers supply the trailing newline.
     * Moving the caret to the end keeps the newest line scrolled into view. A call from another
     * thread writes later on the event thread.
     */
    public void appendToLog(final String text) {
        // Because calls from other threads are re-posted, the timestamp records when the event
        // thread ran the append, not when the worker called it; invokeLater keeps one thread's
        // calls in order.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> appendToLog(text));
            return;
        }
        StyledDocument doc = txtLog.getStyledDocument();
        try {
            doc.insertString(doc.getLength(), "[" + timeFormat.format(new Date()) + "] ", styleTime);
            doc.insertString(doc.getLength(), text, styleText);
            txtLog.setCaretPosition(doc.getLength());
        } catch (BadLocationException ble) {
            ble.printStackTrace();
        }
    }

    /**
     * Collapses whitespace in the exception message, e.g. "Connect" with "no\n server" gives
     * "Connect (no server)." and ends the line.
     */
    public void appendErrorToLog(String text, Exception e) {
        appendErrorToLog(text + " (" + e.getMessage().replaceAll("\\s+", " ") + ").\n");
    }

    /**
     * Same steps as appendToLog but with the red styles; the text is written as given, so callers
     * add the newline.
     */
    public void appendErrorToLog(final String text) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> appendErrorToLog(text));
            return;
        }
        StyledDocument doc = txtLog.getStyledDocument();
        try {
            doc.insertString(doc.getLength(), "[" + timeFormat.format(new Date()) + "] ", styleErrorTime);
            doc.insertString(doc.getLength(), text, styleErrorText);
            txtLog.setCaretPosition(doc.getLength());
        } catch (BadLocationException ble) {
            ble.printStackTrace();
        }
    }

    /**
     * Runs the command with params as its arguments on a new thread so the window stays
     * responsive. Standard error is collected on a thread of its own while standard output is
     * logged, and logged after it, so error lines always appear after all normal lines. The listener runs later on the event thread, only when both streams have
     * closed without an exception. If any exception occurs, only its message is logged and the
     * listener is skipped. The process exit code is never consulted.
     */
    private void execute(String command, String[] params, final ExecutionListener listener) {
        // The command comes first, then the parameters: with params {"a", "b"} the array is
        // {command, "a", "b"}, and with no params it holds only the command.
        final String[] commandLine = new String[params.length + 1];
        commandLine[0] = command;
        System.arraycopy(params, 0, commandLine, 1, params.length);
        new Thread() {

            @Override
            public void run() {
                try {
                    // The String[] form of exec passes each element as one argument with no shell,
                    // so spaces and quotes inside a parameter are neither split nor interpreted.
                    Process p = Runtime.getRuntime().exec(commandLine);
                    // Draining standard error in parallel keeps the process from blocking on a
                    // full error pipe while this thread reads standard output; readAllBytes
                    // returns only when that stream closes.
                    FutureTask<byte[]> errors = new FutureTask<byte[]>(p.getErrorStream()::readAllBytes);
                    new Thread(errors).start();
                    BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    // Each line is logged as soon as it is read, decoded with the platform default
                    // charset, and the newline that readLine removed is added back.
                    while ((line = input.readLine()) != null) {
                        appendToLog(line + "\n");
                    }
                    input.close();

                    // get blocks until the error thread reaches end of stream; a failure there
                    // surfaces as an ExecutionException and goes to the catch below.
                    input = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(errors.get())));
                    while ((line = input.readLine()) != null) {
                        appendErrorToLog(line + "\n");
                    }
                    input.close();

                    if (listener != null) {
                        // Posted after the output lines' own invokeLater calls, so the listener
                        // runs after those lines are in the log.
                        SwingUtilities.invokeLater(listener::afterExecution);
                    }
                } catch (Exception e) {
                    // Logged in red, and the listener is not called.
                    appendErrorToLog(e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Runs the tool with no follow-up action after its output ends.
     */
    private void executeBinary(String name, String params) {
        executeBinary(name, params, null);
    }

    /**
     * Runs the tool with params as its one argument, or none when params is empty.
     */
    private void executeBinary(String name, String params, ExecutionListener listener) {
        executeBinary(name, params.isEmpty() ? new String[0] : new String[] {params}, listener);
    }

    /**
     * When getSO() returns LINUX, the program is "<root>/bin/./<name>". For any other value it is
     * "<root>\bin\<name>.exe". For example, root /opt/sedna, name se_sm and params {"books"} run
     * "/opt/sedna/bin/./se_sm" with the one argument "books". The Manage database dialog runs its
     * tool through here too.
     */
    void executeBinary(String name, String[] params, ExecutionListener listener) {
        if (config.getSO() == Configuration.LINUX) {
            execute(
                    config.getServerRootDirectory()
                    + File.separator + "bin"
                    + File.separator + "./" + name, params, listener);
        } else {
            execute(
                    config.getServerRootDirectory()
                    + File.separator + "bin"
                    + File.separator + name + ".exe", params, listener);
        }
    }

    /**
     * Runs se_gov with no arguments and enables Create database straight away without waiting for
     * the tool; the tree is rebuilt after its output ends.
     */
    private void mniStartServerActionPerformed(java.awt.event.ActionEvent evt) {
        executeBinary("se_gov", "", new ExecutionListener() {

            public void afterExecution() {
                buildTree();
            }
        });
        mniCreateDB.setEnabled(true);
    }

    /**
     * Registered in initComponents and does nothing.
     */
    private void mnuDocumentActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * The dialog receives this window and the active query panel, which is null while the Log tab
     * is selected.
     */
    private void mniCreateIndexActionPerformed(java.awt.event.ActionEvent evt) {
        CreateIndexDialog cid = new CreateIndexDialog(this, getActiveQueryPanel());
        Main.center(cid);
        cid.showDialog();
    }

    /**
     * Needs a selected Index node and a Yes answer; the drop goes through the active panel using
     * the index name alone.
     */
    private void mniDropIndexActionPerformed(java.awt.event.ActionEvent evt) {
        Index ind = getSelectedIndex();
        if (ind == null) {
            return;
        }

        if (JOptionPane.showConfirmDialog(
                this,
                "Drop index \"" + ind.getName() + "\"?",
                "Drop index",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            getActiveQueryPanel().dropIndex(ind.getName());
        }

    }

    /**
     * Runs from the window listener before the frame's own EXIT_ON_CLOSE handling, so exit is
     * called here first.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        exit();
    }

    private void mnuHelpActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * AboutDialog is built without an owner frame and is positioned by Main.center before it is
     * shown.
     */
    private void mniAboutActionPerformed(java.awt.event.ActionEvent evt) {
        AboutDialog dialog = new AboutDialog();
        Main.center(dialog);
        dialog.setVisible(true);
    }

    /**
     * The dialog gets this window and the active query panel.
     */
    private void mniManageUsersActionPerformed(java.awt.event.ActionEvent evt) {
        ManageUsersDialog dialog = new ManageUsersDialog(this, getActiveQueryPanel());
        Main.center(dialog);
        dialog.setVisible(true);
    }

    /**
     * Always enabled; the dialog gets the active panel, which is null while the Log tab is
     * selected.
     */
    private void mniDatabaseSystemConfigActionPerformed(java.awt.event.ActionEvent evt) {
        ManageSystemDatabaseDialog dialog = new ManageSystemDatabaseDialog(this, getActiveQueryPanel());
        Main.center(dialog);
        dialog.setVisible(true);
    }

    /**
     * Passes this window and the active query panel to the dialog.
     */
    private void mniManageDatabaseActionPerformed(java.awt.event.ActionEvent evt) {
        ManageDatabaseDialog dialog = new ManageDatabaseDialog(this, getActiveQueryPanel());
        Main.center(dialog);
        dialog.setVisible(true);
    }

    private void mnuServerActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Returns the live instance, not a copy; this class writes it to config.xml in the constructor
     * and after the options and connect dialogs.
     */
    public Configuration getConfig() {
        return config;
    }

    /**
     * Called once an external tool's output streams have both closed. It runs later on the event
     * thread.
     */
    private interface ExecutionListener {

        /**
         * Handlers in this class implement it to rebuild the local tree with buildTree.
         */
        public void afterExecution();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton btnConnect;
    private javax.swing.JButton btnDisconnect;
    private javax.swing.JButton btnStartDB;
    private javax.swing.JButton btnStartServer;
    private javax.swing.JButton btnStopDB;
    private javax.swing.JButton btnStopServer;
    private javax.swing.JButton jButton1;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JSeparator jSeparator4;
    private javax.swing.JSeparator jSeparator5;
    private javax.swing.JSeparator jSeparator6;
    private javax.swing.JSeparator jSeparator7;
    private javax.swing.JSeparator jSeparator8;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JLabel lblStatus;
    private javax.swing.JMenuItem mniAbout;
    private javax.swing.JMenuItem mniClose;
    private javax.swing.JMenuItem mniConnect;
    private javax.swing.JMenuItem mniCreateColl;
    private javax.swing.JMenuItem mniCreateDB;
    private javax.swing.JMenuItem mniCreateIndex;
    private javax.swing.JMenuItem mniDatabaseSystemConfig;
    private javax.swing.JMenuItem mniDeleteDB;
    private javax.swing.JMenuItem mniDisconnect;
    private javax.swing.JMenuItem mniDropColl;
    private javax.swing.JMenuItem mniDropDoc;
    private javax.swing.JMenuItem mniDropIndex;
    private javax.swing.JMenuItem mniExecuteQuery;
    private javax.swing.JMenuItem mniExit;
    private javax.swing.JMenuItem mniLoadDoc;
    private javax.swing.JMenuItem mniManageDatabase;
    private javax.swing.JMenuItem mniManageUsers;
    private javax.swing.JMenuItem mniNewQuery;
    private javax.swing.JMenuItem mniOpenQuery;
    private javax.swing.JMenuItem mniOptions;
    private javax.swing.JMenuItem mniSaveQuery;
    private javax.swing.JMenuItem mniSaveResults;
    private javax.swing.JMenuItem mniStartDB;
    private javax.swing.JMenuItem mniStartServer;
    private javax.swing.JMenuItem mniStopDB;
    private javax.swing.JMenuItem mniStopServer;
    private javax.swing.JMenu mnuApplication;
    private javax.swing.JMenu mnuCollection;
    private javax.swing.JMenu mnuDatabase;
    private javax.swing.JMenu mnuDocument;
    private javax.swing.JMenu mnuHelp;
    private javax.swing.JMenu mnuIndex;
    private javax.swing.JMenu mnuQuery;
    private javax.swing.JMenu mnuServer;
    private javax.swing.JProgressBar pgsStatus;
    private javax.swing.JPanel pnlLog;
    private javax.swing.JPanel pnlServer;
    /**
     * tabQueriesStateChanged replaces its children with the active panel's label and progress bar,
     * so lblStatus and pgsStatus are shown only until a query tab is first selected.
     */
    private javax.swing.JPanel pnlStatus;
    private javax.swing.JPanel pnlTabs;
    private javax.swing.JPanel pnlToolbars;
    private javax.swing.JPanel pnlWindow;
    private javax.swing.JScrollPane sclLog;
    private javax.swing.JScrollPane sclServer;
    private javax.swing.JSplitPane splQueries;
    /**
     * Tab 0 is the Log panel; in this class only connect adds tabs after it, each one a
     * QueryPanel.
     */
    private javax.swing.JTabbedPane tabQueries;
    private javax.swing.JToolBar tbrConnection;
    private javax.swing.JToolBar tbrDatabase;
    private javax.swing.JToolBar tbrServer;
    /**
     * Shows treeModel while the Log tab is selected and the selected QueryPanel's own model
     * otherwise.
     */
    private javax.swing.JTree treServer;
    /**
     * Only appendToLog and appendErrorToLog write to it, and both do so on the event thread.
     */
    private javax.swing.JTextPane txtLog;
    // End of variables declaration
}
