/*
 * Runs the application's window end to end as a JUnit test against a real avrdude. Class setup
 * starts Stk500Device on a free loopback port in a background thread, clears the stored
 * preferences, calls MainWindow.main and finds the visible window among the open frames. Tests
 * reach private fields by reflection through get, change the Swing controls inside onEdt, and
 * check the output area, the hex view panel or the preferences node. The window, the device's
 * memory and the preferences are shared by all tests, so a box ticked or a value written in one
 * test is still there in the next.
 */
package garderio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jhe.hexed.JHexEditor;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the window that MainWindow.main opens, with the real avrdude and, for the Run button, the
 * device stand-in on a free port.
 */
public class MainWindowTest {

    private static MainWindow window;

    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; closing the probe releases it so Stk500Device
        // can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Thread server = new Thread(() -> {
            try {
                device.Stk500Device.main(new String[] { String.valueOf(port) });
            } catch (IOException ex) {
                // Runnable cannot throw a checked exception, so the IOException is rethrown
                // unchecked, which ends this thread.
                throw new UncheckedIOException(ex);
            }
        });
        // Stk500Device.main loops on accept forever, so a daemon thread keeps it from holding the
        // JVM open after the tests.
        server.setDaemon(true);
        server.start();

        // Start as a new user, with no stored paths
        Preferences.userNodeForPackage(Garderio.class).clear();
        MainWindow.main(new String[0]);
        // Polls every frame for up to 600 × 50 ms, about 30 seconds, and keeps the last visible
        // MainWindow it finds.
        waitFor(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof MainWindow && frame.isVisible()) {
                    window = (MainWindow) frame;
                }
            }
            return window != null;
        });
    }

    @Test
    public void startListsPartsAndProgrammersFromAvrdude() throws Exception {
        // Items start with an id and ": ", so the prefix "m328p: " cannot match a longer id such
        // as "m328pb".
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

        // The fields are changed and then cancelled, so both the parameters and the stored value
        // must still hold the values from OK.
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

        // A path with no file behind it must leave the hex view with no children at all.
        choose(new File(file.getPath() + ".missing"));
        assertEquals(0, hexView.getComponentCount());
    }

    @Test
    public void runWritesFlashFromAHexFileAndReadsItBack() throws Exception {
        File hex = File.createTempFile("write", ".hex");
        // Two Intel HEX records: sixteen data bytes 00 to 0F at address 0, then the end-of-file
        // record.
        Files.write(hex.toPath(), ":10000000000102030405060708090A0B0C0D0E0F78\n:00000001FF\n".getBytes());
        File back = File.createTempFile("read", ".bin");

        onEdt(() -> {
            form(true, false);
            ((AbstractButton) get(window, "disableAutoEraseFlag")).setSelected(true);
            ((JComboBox<?>) get(window, "outputVerbosityBox")).setSelectedIndex(1);
            ((JComboBox<?>) get(window, "baudRateField")).setSelectedItem("115200");
            ((JComboBox<?>) get(window, "memTypeBox")).setSelectedItem("flash");
            ((AbstractButton) get(window, "writeMemBox")).setSelected(true);
            ((JComboBox<?>) get(window, "fileFormatBox")).setSelectedIndex(0);
            return null;
        });
        choose(hex);
        String output = run();
        // The output is passed as the failure message, so a failed check shows the whole command
        // and avrdude's output.
        assertTrue(output, output.contains(" -D ") && output.contains(" -v ") && output.contains(" -b 115200 "));

        onEdt(() -> {
            ((AbstractButton) get(window, "readMemBox")).setSelected(true);
            ((JComboBox<?>) get(window, "fileFormatBox")).setSelectedIndex(2);
            return null;
        });
        choose(back);
        run();
        // Only the first 16 bytes are compared; if the file is shorter, copyOf pads with zeros and
        // the check fails.
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 },
                Arrays.copyOf(Files.readAllBytes(back.toPath()), 16));
    }

    @Test
    public void runWritesHfuseAndReadsItBack() throws Exception {
        FusePanel hfuse = get(window, "hFuseBox");
        onEdt(() -> {
            form(false, true);
            ((AbstractButton) get(hfuse, "writeBox")).setSelected(true);
            ((JTextField) get(hfuse, "valueField")).setText("0xDE");
            return null;
        });
        run();

        onEdt(() -> {
            ((AbstractButton) get(hfuse, "readBox")).setSelected(true);
            return null;
        });
        String output = run();
        // The device keeps fuses between connections, so this read returns the 0xDE written by the
        // run before it.
        assertTrue(output, output.contains(" -U hfuse:r:-:h") && output.contains("\n0xde\n"));
    }

    /**
     * Picks m328p on arduino at the stand-in's port and ticks the memory and hfuse operations as
     * asked. Call it on the event thread.
     */
    private static void form(boolean memory, boolean hfuse) {
        select(get(window, "partNumberList"), "m328p: ");
        select(get(window, "programmerNumberList"), "arduino: ");
        ((JTextField) get(window, "customOptionsField")).setText("-P net:127.0.0.1:" + port);
        tick(get(window, "performMemOpBox"), memory);
        tick(get(window, "hFuseCB"), hfuse);
    }

    /**
     * doClick rather than setSelected, so the box's action listeners run as they would for a
     * user's click.
     */
    private static void tick(AbstractButton box, boolean selected) {
        if (box.isSelected() != selected) {
            box.doClick();
        }
    }

    /**
     * Presses Run and returns the output area: the command, then avrdude's standard output.
     */
    private static String run() throws Exception {
        // doClick runs the button's listeners before it returns, so the text read next includes
        // what the Run handler wrote.
        return onEdt(() -> {
            ((AbstractButton) get(window, "runButton")).doClick();
            return ((javax.swing.JTextArea) get(window, "outputField")).getText();
        });
    }

    /**
     * Opens Edit → Preferences, types the paths and closes the dialog with the named button.
     */
    private static void editPreferences(String avrdude, String config, String button) throws Exception {
        PreferencesDialog dialog = get(window, "dlg");
        // The click is posted without waiting, since showing a modal dialog blocks its caller
        // until it closes; waitFor then polls until it shows.
        EventQueue.invokeLater(() -> ((AbstractButton) get(window, "jMenuItem1")).doClick());
        waitFor(dialog::isShowing);
        onEdt(() -> {
            ((JTextField) get(dialog, "arduinoPathField")).setText("/usr/share/arduino");
            ((JTextField) get(dialog, "avrdudePathField")).setText(avrdude);
            ((JTextField) get(dialog, "configFilePathField")).setText(config);
            ((AbstractButton) get(dialog, button)).doClick();
            return null;
        });
        // Waits until the events queued after the dialog closed have been handled, so the checks
        // that follow see their effects.
        onEdt(() -> null);
    }

    /**
     * Picks the file through the memory file field's browse button and chooser.
     */
    private static void choose(File file) throws Exception {
        FileChooserPanel field = get(window, "memoryFileField");
        EventQueue.invokeLater(() -> ((AbstractButton) get(field, "browseButton")).doClick());
        // showDialog blocks the posted click until the chooser closes, so the test polls rather
        // than waiting on it.
        waitFor(field.fc::isShowing);
        onEdt(() -> {
            // approveSelection closes the chooser with APPROVE_OPTION, so
            // browseButtonActionPerformed fills the field and fires "fileName".
            field.fc.setSelectedFile(file);
            field.fc.approveSelection();
            return null;
        });
        onEdt(() -> null);
    }

    private static boolean hasItem(JComboBox<?> box, String prefix) {
        return indexOf(box, prefix) >= 0;
    }

    private static void select(JComboBox<?> box, String prefix) {
        // When no item matches, indexOf gives -1 and the selection is cleared instead of an
        // exception being thrown.
        box.setSelectedIndex(indexOf(box, prefix));
    }

    private static int indexOf(JComboBox<?> box, String prefix) {
        for (int i = 0; i < box.getItemCount(); ++i) {
            if (box.getItemAt(i).toString().startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, not its superclasses; a
            // missing name fails as IllegalStateException, and a wrong type as ClassCastException
            // at the caller.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Runs the task on the event thread. A modal error dialog would hold that thread, so the wait
     * ends after a minute.
     */
    private static <T> T onEdt(Callable<T> task) throws Exception {
        java.util.concurrent.FutureTask<T> future = new java.util.concurrent.FutureTask<>(task);
        EventQueue.invokeLater(future);
        // A TimeoutException after a minute fails the test rather than leaving it hanging.
        return future.get(1, java.util.concurrent.TimeUnit.MINUTES);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(50);
        }
        // Checks once more after the loop, so a condition that never held fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
