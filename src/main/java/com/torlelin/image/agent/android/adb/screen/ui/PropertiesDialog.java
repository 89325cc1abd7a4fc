/*
 * Provides a non-modal spy dialog that shows a device screen's dump as a tree, next to a table of
 * the selected node's properties, and builds XPath locators from selected table rows. The
 * constructor and reload both create the widgets, lay them out and attach listeners, in that
 * order. The DumpSelector reports changes through onSelected and onRefreshed: the first updates
 * selectedDump, the table and the tree selection, and the second rebuilds the tree. Text in
 * xPathField is searched through applyXPathText, and results reach the DeviceScreenPanel through
 * refreshElements and repaintSpy. Fields are package-private because helper listener classes such
 * as AddToFilterAction read and change them directly.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.dumptree.DumpTreeNode;
import com.torlelin.image.ProjectProvider;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.image.locator.SelectionListener;
import com.torlelin.imagestudio.command.Command2;
import com.torlelin.imagestudio.command.CommandFactory;
import com.torlelin.imagestudio.model.XPathUtils;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.BaseDialog;
import imagestudio.FileChooserFactory;
import imagestudio.SpyPopupWindow;
import imagestudio.actions.ActionRecorder;
import imagestudio.app.widget.infra.StyledTable;
import imagestudio.lnf.LookAndFeelTheme;
import imagestudio.scriptbuilder.ScriptBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

public class PropertiesDialog extends BaseDialog implements
        SelectionListener {

    /**
     * Fixed when the class loads: ":=" in automation mode, otherwise "=". Generated text starts
     * with "xpath" plus this operator, and applyXPathText and AddToFilterAction remove exactly
     * that prefix.
     */
    public static final String ASSIGN_OPERATOR = (com.torlelin.application.StudioConfig.automationMode ? ":=" : "=");
    private static String TITLE = "Object Properties Spy";
    JPopupMenu popupMenu = null;
    SpyPopupWindow popupDialog;
    JTable table;
    private JLabel hierarchyLabel;
    /**
     * closeWindow makes every non-null node in this list visible again before disposing the
     * dialog.
     */
    ArrayList<DumpNode> dumps;
    JTree tree;
    private JButton closeButton;
    JCheckBox showHidden;
    private JButton aboutButton;
    private JButton layoutButton;
    static Logger _log = Logger.getLogger(PropertiesDialog.class);
    ProjectProvider dumpSource;

    /**
     * The XPath field, search field, labels, buttons and combo are created once here, so they
     * survive reload; the table, tree and menu are rebuilt each time.
     */
    BracketTextPane xPathField = new PromptTextField(this);
    JLabel rowCountLabel = new JLabel("- / -");
    JTextField searchField = new IndexTextField(this, "");
    JButton previousButton = new DialogButton(this, "<");
    JButton nextButton = new PropertiesButton(this, ">");
    /**
     * When non-null, refreshElements sends these nodes instead of running a new search;
     * applyXPathText resets this to null when the field is empty.
     */
    DumpNode[] searchResults = null;
    int hiddenCount;
    JComboBox<SearchFilterType> elementTypeCombo = new FilterTypeComboBox(
            this, SearchFilterType.values());
    JLabel statusLabel = new TruncatingLabel(this, " ");
    DumpNode selectedDump = null;
    DumpSelector dumpProvider = null;
    AbstractDevice device;
    JMenu addCommandMenu;
    JMenuItem copyItem;
    JMenuItem copyXPathItem;
    JMenuItem addFilterItem;
    JMenuItem addLayoutItem;
    /**
     * Is true only while onSelected calls setSelectionRow on the tree.
     */
    boolean ignoreSelection = false;

    Map<String, Object> propertiesMap = new HashMap<String, Object>();

    public PropertiesDialog(Frame owner,DumpSelector dumpSelector,AbstractDevice device, ProjectProvider deviceSource) {
        super(owner, false);
        // Only queues a task through invokeLater, so the navigation update runs later on the event
        // thread, not during construction.
        updateResultNavigation(null);
        dumpSource = deviceSource;
        setTitle(TITLE);

        this.device = device;

        this.dumpProvider = dumpSelector;
        if (dumpSelector != null) {
            // Starting from the root lets createTree build the whole dump. With a null selector,
            // selectedDump stays null and the tree gets an empty root.
            this.selectedDump = dumpSelector.getRoot();
        }

        // The order matters: layoutComponents and initListeners use the table and tree that
        // initComponents creates.
        initComponents();
        layoutComponents();
        initListeners();

        getOwner().setIconImage(ActionRecorder.getIcon("/imagestudio/resources/ico_spy").getImage());
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        // The minimum size is applied on every show, before the selection is reset.
        setMinimumSize(new Dimension(470, 470));
        // Needs the tree that initComponents builds.
        resetSelection();
    }

    private void resetSelection() {
        // Select the root in the tree explicitly.

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel()
                .getRoot();
        TreePath rootPath = new TreePath(root.getPath());
        tree.setSelectionPath(rootPath);
        tree.scrollPathToVisible(rootPath);

        // This will populate the table with properties from the current dump.
        ((AbstractTableModel) table.getModel()).fireTableDataChanged();
    }

    /**
     * Mirrors the DumpNode hierarchy recursively into Swing tree nodes. Each tree node holds its
     * DumpNode as the user object. The method is synchronized on the class, so concurrent fills
     * run one at a time. For a null dumpNode it stores null and keeps any existing children.
     */
    public synchronized static void populateTree(DumpNode dumpNode,
                                                 DefaultMutableTreeNode defaultMutableTreeNode) {

        defaultMutableTreeNode.setUserObject(dumpNode);

        if (dumpNode != null) {
            // Clearing the children first stops a repeated fill of the same node from adding
            // duplicate children.
            defaultMutableTreeNode.removeAllChildren();
            for (DumpNode aDumpNode : dumpNode.getChildren()) {
                DefaultMutableTreeNode newNode = new DefaultMutableTreeNode();
                defaultMutableTreeNode.add(newNode);
                populateTree(aDumpNode, newNode);
            }
        }
    }

    private String getXPath() {
        final int[] rows = table.getSelectedRows();
        if (rows == null || rows.length == 0) {
            return null;
        }
        if (table.getSelectedRow() < 0) {
            return null;
        }
        final StringBuilder b = new StringBuilder();
        b.append("xpath").append(ASSIGN_OPERATOR).append("//*[");
        for (int i = 0; i < rows.length; i++) {
            if (i != 0) {
                b.append(" and ");
            }
            String strInQuotes = XPathUtils
                    .generateConcatForXPath(table.getValueAt(-(rows[i] + 2), 1)
                            .toString());

            b.append("@").append(table.getValueAt(rows[i], 0));
            b.append("=").append(strInQuotes);
        }
        b.append("]");
        return b.toString();
    }

    /**
     * A single selected row gives an unquoted name=value pair with no "xpath" prefix. Two or more
     * rows fall back to the full predicate from getXPath.
     */
    private String getSelectedPath() {
        int row = table.getSelectedRow();

        String path = String.valueOf(table.getValueAt(row, 0)
                + "="
                + table.getValueAt(-(row + 2), 1));

        if (table.getSelectedRowCount() > 1) {
            path = getXPath();
        }
        return path;
    }

    /**
     * removeIframe runs over the whole built expression; a null result from getXPath is returned
     * unchanged.
     */
    final String getCleanXPath() {
        String xPath = getXPath();
        if (xPath != null) {
            xPath = HybridWebElement.removeIframe(xPath);
        }
        return xPath;
    }

    private void initComponents() {
        setTitle(TITLE);

        table = new StyledTable();
        table.getTableHeader().setBackground(panelBackground);
        table.setBackground(panelBackground);
        table.setModel(new PropertiesTableModel(this));

        // Create a popup menu for the table
        popupMenu = new JPopupMenu();

        TableColumnModel columnModel = table.getColumnModel();
        // Fixes the property-name column at 120 pixels so it cannot be resized.
        columnModel.getColumn(0).setPreferredWidth(120);
        columnModel.getColumn(0).setMaxWidth(120);
        columnModel.getColumn(0).setResizable(false);

        table.setFillsViewportHeight(true);
        table.setDefaultRenderer(Object.class, StyledTable.DEFAULT_RENDERER);

        dumps = new ArrayList<DumpNode>();
        hierarchyLabel = new JLabel("Hierarchy");

        createTree();

        copyItem = new JMenuItem("Copy");
        copyItem.addActionListener(new CopySelectedPropertyAction(this));
        popupMenu.add(copyItem);


        copyXPathItem = new JMenuItem("Copy XPath");
        copyXPathItem.addActionListener(new CopyXPathAction(this));
        popupMenu.add(copyXPathItem);

        addFilterItem = new JMenuItem("Add to Filter");
        addFilterItem.addActionListener(new AddToFilterAction(this));
        popupMenu.add(addFilterItem);

        addLayoutItem = new JMenuItem("Add to Layout");
        addLayoutItem.addActionListener(new AddToLayoutAction(this));
        popupMenu.add(addLayoutItem);
        // Stays disabled until showAddLayoutDialog enables it; resetState disables it again.
        addLayoutItem.setEnabled(false);

        addCommandMenu = new JMenu("Add command");
        popupMenu.add(addCommandMenu);

        // Must run after addCommandMenu exists, because the items are added to it.
        addCommandItems();

        aboutButton = new JButton();
        final ImageIcon icon = ActionRecorder
                .getIcon("/imagestudio/resources/AboutAction");
        aboutButton.setIcon(icon);
        aboutButton.setToolTipText("About XPath");

        layoutButton = new JButton("Layout");
        layoutButton.setToolTipText("Edit Layout validation configurations");
        closeButton = new JButton("Close");

        showHidden = new JCheckBox("Show hidden");
        showHidden.setSelected(true);
        showHidden.setForeground(Color.BLACK);
    }

    private void addCommandItems() {
        CommandFactory f = CommandFactory.getInstance();
        // Each template command is built with empty strings. createAddCommandItem takes its menu
        // label from command.getName() and passes the command to AddCommandAction.
        Command2 command = f.createClick("", "", 0, 1);
        JMenuItem clickItem = createAddCommandItem(command, "Element");
        addCommandMenu.add(clickItem);

        command = f.createWaitForElement("", "", 0, 10000);
        JMenuItem waitItem = createAddCommandItem(command, "Element");
        addCommandMenu.add(waitItem);

        command = f.createVerifyElementFound("", "", 0);
        JMenuItem verifyItem = createAddCommandItem(command, "Element");
        addCommandMenu.add(verifyItem);

        command = f.createElementSendText("", "", 0, "");
        JMenuItem sendTextItem = createAddCommandItem(command, "Element");
        addCommandMenu.add(sendTextItem);

        // The list-select item appears only outside tmOnlyMode, and it uses "ElementLocator"
        // instead of "Element".
        if (!com.torlelin.application.StudioConfig.tmOnlyMode) {
            command = f.createElementListSelect("", "", 0, false);
            JMenuItem listItem = createAddCommandItem(command, "ElementLocator");
            addCommandMenu.add(listItem);
        }
    }

    private JMenuItem createAddCommandItem(Command2 command, String remote) {
        String name = command.getName();
        JMenuItem item = new JMenuItem(name);
        item.addActionListener(new AddCommandAction(this, name, command, remote));
        return item;
    }

    final String getCopyText() {

        // Stays true when no row is selected or when selectedDump has no such property.
        boolean isPropExists = true;

        // Each condition guards the next, so a negative row or a missing key never reaches the
        // lookup or the isEnabled call.
        if ((table.getSelectedRow() >= 0) && (table.getValueAt(table.getSelectedRow(), 0) != null) && (selectedDump.getProperties().get(table.getValueAt(table.getSelectedRow(), 0)) != null)) {
            isPropExists = selectedDump.getProperties().get(table.getValueAt(table.getSelectedRow(), 0)).isEnabled();
        }

        String toCopy;
        // Copies the cleaned full XPath when the root is clickable or the selected property is
        // disabled. Otherwise it copies the simpler result of getSelectedPath, for example
        // name=value for one row.
        if (dumpProvider.getRoot().isClickable() || !isPropExists) {
            toCopy = getCleanXPath();
        } else {
            toCopy = getSelectedPath();
        }
        return toCopy;
    }

    /**
     * Does nothing unless there is a device, the device has a state and dumpSource is a
     * DeviceScreenPanel. When there are no search results, it finds every node under the root, or
     * only nodes with top='true' when Show hidden is unchecked.
     */
    public void refreshElements() {
        if (device != null) {
            if (device.getDeviceState() != null) {
                if (dumpSource instanceof DeviceScreenPanel) {
                    DumpNode[] dumpNodeArr = searchResults;
                    if (dumpNodeArr == null) {
                        String xpath = showHidden.isSelected() ? "//*" : "//*[@top='true']";
                        ElementFinder elementFinderService = ElementFinder.getInstance();
                        dumpNodeArr = elementFinderService.findArray(xpath, dumpProvider.getRoot(), true, true);
                    }
                    DeviceScreenPanel gManager = (DeviceScreenPanel) dumpSource;
                    gManager.extractElements(dumpNodeArr);
                }
            }
        }
    }

    private void createTree() {

        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
        populateTree(selectedDump, rootNode);

        tree = new JTree(rootNode);
        tree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);

        if (selectedDump != null) {
            // Hides a virtual root so its children appear as top-level rows. With a null
            // selectedDump, the root stays visible.
            tree.setRootVisible(!selectedDump.isVirtualRoot());
        }

        try {
            // getRowCount is read on each pass, and expanding row i adds rows below it, so the
            // loop reaches nested rows and opens the whole tree.
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
        } catch (Exception e) {
            // No problem here.
        }

        tree.setBorder(BorderFactory.createEmptyBorder(5, 7, 5, 5));
        DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) tree
                .getCellRenderer();

        // These icons apply only until initListeners replaces this renderer with a
        // NodeIconRenderer.
        renderer.setOpenIcon(ActionRecorder.getIcon("/imagestudio/resources/tree-folder"));
        renderer.setClosedIcon(ActionRecorder.getIcon("/imagestudio/resources/tree-folder"));
        renderer.setLeafIcon(ActionRecorder.getIcon("/imagestudio/resources/tree-file"));

        tree.addMouseListener(new TreePopupListener(this));

    }

    /**
     * Does nothing unless there is a device and dumpSource is a DeviceScreenPanel.
     */
    final void repaintSpy() {
        if (device != null) {
            DeviceScreenPanel gManager = dumpSource instanceof DeviceScreenPanel ? (DeviceScreenPanel) dumpSource : null;
            if (gManager != null) {
                gManager.repaint();
            }
        }
    }

    private void layoutComponents() {
        /* ---------- Dialog ---------- */
        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setBorder(contentBorder);
        contentPane.setLayout(new BorderLayout());

        // The split pane takes all spare height, and the toolbar sits below it at its natural
        // height, after a gap.
        FormLayout dummyLayout = new FormLayout(
                "default:grow",
                "fill:default:grow, $ugap, default");
        JPanel dummy = new JPanel(dummyLayout);
        dummy.add(createSplitPane(), CC.xy(1, 1));
        dummy.add(createToolbar(), CC.xy(1, 3));
        contentPane.add(dummy, BorderLayout.CENTER);

        /* ---------- Buttons ---------- */
        FormLayout buttonLayout = new FormLayout(
                "default,2dlu,default, 7dlu:grow, $button",
                "pref");

        JPanel buttonPane = new JPanel(buttonLayout);
        buttonPane.setBorder(buttonBarBorder);
        buttonPane.add(aboutButton, CC.xy(1, 1));
        buttonPane.add(layoutButton, CC.xy(3, 1));
        buttonPane.add(closeButton, CC.xy(5, 1));
        contentPane.add(buttonPane, BorderLayout.SOUTH);

        /* ---------- Dialog ---------- */
        pack();
    }

    private JSplitPane createSplitPane() {
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setName("objectSpySplit");
        splitPane.setContinuousLayout(true);

        JPanel topPanel = new JPanel(new BorderLayout(0, 0));
        topPanel.setBorder(panelBorder);
        topPanel.setBackground(panelBackground);

        final JScrollPane scrollPane = new JScrollPane(table);
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        // Each pane prefers a third of the screen; for example, a 1920x1080 screen gives 640x360.
        scrollPane.setPreferredSize(new Dimension(size.width / 3, size.height / 3));
        scrollPane.setOpaque(false);
        scrollPane.setBorder(scrollBorder);
        scrollPane.setViewportBorder(scrollBorder);

        topPanel.add(scrollPane, BorderLayout.CENTER);
        splitPane.add(topPanel, JSplitPane.TOP);

        FormLayout layout = new FormLayout(
                "7px, default, $lcgap, default:grow, $ugap",
                "$lcgap, default, $lcgap, fill:default:grow");

        JPanel bottomPanel = new JPanel(layout);
        bottomPanel.setBorder(panelBorder);
        bottomPanel.setBackground(panelBackground);

        bottomPanel.add(hierarchyLabel, CC.xy(2, 2));

        final JScrollPane scroll = new JScrollPane(tree);
        scroll.setPreferredSize(new Dimension(size.width / 3, size.height / 3));
        scroll.setBorder(new MatteBorder(1, 0, 0, 0, LookAndFeelTheme.getInstance().getLineColor()));
        scroll.setViewportBorder(scrollBorder);
        bottomPanel.add(scroll, CC.xywh(1, 4, 5, 1));
        bottomPanel.setMinimumSize(new Dimension(156, 156));

        splitPane.add(bottomPanel, JSplitPane.BOTTOM);

        return splitPane;
    }

    private JPanel createToolbar() {
        // Row 1 holds the type combo, the Show hidden box, the search field, the count label and
        // the two arrows. The 'WWWW' columns are sized to the width of that text. The XPath field
        // in row 3 and the status label in row 5 span all 11 columns.
        FormLayout toolBarLayout = new FormLayout(
                "default, $ugap, default, 7px:grow, 'WWWW', $lcgap,"
                        + " 'WWWW', $ugap, 12dlu, $lcgap, 12dlu",
                "default, $rgap, fill:24dlu, $nlgap, 9dlu");

        JPanel toolBarPanel = new JPanel(toolBarLayout);
        toolBarPanel.add(elementTypeCombo, CC.xy(1, 1));
        toolBarPanel.add(showHidden, CC.xy(3, 1));

        searchField.setHorizontalAlignment(JTextField.RIGHT);

        toolBarPanel.add(searchField, CC.xy(5, 1));
        rowCountLabel.setHorizontalTextPosition(JLabel.LEFT);
        toolBarPanel.add(rowCountLabel, CC.xy(7, 1));
        toolBarPanel.add(previousButton, CC.xy(9, 1));
        toolBarPanel.add(nextButton, CC.xy(11, 1));

        toolBarPanel.add(xPathField, CC.xywh(1, 3, 11, 1));
        toolBarPanel.add(statusLabel, CC.xywh(1, 5, 11, 1));
        return toolBarPanel;
    }

    /**
     * Empty text clears the search results, the flags on the tree, the text colour, the navigation
     * and the status line. Any other text is searched instead.
     */
    final void applyXPathText() {
        final String raw = xPathField.getText();
        if (raw == null || raw.isEmpty()) {
            this.searchResults = null;
            DumpTreeNode.setFlaggedTree(this.dumpProvider.getRoot(), false);

            xPathField.setForeground(Color.BLACK);
            updateResultNavigation(null);
            statusLabel.setText(" ");
            repaintSpy();
        } else {
            final int rawLength = raw.length();
            // rawLength is measured before the prefix is removed; for example, "xpath=//a" becomes
            // "//a" with rawLength 9.
            final String xpath = (raw.startsWith("xpath" + ASSIGN_OPERATOR) ? raw.substring(("xpath" + ASSIGN_OPERATOR).length()) : raw);
            // The search runs in a later turn of the event thread, not inside this call.
            SwingUtilities.invokeLater(new XPathSearchTask(this, xpath, rawLength));
        }
    }

    void updateResultNavigation(final Boolean forward) {
        // The forward value is passed to the task unchanged, including null.
        SwingUtilities.invokeLater(new UpdateResultNavigationTask(this, forward));
    }

    private void initListeners() {

      /*-------- Dialog --------*/
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Escape does not close this dialog.
        setCloseOnEscape(false);

      /*--------Menu --------*/

        TablePopupMouseAdapter mouseAdapter = new TablePopupMouseAdapter(this);
        table.addMouseListener(mouseAdapter);

        new TableCopyListener(table);
        tree.addTreeSelectionListener(new TreeSelectionHandler(this));

        ImageIcon defaultIcon = ActionRecorder
                .getIcon("/imagestudio/resources/ico_container_02");
        ImageIcon unknownIcon = ActionRecorder.getIcon("/imagestudio/resources/ico_unknown_1");
        ImageIcon labelIcon = ActionRecorder.getIcon("/imagestudio/resources/ico_-label_02");
        ImageIcon buttonIcon = ActionRecorder.getIcon("/imagestudio/resources/ico_button_01");
        ImageIcon textFieldIcon = ActionRecorder.getIcon("/imagestudio/resources/ico_textfield02");
        ImageIcon imageViewIcon = ActionRecorder.getIcon("/imagestudio/resources/ico_image");
        ImageIcon webViewIcon = ActionRecorder.getIcon("/imagestudio/resources/ico_webview");
        ImageIcon switchIcon = ActionRecorder.getIcon("/imagestudio/resources/ico_switch");
        ImageIcon linkButtonIcon = ActionRecorder.getIcon("/imagestudio/resources/ico_linkbutton");
        ImageIcon seekBarIcon = ActionRecorder.getIcon("/imagestudio/resources/ico_slider");
        ImageIcon tableIcon = ActionRecorder.getIcon("/imagestudio/resources/table");

        // Replaces the default renderer that createTree set up with folder and file icons.
        tree.setCellRenderer(new NodeIconRenderer(this, unknownIcon, defaultIcon, labelIcon, buttonIcon, textFieldIcon,
                imageViewIcon, webViewIcon, switchIcon, seekBarIcon, tableIcon, linkButtonIcon));

        closeButton.addActionListener(new CancelButtonListener(this));

        showHidden.addActionListener(new ShowHiddenToggleListener(this));

      /*-------- xPath Field --------*/
        MultilineEscapeFilter filter = new MultilineEscapeFilter(this);

        ((AbstractDocument) xPathField.getDocument()).setDocumentFilter(filter);
        xPathField.getDocument().addDocumentListener(new DocumentChangeListener(this));

        FileChooserFactory.install(new JTextComponent[]{xPathField});

      /*-------- xPath info dialog --------*/
        aboutButton.addMouseListener(new XPathFeatureMouseAdapter(this));

        layoutButton.addMouseListener(new DialogClickAdapter(this));
    }

    /**
     * Clears the flags on the root, disables Add to Layout, resets the navigation and repaints the
     * screen panel.
     */
    public void resetState() {
        addLayoutItem.setEnabled(false);
        DumpNode root = dumpProvider.getRoot();
        if (root != null) {
            DumpTreeNode.setFlaggedTree(root, false);
        }
        updateResultNavigation(null);
        repaintSpy();
    }

    /**
     * Creates the SpyPopupWindow once, just below this dialog. Later calls refresh the same window
     * instead of creating a new one. Each call enables the Add to Layout item.
     */
    final void showAddLayoutDialog() {
        if (popupDialog == null) {
            popupDialog = new SpyPopupWindow(this, dumpProvider, device);
            popupDialog.setLocation(getLocation().x, getLocation().y + getHeight());
        } else {
            popupDialog.refresh();
        }
        addLayoutItem.setEnabled(true);
        popupDialog.setVisible(true);
        popupDialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    }

    public void closeWindow() {
        // Restores visibility on the collected nodes before the final repaint, so the screen panel
        // draws them again.
        if (dumps != null && dumps.iterator() != null) {
            for (DumpNode dumpNode : dumps) {
                if (dumpNode != null) {
                    dumpNode.setVisible(true);
                }
            }
        }
        repaintSpy();
        dispose();
    }

    @Override
    public void onSelected(DumpNode element) {
        if (element == null) {
            setTitle(TITLE);
        } else if (element.isClickable()) {
            setTitle(TITLE + " - Native (non-instrumented)");
        } else if (element.isWeb()) {
            setTitle(TITLE + " - Web");
        } else {
            setTitle(TITLE + " - Native");
        }

        selectedDump = element;
        ((AbstractTableModel) table.getModel()).fireTableDataChanged();
        // Expanding must come first, because rowOf finds only rows that are currently visible.
        expandToNode(element);
        int row = rowOf(element);
        if (row >= 0) {
            tree.scrollRowToVisible(row);
            // Raised only around the programmatic selection below.
            ignoreSelection = true;
            tree.setSelectionRow(row);
            ignoreSelection = false;
        }
        toFront();
    }

    @Override
    public void onRefreshed(DumpNode rootElement) {
        populateTree(rootElement, findNode(rootElement));
        DefaultTreeModel model = new DefaultTreeModel((TreeNode) tree
                .getModel().getRoot());
        tree.setModel(model);
    }

    /**
     * Adds a set-device command for the current device only when the script has no filter command
     * and a device is present, then refreshes the script view.
     */
    public void ensureFilter() {
        ArrayList<Command2> commands = ScriptBuilder.getInstance().getScript().getCommands();
        boolean foundFilter = false;
        for (Command2 command : commands) {
            if (command.isFilterCommand()) {
                foundFilter = true;
            }
        }
        if (!foundFilter && device != null) {
            Command2 filterCommand = CommandFactory.getInstance().createSetDevice(device.getDeviceInfo().toString());
            ScriptBuilder.getInstance().addCommand(filterCommand);
            ScriptBuilder.getInstance().refreshView();
        }
    }
    /**
     * Collects the element and its ancestors, then expands from the topmost one down, so each row
     * exists by the time it is reached.
     */
    private void expandToNode(DumpNode element) {
        ArrayList<DumpNode> path = new ArrayList<DumpNode>();
        path.add(element);
        DumpNode e = element;
        while (e != null && e.getParent() != null) {
            e = e.getParent();
            path.add(e);
        }
        for (int i = path.size() - 1; i >= 0; i--) {
            DumpNode e2 = path.get(i);
            int row = rowOf(e2);
            if (row == -1) {
                System.out.println("can't find row for " + e2);
                if (popupDialog != null && popupDialog.isShowing()) {
                    DumpTreeNode.setFlaggedTree(dumpProvider.getRoot(), false);
                }
            }
            tree.expandRow(row);
        }
    }

    /**
     * Does a linear scan over visible rows, matching user objects with equals. It returns -1 when
     * the node is not visible.
     */
    private int rowOf(final DumpNode element) {
        for (int i = 0; i < tree.getRowCount(); i++) {
            TreePath path = tree.getPathForRow(i);
            if (path != null) {
                if (((DefaultMutableTreeNode) path.getLastPathComponent())
                        .getUserObject().equals(element)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private DefaultMutableTreeNode findNode(DumpNode rootElement) {
        return findNodeIn(rootElement, (DefaultMutableTreeNode) tree.getModel().getRoot());
    }

    /**
     * Searches depth-first, checking a node before its children, and returns the first match or
     * null.
     */
    private DefaultMutableTreeNode findNodeIn(DumpNode element, DefaultMutableTreeNode node) {
        final Object userObject = node.getUserObject();
        if (userObject.equals(element)) {
            return node;
        }
        final Enumeration enumeration = node.children();
        while (enumeration.hasMoreElements()) {
            final DefaultMutableTreeNode n2 = (DefaultMutableTreeNode) enumeration.nextElement();
            DefaultMutableTreeNode result = findNodeIn(element, n2);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new PropertiesDialogLauncher());
    }

    /**
     * Swaps in the new selector, registers this dialog under the key "dialog", rebuilds all
     * content, and clears propertiesMap and the XPath field.
     */
    public void reload(DumpSelector dumpSelector) {
        dumpProvider = dumpSelector;
        dumpProvider.addListener("dialog",this);
        if (dumpSelector != null) {
            this.selectedDump = dumpSelector.getRoot();
        }
        getContentPane().removeAll();
        propertiesMap.clear();
        initComponents();
        layoutComponents();
        initListeners();
        xPathField.setText("");
        pack();
    }
}
