/*
 * Replacement for the JHexEditor hex-editor component, which no package registry serves. It has
 * only the constructor MainWindow calls and hands the work to BinEd's CodeArea.
 */
package com.jhe.hexed;

import org.exbin.auxiliary.binary_data.array.ByteArrayEditableData;
import org.exbin.bined.swing.basic.CodeArea;

/**
 * A Swing component that shows bytes in hex beside their characters.
 */
public class JHexEditor extends CodeArea {

    /**
     * @param bytes the bytes to show
     */
    public JHexEditor(byte[] bytes) {
        setContentData(new ByteArrayEditableData(bytes));
    }
}
