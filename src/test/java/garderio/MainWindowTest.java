package garderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jhe.hexed.JHexEditor;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the window that MainWindow.main opens, with the real avrdude.
 */
public class MainWindowTest {

    private static MainWindow window;

    @BeforeClass
    public static void start() throws Exception {
        MainWindow.main(new String[0]);
        EventQueue.invokeAndWait(() -> { });
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof MainWindow) {
                window = (MainWindow) frame;
            }
        }
    }

    @Test
    public void startListsPartsAndProgrammersFromAvrdude() throws Exception {
        assertTrue(hasItem(get(window, "partNumberList"), "m328p: "));
        assertTrue(hasItem(get(window, "programmerNumberList"), "arduino: "));
    }

    @Test
    public void preferencesOkStoresPathsAndCancelLeavesThem() throws Exception {
        Preferences prefs = Preferences.userNodeForPackage(Garderio.class);

        editPreferences("/usr/bin/avrdude", "/etc/avrdude.conf", "okButton");
        assertEquals("/usr/bin/avrdude", window.parameters.avrdudePath);
        assertEquals("/etc/avrdude.conf", window.parameters.configFilePath);
        assertEquals("/usr/bin/avrdude", prefs.get("AVRDUDE_PATH", null));
        assertEquals("/etc/avrdude.conf", prefs.get("AVRDUDE_CONFIG_PATH", null));
        assertEquals("/usr/share/arduino", prefs.get("ARDUINO_PATH", null));

        editPreferences("/nowhere/avrdude", "/nowhere/avrdude.conf", "cancelButton");
        assertEquals("/usr/bin/avrdude", window.parameters.avrdudePath);
        assertEquals("/usr/bin/avrdude", prefs.get("AVRDUDE_PATH", null));
    }

    @Test
    public void choosingAFileShowsItsBytesInTheHexView() throws Exception {
        JPanel hexView = get(window, "hexEditPanel");
        File file = File.createTempFile("bytes", ".bin");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });

        choose(file);
        assertEquals(1, hexView.getComponentCount());
        assertTrue(hexView.getComponent(0) instanceof JHexEditor);

        choose(new File(file.getPath() + ".missing"));
        assertEquals(0, hexView.getComponentCount());
    }

    /**
     * Opens Edit → Preferences, types the paths and closes the dialog with the named button.
     */
    private static void editPreferences(String avrdude, String config, String button) throws Exception {
        PreferencesDialog dialog = get(window, "dlg");
        EventQueue.invokeLater(() -> ((AbstractButton) get(window, "jMenuItem1")).doClick());
        waitFor(dialog::isShowing);
        onEdt(() -> {
            ((JTextField) get(dialog, "arduinoPathField")).setText("/usr/share/arduino");
            ((JTextField) get(dialog, "avrdudePathField")).setText(avrdude);
            ((JTextField) get(dialog, "configFilePathField")).setText(config);
            ((AbstractButton) get(dialog, button)).doClick();
            return null;
        });
        onEdt(() -> null);
    }

    /**
     * Picks the file through the memory file field's browse button and chooser.
     */
    private static void choose(File file) throws Exception {
        FileChooserPanel field = get(window, "memoryFileField");
        EventQueue.invokeLater(() -> ((AbstractButton) get(field, "browseButton")).doClick());
        waitFor(field.fc::isShowing);
        onEdt(() -> {
            field.fc.setSelectedFile(file);
            field.fc.approveSelection();
            return null;
        });
        onEdt(() -> null);
    }

    private static boolean hasItem(JComboBox<?> box, String prefix) {
        for (int i = 0; i < box.getItemCount(); ++i) {
            if (box.getItemAt(i).toString().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static <T> T onEdt(Callable<T> task) throws Exception {
        java.util.concurrent.FutureTask<T> future = new java.util.concurrent.FutureTask<>(task);
        EventQueue.invokeAndWait(future);
        return future.get();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
