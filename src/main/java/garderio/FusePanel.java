package garderio;

/**
 * One fuse: its memory name as the title, a Read / Write choice and the value a write sends.
 */
public class FusePanel extends javax.swing.JPanel {

    /**
     * Creates new form FusePanel
     */
    public FusePanel() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        modeGroup = new javax.swing.ButtonGroup();
        readBox = new javax.swing.JRadioButton();
        writeBox = new javax.swing.JRadioButton();
        valueField = new javax.swing.JTextField();

        setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        setLayout(new java.awt.GridLayout(0, 1));

        modeGroup.add(readBox);
        readBox.setSelected(true);
        readBox.setText("Read");
        add(readBox);

        modeGroup.add(writeBox);
        writeBox.setText("Write");
        add(writeBox);

        valueField.setColumns(6);
        add(valueField);
    }

    /**
     * Switches the children with the panel, so a panel that starts disabled also looks it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (java.awt.Component comp : getComponents()) {
            comp.setEnabled(enabled);
        }
    }

    /**
     * @param label the memory name, such as "hfuse", shown as the title
     */
    public void setLabel(String label) {
        ((javax.swing.border.TitledBorder) getBorder()).setTitle(label);
        repaint();
    }

    /**
     * @return the memory name set by setLabel
     */
    public String getLabel() {
        return ((javax.swing.border.TitledBorder) getBorder()).getTitle();
    }

    /**
     * @return 'w' when Write is chosen, else 'r'
     */
    public char getMode() {
        return this.writeBox.isSelected() ? 'w' : 'r';
    }

    /**
     * @return the value a write sends, such as "0xDE"
     */
    public String getValue() {
        return this.valueField.getText();
    }

    // Variables declaration
    private javax.swing.ButtonGroup modeGroup;
    private javax.swing.JRadioButton readBox;
    private javax.swing.JTextField valueField;
    private javax.swing.JRadioButton writeBox;
    // End of variables declaration
}
