/*
 * Builds a Swing front end that assembles an avrdude command line from form controls, runs it as a
 * child process and shows its standard output and standard error in two text areas. The
 * constructor reads saved paths from user preferences. It fills the device and programmer lists by
 * running avrdude with a query option and parsing the error stream. It also loads part names from
 * fuses.xml in the working directory, and exits the program if that file is missing or cannot be
 * parsed. Check boxes switch the memory and fuse sections on and off, and the Run handler reads
 * those states when it builds the command. execCommand is the one place that starts processes: it
 * appends the configured config file option and collects both streams until the process ends.
 */
package garderio;

import com.jhe.hexed.JHexEditor;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All state lives in this one frame: the generated controls, maps filled once in the constructor,
 * and parameters, which execCommand, loadListOption and the preferences handler all read.
 */
public class MainWindow extends javax.swing.JFrame {

    /**
     * Creates new form MainWindow
     */
    public MainWindow() {

        // Read configuration
        assert prefs != null;

        // These must be read before loadListOption runs below, because it builds its command from
        // avrdudePath and execCommand adds configFilePath. A missing avrdude path keeps the
        // field's own default; any other missing key yields an empty string.
        this.parameters.arduinoPath = prefs.get("ARDUINO_PATH", "");
        this.parameters.avrdudePath = prefs.get("AVRDUDE_PATH", this.parameters.avrdudePath);
        // configFilePath must not be null, because execCommand calls isEmpty on it before every
        // process start; the empty-string default here guarantees that even on a first run with no
        // saved preferences.
        this.parameters.configFilePath = prefs.get("AVRDUDE_CONFIG_PATH", "");

        // The dialog is built once, before any menu event can fire, and jMenuItem1ActionPerformed
        // reuses the same instance on each Preferences click.
        dlg = new PreferencesDialog(this, true);

        // initComponents creates every control field, and each line after it dereferences those
        // fields, so nothing that touches a control may move above this call.
        initComponents();

        // runButtonActionPerformed places each fuse panel's getLabel result directly after -U when
        // it builds the command.
        eFuseBox.setLabel("efuse");
        hFuseBox.setLabel("hfuse");
        lFuseBox.setLabel("lfuse");

        // The chooser is limited to opening single files. The listener registered below takes no
        // property name, so any property change on the panel, not only a new file, triggers
        // redrawFile, which reloads the hex view from getFileName.
        this.memoryFileField.setLabel("File name");
        this.memoryFileField.fc.setDialogType(JFileChooser.OPEN_DIALOG);
        this.memoryFileField.fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        this.memoryFileField.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent pce) {
                redrawFile();
            }
        });

        // TreeMaps keep their keys sorted, so the combo boxes filled below list parts and
        // programmers in key order. A key reported twice keeps the last value seen.
        this._parts = new TreeMap<String, String>();
        this._programmers = new TreeMap<String, String>();
        this._partsFuses = new TreeMap<String, FuseSettings>();

        // Both lists come from running avrdude. If the first call throws, the second is skipped,
        // the error is shown in a dialog, and start-up continues with whatever entries were added
        // so far.
        try {
            loadListOption("p", this._parts);
            loadListOption("c", this._programmers);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex, "Error", JOptionPane.ERROR_MESSAGE);
        }

        // Each entry becomes an item displayed as "key: value" that keeps the bare key for the
        // command. For example, key "abc" with value "Some Device" displays "abc: Some Device" and
        // later emits "-p abc".
        for (Map.Entry<String, String> entry : this._parts.entrySet()) {
            String key = entry.getKey();
            key += ": ";
            key += entry.getValue();
            this.partNumberList.addItem(makeItem(key, entry.getKey()));
        }

        // Programmers follow the same pattern; the stored key is what follows -c on the command
        // line.
        for (Map.Entry<String, String> entry : this._programmers.entrySet()) {
            String key = entry.getKey();
            key += ": ";
            key += entry.getValue();
            this.programmerNumberList.addItem(makeItem(key, entry.getKey()));
        }

        // Each flag box maps to the single option letter that runButtonActionPerformed prefixes
        // with a dash. The map is a HashMap, so these options appear in the command in hash order,
        // not in the order of these lines.
        _flagBoxes.put(disableAutoEraseFlag, "D");
        _flagBoxes.put(overrideInvalidSignatureFlag, "F");
        _flagBoxes.put(dontWriteFlag, "n");
        _flagBoxes.put(dontVerifyFlag, "V");
        _flagBoxes.put(performRCOscillatorFlag, "O");
        _flagBoxes.put(disableSafeModeFlag, "u");
        _flagBoxes.put(performChipEraseFlag, "e");
        _flagBoxes.put(silentSafemodeOperationFlag, "s");
        _flagBoxes.put(countEraseCyclesFlag, "y");

        // Grouping the three radio buttons makes them mutually exclusive. Read was selected in
        // initComponents, so exactly one of the r, w or v branches in runButtonActionPerformed
        // applies.
        this.memoryOperationGroup.add(this.readMemBox);
        this.memoryOperationGroup.add(this.writeMemBox);
        this.memoryOperationGroup.add(this.verifyMemBox);

        // The text is what the user sees; the key is the format letter appended as the last field
        // of the -U memory argument. Intel Hex, the first item added to an empty model, becomes
        // the initial selection.
        this.fileFormatBox.addItem(makeItem("Intel Hex", "i"));
        this.fileFormatBox.addItem(makeItem("Motorola S-record", "s"));
        this.fileFormatBox.addItem(makeItem("Raw binary", "r"));
        this.fileFormatBox.addItem(makeItem("ELF", "e"));
        this.fileFormatBox.addItem(makeItem("Autodetect", "a"));

        // The path is relative, so fuses.xml is looked up in the process's working directory.
        this._fusesXML = new File("fuses.xml");

        // The constructor runs inside the invokeLater task in main, so without this file the
        // program prints a message and ends before the window is ever shown.
        if (!this._fusesXML.exists()) {
            System.err.println("No \"fuses.xml\" file");
            System.exit(-1);
        }

        // The feature settings below must be applied before newDocumentBuilder, because a builder
        // takes the factory's configuration at the moment it is created.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // Keep the parser from resolving external entities
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            // parse throws on malformed XML or on an I/O failure; the shared catch below turns any
            // such exception into an exit.
            Document xmlDoc = builder.parse(_fusesXML);

            if (xmlDoc == null) {
                System.exit(-1);
            }

            Element root = xmlDoc.getDocumentElement();

            if (root == null) {
                System.exit(-1);
            }

            // getElementsByTagName searches the whole subtree, so part elements at any depth under
            // the root are collected, in document order.
            NodeList parts = root.getElementsByTagName("part");

            for (int i = 0; i < parts.getLength(); ++i) {
                Node node = parts.item(i);
                if (node != null) {
                    FuseSettings settings = new FuseSettings();
                    // The name attribute is required. If it is missing, getNamedItem returns null,
                    // the chained getNodeValue throws, and the catch ends the program.
                    String partName = node.getAttributes().getNamedItem("name").getNodeValue();
                    // Each part gets a new FuseSettings whose three vectors are left unset; only
                    // the name comes from the XML here. A repeated name replaces the earlier
                    // entry.
                    this._partsFuses.put(partName, settings);
                }
            }

        } catch (Exception ex) {
            // Any failure while loading fuses.xml, including a part without a name, prints the
            // exception and stops the JVM with status -1.
            System.err.print(ex);
            System.exit(-1);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        memoryOperationGroup = new javax.swing.ButtonGroup();
        runButton = new javax.swing.JButton();
        customOptionsField = new javax.swing.JTextField();
        // jSplitPane2 stacks the tab pane above jSplitPane1, which in turn stacks the error area
        // above the output area.
        jSplitPane2 = new javax.swing.JSplitPane();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel3 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        partNumberList = new javax.swing.JComboBox<TItem>();
        jLabel4 = new javax.swing.JLabel();
        programmerNumberList = new javax.swing.JComboBox<TItem>();
        jLabel3 = new javax.swing.JLabel();
        baudRateField = new javax.swing.JComboBox<String>();
        jLabel5 = new javax.swing.JLabel();
        outputVerbosityBox = new javax.swing.JComboBox<String>();
        progressVerbosityBox = new javax.swing.JComboBox<String>();
        jLabel8 = new javax.swing.JLabel();
        memoryOperationsPanel = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        memTypeBox = new javax.swing.JComboBox<String>();
        jLabel7 = new javax.swing.JLabel();
        readMemBox = new javax.swing.JRadioButton();
        writeMemBox = new javax.swing.JRadioButton();
        verifyMemBox = new javax.swing.JRadioButton();
        jLabel9 = new javax.swing.JLabel();
        fileFormatBox = new javax.swing.JComboBox<TItem>();
        memoryFileField = new FileChooserPanel();
        hexEditPanel = new javax.swing.JPanel();
        performMemOpBox = new javax.swing.JCheckBox();
        jPanel1 = new javax.swing.JPanel();
        disableAutoEraseFlag = new javax.swing.JCheckBox();
        overrideInvalidSignatureFlag = new javax.swing.JCheckBox();
        performChipEraseFlag = new javax.swing.JCheckBox();
        dontWriteFlag = new javax.swing.JCheckBox();
        dontVerifyFlag = new javax.swing.JCheckBox();
        disableSafeModeFlag = new javax.swing.JCheckBox();
        performRCOscillatorFlag = new javax.swing.JCheckBox();
        silentSafemodeOperationFlag = new javax.swing.JCheckBox();
        countEraseCyclesFlag = new javax.swing.JCheckBox();
        jPanel4 = new javax.swing.JPanel();
        eFuseBox = new FusePanel();
        hFuseBox = new FusePanel();
        lFuseBox = new FusePanel();
        eFuseCB = new javax.swing.JCheckBox();
        lFuseCB = new javax.swing.JCheckBox();
        hFuseCB = new javax.swing.JCheckBox();
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane2 = new javax.swing.JScrollPane();
        errorField = new javax.swing.JTextArea();
        jScrollPane1 = new javax.swing.JScrollPane();
        outputField = new javax.swing.JTextArea();
        jLabel1 = new javax.swing.JLabel();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        jMenuItem1 = new javax.swing.JMenuItem();

        // Closing the frame ends the whole JVM rather than just hiding the window.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        runButton.setText("Run");
        runButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                runButtonActionPerformed(evt);
            }
        });

        jSplitPane2.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        jLabel2.setText("Device");

        jLabel4.setText("Programmer");

        jLabel3.setText("BaudRate");

        // The blank first entry starts selected, and runButtonActionPerformed leaves out -b while
        // it stays chosen; any other entry is copied after -b unchanged.
        baudRateField.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "", "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400" }));

        jLabel5.setText("Output verbosity");

        // Only the selected index matters: index 0, 1 or 2 adds that many -v options, so the
        // labels simply name the counts.
        outputVerbosityBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Normal", "Verbose", "More verbose" }));

        // In the same way, index 0 to 2 adds that many -q options.
        progressVerbosityBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Normal", "Quell", "Quell more" }));

        jLabel8.setText("Progress output");

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel8, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel5, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel3, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel4, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(outputVerbosityBox, 0, 652, Short.MAX_VALUE)
                    .addComponent(progressVerbosityBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(baudRateField, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(programmerNumberList, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(partNumberList, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Linking the label widths keeps the controls to their right aligned in one column.
        jPanel3Layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jLabel2, jLabel3, jLabel4, jLabel5});

        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(partNumberList, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(programmerNumberList, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(baudRateField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jLabel5)
                    .addComponent(outputVerbosityBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(progressVerbosityBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel8))
                .addContainerGap(121, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab("Parameters", jPanel3);

        jLabel6.setText("Memory type");

        memTypeBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "eeprom", "flash" }));
        // The memory controls start disabled; performMemOpBoxActionPerformed switches them
        // together with the check box.
        memTypeBox.setEnabled(false);

        jLabel7.setText("Operation");

        // Read starts selected, so a memory operation always has a mode letter once the section is
        // enabled.
        readMemBox.setSelected(true);
        readMemBox.setText("Read");
        readMemBox.setEnabled(false);

        writeMemBox.setText("Write");
        writeMemBox.setEnabled(false);

        verifyMemBox.setText("Verify");
        verifyMemBox.setEnabled(false);

        jLabel9.setText("File format");

        fileFormatBox.setEnabled(false);

        // A line-axis BoxLayout arranges the JHexEditor that redrawFile adds in a row inside this
        // panel.
        hexEditPanel.setLayout(new javax.swing.BoxLayout(hexEditPanel, javax.swing.BoxLayout.LINE_AXIS));

        performMemOpBox.setText("Perform memory operation");
        performMemOpBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                performMemOpBoxActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout memoryOperationsPanelLayout = new javax.swing.GroupLayout(memoryOperationsPanel);
        memoryOperationsPanel.setLayout(memoryOperationsPanelLayout);
        memoryOperationsPanelLayout.setHorizontalGroup(
            memoryOperationsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(memoryOperationsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(memoryOperationsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(memoryOperationsPanelLayout.createSequentialGroup()
                        .addGroup(memoryOperationsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jLabel7, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabel6, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(memoryOperationsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(memoryOperationsPanelLayout.createSequentialGroup()
                                .addComponent(readMemBox, javax.swing.GroupLayout.DEFAULT_SIZE, 224, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(writeMemBox, javax.swing.GroupLayout.DEFAULT_SIZE, 224, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(verifyMemBox, javax.swing.GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE))
                            .addComponent(memTypeBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addGroup(memoryOperationsPanelLayout.createSequentialGroup()
                        .addComponent(jLabel9, javax.swing.GroupLayout.PREFERRED_SIZE, 92, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(fileFormatBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(memoryFileField, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(memoryOperationsPanelLayout.createSequentialGroup()
                        .addGroup(memoryOperationsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(performMemOpBox, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(hexEditPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap())))
        );
        memoryOperationsPanelLayout.setVerticalGroup(
            memoryOperationsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(memoryOperationsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(performMemOpBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(memoryOperationsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(memTypeBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(memoryOperationsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel7)
                    .addComponent(readMemBox)
                    .addComponent(writeMemBox)
                    .addComponent(verifyMemBox))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(memoryFileField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(memoryOperationsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel9)
                    .addComponent(fileFormatBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(hexEditPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 95, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane1.addTab("Memory operations", memoryOperationsPanel);

        disableAutoEraseFlag.setText("Disable auto erase for flash memory");

        overrideInvalidSignatureFlag.setText("Override invalid signature check");

        performChipEraseFlag.setText("Perform a chip erase");

        dontWriteFlag.setText("Do not write anything to the device");

        dontVerifyFlag.setText("Do not verify");

        disableSafeModeFlag.setText("Disable safemode");

        performRCOscillatorFlag.setText("Perform RC oscillator calibration");

        silentSafemodeOperationFlag.setText("Silent safemode operation");

        countEraseCyclesFlag.setText("Count erase cycles in eeprom");

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(disableAutoEraseFlag, javax.swing.GroupLayout.PREFERRED_SIZE, 301, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(overrideInvalidSignatureFlag, javax.swing.GroupLayout.PREFERRED_SIZE, 301, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(performChipEraseFlag, javax.swing.GroupLayout.PREFERRED_SIZE, 301, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(dontWriteFlag, javax.swing.GroupLayout.PREFERRED_SIZE, 301, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(dontVerifyFlag, javax.swing.GroupLayout.PREFERRED_SIZE, 301, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(disableSafeModeFlag, javax.swing.GroupLayout.PREFERRED_SIZE, 301, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(performRCOscillatorFlag, javax.swing.GroupLayout.PREFERRED_SIZE, 301, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(silentSafemodeOperationFlag, javax.swing.GroupLayout.PREFERRED_SIZE, 301, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(countEraseCyclesFlag, javax.swing.GroupLayout.PREFERRED_SIZE, 301, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel1Layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {disableAutoEraseFlag, disableSafeModeFlag, dontVerifyFlag, dontWriteFlag, overrideInvalidSignatureFlag, performChipEraseFlag, performRCOscillatorFlag});

        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(disableAutoEraseFlag)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(overrideInvalidSignatureFlag)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(performChipEraseFlag)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(dontWriteFlag)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(dontVerifyFlag)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(disableSafeModeFlag)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(performRCOscillatorFlag)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(silentSafemodeOperationFlag)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(countEraseCyclesFlag)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab("Flags", jPanel1);

        // The fuse panels start disabled. runButtonActionPerformed includes a fuse only while its
        // panel is enabled, and the matching check box handler controls that state.
        eFuseBox.setEnabled(false);

        hFuseBox.setEnabled(false);

        lFuseBox.setEnabled(false);

        eFuseCB.setText("Perform operation");
        eFuseCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                eFuseCBActionPerformed(evt);
            }
        });

        lFuseCB.setText("Perform operation");
        lFuseCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                lFuseCBActionPerformed(evt);
            }
        });

        hFuseCB.setText("Perform operation");
        hFuseCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hFuseCBActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                    .addComponent(eFuseCB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(eFuseBox, javax.swing.GroupLayout.PREFERRED_SIZE, 194, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(hFuseCB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(hFuseBox, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(lFuseCB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lFuseBox, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(eFuseCB)
                    .addComponent(lFuseCB)
                    .addComponent(hFuseCB))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(eFuseBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(hFuseBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lFuseBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(0, 149, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab("Fuses", jPanel4);

        jSplitPane2.setTopComponent(jTabbedPane1);

        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        errorField.setEditable(false);
        errorField.setColumns(20);
        // Style 3 is bold plus italic, which sets error text apart from the plain output in the
        // same monospaced face.
        errorField.setFont(new java.awt.Font("Monospaced", 3, 12)); // NOI18N
        errorField.setRows(5);
        jScrollPane2.setViewportView(errorField);

        jSplitPane1.setTopComponent(jScrollPane2);

        outputField.setEditable(false);
        outputField.setColumns(20);
        outputField.setFont(new java.awt.Font("Monospaced", 0, 12)); // NOI18N
        outputField.setRows(5);
        jScrollPane1.setViewportView(outputField);

        // In a vertical split, the right component is the lower one, so the output area sits below
        // the error area.
        jSplitPane1.setRightComponent(jScrollPane1);

        jSplitPane2.setRightComponent(jSplitPane1);

        jLabel1.setText("Custom options");

        jMenu1.setText("Edit");

        jMenuItem1.setText("Preferences");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem1);

        jMenuBar1.add(jMenu1);

        setJMenuBar(jMenuBar1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSplitPane2)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 133, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(customOptionsField, javax.swing.GroupLayout.PREFERRED_SIZE, 492, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(runButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jSplitPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(customOptionsField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(runButton)
                    .addComponent(jLabel1))
                .addContainerGap())
        );

        // pack sizes the frame from the preferred sizes set above. The constructor's later addItem
        // calls do not trigger another pack.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Builds one command string from the form in this order: path, device with custom options,
     * programmer, baud rate, flags, verbosity, memory operation, fuses. It then runs the command
     * through execCommand, which returns only after avrdude exits, and shows the command followed
     * by standard output, with standard error in its own area.
     */
    private void runButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_runButtonActionPerformed
        // Both areas are cleared first and filled again only after the process has finished.
        outputField.setText("");
        errorField.setText("");

        String command = this.parameters.avrdudePath + " ";
        TItem item = (TItem) partNumberList.getSelectedItem();

        // Custom options are appended only when a device is selected, right after the -p argument.
        // If partNumberList is empty, neither is added.
        if (item != null) {
            command += "-p " + item.key + " ";
            command += customOptionsField.getText() + " ";
        }

        item = (TItem) programmerNumberList.getSelectedItem();

        if (item != null) {
            command += "-c " + item.key + " ";
        }

        // The empty first entry keeps avrdude's own baud rate.
        if (!baudRateField.getSelectedItem().equals("")) {
            command += "-b " + baudRateField.getSelectedItem() + " ";
        }

        for (Map.Entry<JCheckBox, String> entry : _flagBoxes.entrySet()) {
            if (entry.getKey().isSelected()) {
                command += "-" + entry.getValue() + " ";
            }
        }

        // For example, "More verbose" is index 2, which gives "-v -v ".
        int verbosity = outputVerbosityBox.getSelectedIndex();

        for (int i = 0; i < verbosity; ++i) {
            command += "-v ";
        }

        int quellProgress = progressVerbosityBox.getSelectedIndex();

        for (int i = 0; i < quellProgress; ++i) {
            command += "-q ";
        }

        // Example: flash, Write, file a.hex and Intel Hex give "-U flash:w:a.hex:i ".
        if (performMemOpBox.isSelected()) {

            command += "-U " + memTypeBox.getSelectedItem() + ":";

            if (readMemBox.isSelected()) {
                command += "r";
            } else if (writeMemBox.isSelected()) {
                command += "w";
            } else if (verifyMemBox.isSelected()) {
                command += "v";
            }

            command += ":" + this.memoryFileField.getFileName();

            // The constructor always puts items into fileFormatBox and a selection exists, so this
            // cast and key lookup see a TItem.
            command += ":" + ((TItem) this.fileFormatBox.getSelectedItem()).key + " ";
        }

        // The loop keys off each panel's isEnabled, which the three fuse check boxes set, rather
        // than off the check boxes themselves.
        FusePanel[] fPanels = { this.eFuseBox, this.hFuseBox, this.lFuseBox };

        for (FusePanel fp : fPanels) {
            if (fp.isEnabled()) {
                command += " -U " + fp.getLabel() + ":" + fp.getMode() + ":";

                // A write carries its value in immediate mode, and a read prints the fuse to standard
                // output in hex. For example, a read of hfuse gives " -U hfuse:r:-:h", and a write
                // gives " -U hfuse:w:<value>:m".
                if (fp.getMode() == 'w') {
                    command += fp.getValue() + ":m";
                } else {
                    command += "-:h";
                }
            }
        }

        // execCommand appends into these buffers, so text read before a failure is still shown
        // below.
        StringBuffer outStr = new StringBuffer();
        StringBuffer errStr = new StringBuffer();

        // On either exception a dialog is shown. The text areas still receive the command and
        // whatever output was collected before the failure.
        try {
            execCommand(command, outStr, errStr);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error", JOptionPane.ERROR_MESSAGE);

        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error", JOptionPane.ERROR_MESSAGE);
        }

        // The command line is shown above the output, separated by a blank line.
        outputField.setText(command + "\n\n" + outStr.toString());
        errorField.setText(errStr.toString());
    }//GEN-LAST:event_runButtonActionPerformed

    /**
     * Opens the preferences dialog. When its result equals OK_OPTION, writes the three parameters
     * values back under the same keys the constructor reads.
     */
    private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        dlg.setVisible(true);

        // Update changed settings
        if (this.dlg.result == JOptionPane.OK_OPTION) {
            // These keys must match the ones read in the constructor, or saved values would not be
            // found on the next start.
            prefs.put("ARDUINO_PATH", this.parameters.arduinoPath);
            prefs.put("AVRDUDE_PATH", this.parameters.avrdudePath);
            prefs.put("AVRDUDE_CONFIG_PATH", this.parameters.configFilePath);
        }
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    /**
     * Sets the memory panel and every child except the check box itself to the check box's state.
     * Labels, the file chooser panel and the hex view follow too, although initComponents left
     * those enabled at first.
     */
    private void performMemOpBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_performMemOpBoxActionPerformed
        memoryOperationsPanel.setEnabled(performMemOpBox.isSelected());
        java.awt.Component[] components = memoryOperationsPanel.getComponents();

        for (java.awt.Component comp : components) {
            // Disabling the check box would leave no way to turn the section back on.
            if (comp != performMemOpBox) // Skip operation box
            {
                comp.setEnabled(performMemOpBox.isSelected());
            }
        }
    }//GEN-LAST:event_performMemOpBoxActionPerformed

    /**
     * Enables or disables the efuse panel and its direct children together.
     * runButtonActionPerformed reads only the panel's isEnabled to decide whether to add an efuse
     * -U argument.
     */
    private void eFuseCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_eFuseCBActionPerformed
        eFuseBox.setEnabled(eFuseCB.isSelected());
        java.awt.Component[] components = eFuseBox.getComponents();

        for (java.awt.Component comp : components) {
            comp.setEnabled(eFuseCB.isSelected());
        }
    }//GEN-LAST:event_eFuseCBActionPerformed

    /**
     * Same as the efuse handler, applied to the hfuse panel and its check box.
     */
    private void hFuseCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_hFuseCBActionPerformed
        hFuseBox.setEnabled(hFuseCB.isSelected());
        java.awt.Component[] components = hFuseBox.getComponents();

        for (java.awt.Component comp : components) {
            comp.setEnabled(hFuseCB.isSelected());
        }
    }//GEN-LAST:event_hFuseCBActionPerformed

    /**
     * Same as the efuse handler, applied to the lfuse panel and its check box.
     */
    private void lFuseCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_lFuseCBActionPerformed
        lFuseBox.setEnabled(lFuseCB.isSelected());
        java.awt.Component[] components = lFuseBox.getComponents();

        for (java.awt.Component comp : components) {
            comp.setEnabled(lFuseCB.isSelected());
        }
    }//GEN-LAST:event_lFuseCBActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // The frame is created on the event dispatch thread, so the whole constructor,
            // including the avrdude queries and the fuses.xml parse, runs there before the window
            // appears.
            public void run() {
                new MainWindow().setVisible(true);
            }
        });

    }

    /**
     * Runs avrdude with "-<opt> ?" and parses the list it writes to the error stream into map.
     * Each line that splits on "=" into at least two pieces adds the trimmed first piece as key
     * and the trimmed second as value. Lines without "=" are skipped, and any text after a second
     * "=" is dropped. For example, "  abc = Some Device" adds abc mapped to "Some Device".
     */
    private void loadListOption(String opt, Map<String, String> map) throws IOException, InterruptedException {
        String command = this.parameters.avrdudePath + " -" + opt + " ?";

        StringBuffer outStr = new StringBuffer();
        StringBuffer errStr = new StringBuffer();

        execCommand(command, outStr, errStr);

        String optsStr = errStr.toString();
        // The raw list is also echoed to standard output.
        System.out.print(optsStr);
        // Splitting on "\n" leaves a trailing "\r" on each line when one is present; trim then
        // removes it from the value.
        String[] opts = optsStr.split("\n");

        for (String part : opts) {
            String[] partPair = part.split("=");
            if (partPair.length >= 2) {
                map.put(partPair[0].trim(), partPair[1].trim());
            }

        }
    }

    /**
     * Starts the command and collects standard output into out and standard error into err until
     * the process ends, then closes the streams and prints the exit status. The status is printed
     * to standard error and not returned, so callers cannot tell a non-zero exit from success.
     */
    private void execCommand(String command, StringBuffer out, StringBuffer err) throws IOException, InterruptedException {
        // The -C option and config path go at the very end, after every argument the callers
        // built.
        if (!this.parameters.configFilePath.isEmpty()) {
            command += " -C " + this.parameters.configFilePath;
        }

        // Runtime.exec(String) splits the command on whitespace without honoring quotes. Each
        // space-separated token, including pieces of a path or of the custom options, becomes its
        // own argument, and runs of spaces produce no empty arguments.
        Process avrdude = Runtime.getRuntime().exec(command);

        java.io.InputStream istream = avrdude.getInputStream();
        java.io.InputStream estream = avrdude.getErrorStream();

        // The loop polls without blocking. It reads one standard output byte whenever one is
        // available; otherwise it drains what standard error has ready and checks whether the
        // process has exited. The exit check is reached only when no standard output is pending,
        // so buffered output is consumed before the loop ends.
        while (true) {
            if (istream.available() > 0) {
                int value = istream.read();

                // read returns -1 at end of stream and 0 for a NUL byte. Both are skipped, and
                // every other byte is appended as one char.
                if (value > 0) {
                    out.append((char) value);
                }

            } else {
                // process error output
                while (estream.available() > 0) {
                    int value = estream.read();
                    // Error bytes follow the same rule: NUL and end of stream are skipped, and
                    // each other byte becomes one char.
                    if (value > 0) {
                        err.append((char) value);
                    }
                }
                // check if process is alive
                if (!avrdude.isAlive()) {
                    break;
                }
            }
        }

        // exitValue does not throw here, because the loop ended only after isAlive returned false.
        istream.close();
        estream.close();
        avrdude.getOutputStream().close();

        int status = avrdude.exitValue();
        System.err.print("Exit with ");
        System.err.println(status);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox<String> baudRateField;
    private javax.swing.JCheckBox countEraseCyclesFlag;
    private javax.swing.JTextField customOptionsField;
    private javax.swing.JCheckBox disableAutoEraseFlag;
    private javax.swing.JCheckBox disableSafeModeFlag;
    private javax.swing.JCheckBox dontVerifyFlag;
    private javax.swing.JCheckBox dontWriteFlag;
    private FusePanel eFuseBox;
    private javax.swing.JCheckBox eFuseCB;
    private javax.swing.JTextArea errorField;
    /**
     * Each item carries the file format letter as its key.
     */
    private javax.swing.JComboBox<TItem> fileFormatBox;
    private FusePanel hFuseBox;
    private javax.swing.JCheckBox hFuseCB;
    /**
     * Holds at most the one JHexEditor added by redrawFile, which removes earlier editors first.
     */
    private javax.swing.JPanel hexEditPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JSplitPane jSplitPane2;
    private javax.swing.JTabbedPane jTabbedPane1;
    private FusePanel lFuseBox;
    private javax.swing.JCheckBox lFuseCB;
    private javax.swing.JComboBox<String> memTypeBox;
    /**
     * Its file name feeds both the -U argument and the hex view.
     */
    private FileChooserPanel memoryFileField;
    /**
     * Keeps readMemBox, writeMemBox and verifyMemBox mutually exclusive.
     */
    private javax.swing.ButtonGroup memoryOperationGroup;
    private javax.swing.JPanel memoryOperationsPanel;
    private javax.swing.JTextArea outputField;
    private javax.swing.JComboBox<String> outputVerbosityBox;
    private javax.swing.JCheckBox overrideInvalidSignatureFlag;
    /**
     * Each item's key is the part id passed with -p.
     */
    private javax.swing.JComboBox<TItem> partNumberList;
    private javax.swing.JCheckBox performChipEraseFlag;
    private javax.swing.JCheckBox performMemOpBox;
    private javax.swing.JCheckBox performRCOscillatorFlag;
    /**
     * Each item's key is the programmer id passed with -c.
     */
    private javax.swing.JComboBox<TItem> programmerNumberList;
    private javax.swing.JComboBox<String> progressVerbosityBox;
    private javax.swing.JRadioButton readMemBox;
    private javax.swing.JButton runButton;
    private javax.swing.JCheckBox silentSafemodeOperationFlag;
    private javax.swing.JRadioButton verifyMemBox;
    private javax.swing.JRadioButton writeMemBox;
    // End of variables declaration//GEN-END:variables

    private class TItem {

        /**
         * text is what the combo box shows through toString; key is the value written into the
         * command.
         */
        public String text, key;

        public TItem(String t, String k) {
            this.text = t;
            this.key = k;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * Creates a TItem bound to this frame. TItem is an inner, non-static class, so it cannot be
     * built without an enclosing MainWindow.
     */
    private TItem makeItem(String t, String k) {
        return new TItem(t, k);
    }

    /**
     * Rebuilds the hex view for the file named in memoryFileField. It removes the current editor,
     * reads the whole file into a new byte array, and adds a JHexEditor when at least one byte was
     * read. An unreadable path or a read error only prints to standard error and leaves the panel
     * empty.
     */
    private void redrawFile() {
        Component[] comps = hexEditPanel.getComponents();

        // getComponents returns an array, so removing each entry while looping over it does not
        // skip any.
        for (Component comp : comps) {
            hexEditPanel.remove(comp);
        }

        byte[] bytes;
        File f = new File(this.memoryFileField.getFileName());

        if (f.canRead()) {
            try (FileInputStream stream = new FileInputStream(f)) {
                // A single read call is made; the editor receives the whole array, sized from the
                // file length, whenever bytesRead is positive.
                bytes = new byte[(int) f.length()];
                int bytesRead = stream.read(bytes, 0, (int) f.length());

                // An empty file gives a zero-length read, so no editor is added and the panel
                // stays blank.
                if (bytesRead > 0) {
                    hexEditor = new JHexEditor(bytes);
                    hexEditPanel.add(hexEditor);
                }

            } catch (IOException ex) {
                System.err.println(ex);
            }
        } else {
            System.err.println("Can't read");
        }

        // Both calls are needed because the panel's children changed after its last layout.
        repaint();
        revalidate();
    }

    /**
     * Mutable holder shared by the constructor, execCommand, loadListOption and the preferences
     * handler. avrdudePath defaults to the bare program name; the other two stay null until the
     * constructor assigns them.
     */
    public class ConfigurationParameters {

        public String avrdudePath = "avrdude";
        public String arduinoPath;
        public String configFilePath;
    }    

    private class FuseSetting {

        int startBit, stopBit;
        String name;
    }

    /**
     * Groups fuse bit ranges by fuse byte. The constructor creates one per part from fuses.xml
     * without setting the vectors.
     */
    private class FuseSettings {

        Vector<FuseSetting> hFuses, lFuses, eFuses;
    }
    /**
     * Initialized here, so it exists before the constructor body assigns its paths.
     */
    public ConfigurationParameters parameters = new ConfigurationParameters();

    /**
     * Each map is keyed by avrdude id, with the description as value, and is filled once by
     * loadListOption.
     */
    private Map<String, String> _parts, _programmers;

    /**
     * Maps each part name from fuses.xml to its FuseSettings.
     */
    private Map<String, FuseSettings> _partsFuses;

    /**
     * Maps each check box to the option letter emitted while it is selected.
     */
    private Map<JCheckBox, String> _flagBoxes = new HashMap<JCheckBox, String>();

    private File _fusesXML;

    /**
     * Field initializers run before the constructor body, so prefs is already set when the
     * constructor reads it. The node is derived from the package of Garderio and is stored per
     * user.
     */
    private Preferences prefs = Preferences.userNodeForPackage(Garderio.class);

    /**
     * The editor created by the most recent redrawFile call; each reload replaces it.
     */
    private JHexEditor hexEditor;

    /**
     * Created once in the constructor and shown again each time the Preferences menu item is
     * chosen.
     */
    private PreferencesDialog dlg;

}
