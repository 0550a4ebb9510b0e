package garderio;

import javax.swing.JFileChooser;

/**
 * A labelled file name field with a button that picks the file through fc. A choice made with the
 * button fires the bound property "fileName", which MainWindow turns into a new hex view.
 */
public class FileChooserPanel extends javax.swing.JPanel {

    /**
     * The chooser the browse button opens. MainWindow sets its dialog type and selection mode.
     */
    public JFileChooser fc = new JFileChooser();

    /**
     * Creates new form FileChooserPanel
     */
    public FileChooserPanel() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        label = new javax.swing.JLabel();
        fileNameField = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();

        setLayout(new java.awt.BorderLayout(6, 0));

        add(label, java.awt.BorderLayout.WEST);
        add(fileNameField, java.awt.BorderLayout.CENTER);

        browseButton.setText("Browse...");
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });
        add(browseButton, java.awt.BorderLayout.EAST);
    }

    /**
     * Opens fc and, when a file is approved, puts its path in the field. The old value is given as
     * null, so choosing the same file again still fires and redraws a file that has changed.
     */
    private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (this.fc.showDialog(this, null) == JFileChooser.APPROVE_OPTION) {
            this.fileNameField.setText(this.fc.getSelectedFile().getPath());
            firePropertyChange("fileName", null, getFileName());
        }
    }

    /**
     * @param text the text shown before the file name field
     */
    public void setLabel(String text) {
        this.label.setText(text);
    }

    /**
     * @return the path in the field, "" when it is empty
     */
    public String getFileName() {
        return this.fileNameField.getText();
    }

    // Variables declaration
    private javax.swing.JButton browseButton;
    private javax.swing.JTextField fileNameField;
    private javax.swing.JLabel label;
    // End of variables declaration
}
