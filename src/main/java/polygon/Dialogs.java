package polygon;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import com.fazecast.jSerialComm.SerialPort;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The program's secondary windows and dialogs, each owned by the main window.
 */
public class Dialogs {

    /** The devices table screen, modal over the main window; returns when it is closed. */
    public static void showDevicesTableScreen() {
        // The FXML is looked up next to the Polygon class.
        FXMLLoader loader = new FXMLLoader(Polygon.class.getResource("FXMLDevicesTable.fxml"));
        Stage stage = new Stage();
        try {
            stage.setScene(new Scene(loader.load()));
        } catch (IOException ex) {
            // A screen that does not load is thrown as unchecked, since there is nothing to show.
            throw new UncheckedIOException(ex);
        }
        stage.setTitle("Обладнання");
        stage.initModality(Modality.APPLICATION_MODAL);
        // Polygon.stage must be set before any dialog opens.
        stage.initOwner(Polygon.stage);
        ((Controller) loader.getController()).setParrentStage(stage);
        stage.showAndWait();
    }

    /**
     * The RF settings screen: the serial port (listed or typed) and the log while it is open. OK
     * reconnects on that port and remembers it.
     */
    public static void showRfSettingsScreen() {
        ComboBox<String> ports = new ComboBox<>();
        ports.setEditable(true);
        ports.setMaxWidth(Double.MAX_VALUE);
        // The ports found now; any other name can be typed.
        for (SerialPort port : SerialPort.getCommPorts()) {
            ports.getItems().add(port.getSystemPortName());
        }
        ports.setValue(SerialService.getInstance().selectedComPortName);
        TextArea log = new TextArea();
        log.setEditable(false);
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(Polygon.stage);
        dialog.setResizable(true);
        dialog.setTitle("Налаштування радіо");
        dialog.getDialogPane().setContent(new VBox(8, new Label("Порт"), ports, log));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Log lines go into the dialog only while it is open.
        LogService.setOutput(log);
        boolean ok = dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK;
        // Reset before acting on the answer, so the closed dialog's text area gets no more lines.
        LogService.setOutput(null);
        if (ok) {
            // The editor's text, since a typed path is not committed to the value until Enter.
            SerialService service = SerialService.getInstance();
            service.selectedComPortName = ports.getEditor().getText();
            // Stored, so the next start uses this port.
            SerialService.PREFS.put(SerialService.PORT_KEY, service.selectedComPortName);
            service.connect();
        }
    }

    public static boolean showConfirmMessage(String message, boolean isCancelable) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, isCancelable ? new ButtonType[]{ButtonType.OK, ButtonType.CANCEL} : new ButtonType[]{ButtonType.OK});
        alert.initOwner(Polygon.stage);
        alert.setHeaderText(null);
        // Closing the alert gives null, which counts as not confirmed. Without Cancel, OK is the
        // only way to get true.
        return alert.showAndWait().orElse(null) == ButtonType.OK;
    }

    /** A field file (*.zip) to open or to save to; null when none was chosen. */
    public static File showFileSelector(String title, boolean open) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Поле (*.zip)", "*.zip"));
        // The chooser's owner is the main window, blocked while it is open.
        File file = open ? chooser.showOpenDialog(Polygon.stage) : chooser.showSaveDialog(Polygon.stage);
        // A name typed without the extension would not be listed when the field is opened.
        return file == null || file.getName().endsWith(".zip") ? file : new File(file.getPath() + ".zip");
    }
}
