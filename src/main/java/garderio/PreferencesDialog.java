package garderio;

import javax.swing.JOptionPane;

/**
 * Edits the paths in MainWindow's parameters. OK writes the fields back and sets result to
 * JOptionPane.OK_OPTION; Cancel or closing the dialog changes nothing.
 */
public class PreferencesDialog extends javax.swing.JDialog {

    /**
     * JOptionPane.OK_OPTION after OK, JOptionPane.CANCEL_OPTION otherwise.
     */
    public int result = JOptionPane.CANCEL_OPTION;

    /**
     * Creates new form PreferencesDialog
     */
    public PreferencesDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        this.parameters = ((MainWindow) parent).parameters;
        initComponents();
        setLocationRelativeTo(parent);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        javax.swing.JPanel fieldsPanel = new javax.swing.JPanel(new java.awt.GridLayout(0, 2, 6, 6));
        javax.swing.JPanel buttonsPanel = new javax.swing.JPanel();
        arduinoPathField = new javax.swing.JTextField(30);
        avrdudePathField = new javax.swing.JTextField(30);
        configFilePathField = new javax.swing.JTextField(30);
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("Preferences");

        fieldsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fieldsPanel.add(new javax.swing.JLabel("Arduino path"));
        fieldsPanel.add(arduinoPathField);
        fieldsPanel.add(new javax.swing.JLabel("avrdude path"));
        fieldsPanel.add(avrdudePathField);
        fieldsPanel.add(new javax.swing.JLabel("avrdude config file"));
        fieldsPanel.add(configFilePathField);
        getContentPane().add(fieldsPanel, java.awt.BorderLayout.CENTER);

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        buttonsPanel.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setVisible(false);
            }
        });
        buttonsPanel.add(cancelButton);
        getContentPane().add(buttonsPanel, java.awt.BorderLayout.SOUTH);

        getRootPane().setDefaultButton(okButton);
        pack();
    }

    /**
     * Fills the fields from the parameters and clears result each time the dialog is shown, so
     * text left by a cancelled edit is not shown again.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            this.result = JOptionPane.CANCEL_OPTION;
            this.arduinoPathField.setText(this.parameters.arduinoPath);
            this.avrdudePathField.setText(this.parameters.avrdudePath);
            this.configFilePathField.setText(this.parameters.configFilePath);
        }
        super.setVisible(visible);
    }

    /**
     * Writes the fields into the parameters; MainWindow stores them when it sees OK_OPTION.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        this.parameters.arduinoPath = this.arduinoPathField.getText();
        this.parameters.avrdudePath = this.avrdudePathField.getText();
        this.parameters.configFilePath = this.configFilePathField.getText();
        this.result = JOptionPane.OK_OPTION;
        setVisible(false);
    }

    private final MainWindow.ConfigurationParameters parameters;

    // Variables declaration
    private javax.swing.JTextField arduinoPathField;
    private javax.swing.JTextField avrdudePathField;
    private javax.swing.JButton cancelButton;
    private javax.swing.JTextField configFilePathField;
    private javax.swing.JButton okButton;
    // End of variables declaration
}
