/*
 * Starts the whole program and checks the main window's title, its two fields and the link
 * tooltip, then the update check that calls loader.exe, and finally saving the log.
 */
package polygon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static polygon.TestSupport.fx;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

import components.NewDevicesField;
import components.WorkField;

class MainWindowTest {

    @Test
    void startOpensTheWindowWithItsFieldsAndTheLink() throws Exception {
        TestSupport.program();
        VBox root = fx(() -> (VBox) Polygon.stage.getScene().getRoot());
        // The title is the program name followed by Settings.getVersion(), whose leading space
        // gives " 1.0.0".
        assertEquals("Полігон 1.0.0", fx(() -> Polygon.stage.getTitle()));
        assertTrue(fx(() -> root.getChildren().get(0) instanceof WorkField && root.getChildren().get(1) instanceof NewDevicesField));
        Button rf = fx(() -> (Button) root.lookup("#rfButton"));
        // By now the link is expected to be CONFIGURED on the test radio's path, with the module
        // serial number shown in lower case.
        assertEquals("Стан: " + SerialWorker.SerialState.CONFIGURED.getLocalisedString() + " " + TestSupport.radio().path
                + ", sn: " + TestSupport.MODULE_SERIAL.toLowerCase(), fx(() -> rf.getTooltip().getText()));
    }

    @Test
    void updateArchiveShowsTheButtonThatRunsTheLoader() throws Exception {
        TestSupport.program();
        Path log = Path.of("loader.log");
        assertTrue(TestSupport.waitUntil(5000, () -> Files.exists(log)));
        // The check at start-up is expected to have called loader.exe with this process's id and
        // -cmd:download, as the command line written to the log shows.
        assertTrue(Files.readString(log).matches("(?s).*/c loader\\.exe -pid:\\d+ -cmd:download -ver:100.*"));
        // An update7.zip in the working folder should bring up the update button, with 7 shown as
        // 007.
        Path update = Files.createFile(Path.of("update7.zip"));
        try {
            Button button = fx(() -> (Button) Polygon.stage.getScene().lookup("#updateButton"));
            // Waits up to 12 seconds for a folder check to make the button visible.
            assertTrue(TestSupport.waitUntil(12000, () -> fx(button::isVisible)));
            assertEquals("Оновити до версії 007", fx(button::getText));
            // No listing of the working folder stays open after a check.
            File folder = new File("").getAbsoluteFile();
            assertEquals(0, (int) fx(() -> {
                int open = 0;
                // Counts this process's open descriptors under /proc/self/fd that point at the
                // working folder, so the check relies on /proc being present.
                for (File fd : new File("/proc/self/fd").listFiles()) {
                    open += fd.getCanonicalFile().equals(folder) ? 1 : 0;
                }
                return open;
            }));
            TestSupport.press("updateButton");
            // Pressing the button calls the loader again, this time with -cmd:run.
            assertTrue(TestSupport.waitUntil(5000, () -> Files.readString(log).contains("-cmd:run -ver:100")));
        } finally {
            // Deleted in finally so the archive does not stay in the working folder.
            Files.delete(update);
        }
    }

    @Test
    void logIsSavedInTheLogsFolder() throws Exception {
        LogService.write("log test line");
        // flush is called before save so that the line just written is there to be saved.
        TestSupport.flush();
        LogService.save();
        String[] saved = new File("logs").list((dir, name) -> name.startsWith("LOG_") && name.endsWith(".txt"));
        // The names are sorted, and the last one is read as the log that was just saved.
        Arrays.sort(saved);
        assertTrue(Files.readString(Path.of("logs", saved[saved.length - 1])).contains("log test line"));
    }
}
