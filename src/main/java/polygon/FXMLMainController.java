/*
 * Main window controller that builds the work field and the new-devices field into the main VBox,
 * registers them with DeviceService and itself with SerialService, and loads the saved devices.
 * Button handlers send radio commands, open dialogs and drive exercises through wf.editor. One
 * refreshTimer field is shared by synchronization polling and exercise-progress polling, and
 * updateBottomMenu reads its non-null state as the "synchronizing" flag. Nearly every action ends
 * with updateBottomMenu, which recomputes all icons and enabled states. A second timer checks the
 * working directory every ten seconds for update archives.
 */
package polygon;

import bo.LLRequestBuilder;
import bo.XBeeMessage;

import components.NewDevicesField;
import components.UpdateManager;
import components.WorkField;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;
import javafx.util.Duration;

public class FXMLMainController implements Controller, SerialServiceListener {

    private NewDevicesField ndf;
    private WorkField wf;
    private Stage stage;
    private MediaPlayer mediaPlayer;

    @FXML
    private VBox mainVBox;
    @FXML
    private Label exeTimeLabel;
    @FXML
    private Button upAllButton;
    @FXML
    private Button downAllButton;
    @FXML
    private Button settingsButton;
    @FXML
    private Button synhroButton;
    @FXML
    private Button lockButton;
    @FXML
    private Button newButton;
    @FXML
    private Button openButton;
    @FXML
    private Button saveButton;
    @FXML
    private Button exeEditButton;
    @FXML
    private Button exe1Button;
    @FXML
    private Button exe2Button;
    @FXML
    private Button exe3Button;
    @FXML
    private Button exe4Button;
    @FXML
    private Button bipButton;
    @FXML
    private Button exeStartButton;
    @FXML
    private Button exeStopButton;
    @FXML
    private Button rfButton;

    @FXML
    private Button updateButton;
    
    /**
     * Holds either the synchronization poller or the exercise poller, never both; it is non-null
     * exactly while one of them runs.
     */
    private Timeline refreshTimer;
    private Timeline refreshUpdateButtonTimer;

    /**
     * Counted down once per synchronization tick; synchronization gives up when it reaches zero.
     */
    private float synchro_timeout;

    @FXML
    private void handleUpAllButton(ActionEvent event) {
        DeviceService.getInstance().targets.forEach(target -> {
            // Sends one high-priority setTargetMode request per known target, each built from that
            // target's own line, fireMode and showTime, repeated Settings.hiRepeaterCount times.
            SerialService.getInstance().sendMessage(LLRequestBuilder.setTargetMode((byte) target.address, target.configuration.line, target.configuration.fireMode, target.configuration.showTime), SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
        });
    }

    @FXML
    private void handleDownAllButton(ActionEvent event) {
        // Sends a single setHiding request with both arguments 0xff instead of one request per
        // target.
        SerialService.getInstance().sendMessage(LLRequestBuilder.setHiding((byte) 0xff, (byte) 0xff), SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
    }

    @FXML
    private void handleSettingsButton(ActionEvent event) {
        Dialogs.showDevicesTableScreen();
        // Recomputes the menu once the dialog call has returned.
        updateBottomMenu();
    }

    @FXML
    private void handleSynchroButton(ActionEvent event) {
        DeviceService.getInstance().resetAll();
        // Allows ten ticks plus two per device; for example, 3 targets and 2 trucks give 10 + 5 *
        // 2 = 20 ticks, about 20 seconds at one tick per second.
        synchro_timeout = 10 + (DeviceService.getInstance().targets.size() + DeviceService.getInstance().trucks.size()) * 2;
        // Periodic refreshing is paused during synchronization and re-enabled when the poller
        // stops.
        RefreshService.getInstance().setEnable(false);
        // A running exercise or synchronization poller is stopped before it is replaced, so only
        // one timer ever drives refreshTimer.
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        refreshTimer = null;
        refreshTimer = new Timeline(
                new KeyFrame(Duration.millis(1000), (ActionEvent timeEvent) -> {
                    Platform.runLater(() -> {
                        SerialService.getInstance().sendMessage(LLRequestBuilder.getAvailableTargetsAndTrucks(), SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
                        synchro_timeout--;
                        // Stops on success or timeout; setting refreshTimer to null is what clears
                        // the synchronizing state that updateBottomMenu reads.
                        if (DeviceService.getInstance().isSynchronized() || synchro_timeout <= 0) {
                            refreshTimer.stop();
                            refreshTimer = null;
                            RefreshService.getInstance().setEnable(true);
                        }
                        updateBottomMenu();
                    });
                }));
        refreshTimer.setCycleCount(Animation.INDEFINITE);
        refreshTimer.play();
        updateBottomMenu();
    }

    @FXML
    private void handleLockButton(ActionEvent event) {
        // Each field's own flag is flipped, so the two stay in step only if they were equal
        // beforehand.
        wf.setUnlock(!wf.isUnlock());
        ndf.setUnlock(!ndf.isUnlock());
        updateBottomMenu();
    }

    @FXML
    private void handleNewButton(ActionEvent event) {
        boolean state = Dialogs.showConfirmMessage("Очистити поле?", true);
        // A declined confirmation leaves the device database untouched.
        if (!state) {
            return;
        }
        DeviceService.getInstance().clearDB();
        updateBottomMenu();
    }

    @FXML
    private void handleOpenButton(ActionEvent event) {
        File file = Dialogs.showFileSelector("Виберіть поле для відкриття", true);
        if (file == null) {
            return;
        }
        DeviceService.getInstance().unzipDB(file.getAbsolutePath());
        // Exercises are reloaded after unzipping, so the editor shows the ones from the opened
        // archive.
        wf.editor.loadExe();
        updateBottomMenu();
    }

    @FXML
    private void handleSaveButton(ActionEvent event) {
        File file = Dialogs.showFileSelector("Виберіть файл для збереження поля або введіть нову назву файлу", false);
        if (file == null) {
            return;
        }
        // The current exercise is saved first so that the archive includes unsaved edits.
        wf.editor.saveExe();
        DeviceService.getInstance().zipDB(file.getAbsolutePath());
    }

    @FXML
    private void handleExeEditButton(ActionEvent event) {
        wf.setEditorVisible(!wf.isEditorVisible());
        // Saves on every toggle, whether the editor is being shown or hidden.
        wf.editor.saveExe();
        updateBottomMenu();
    }

    @FXML
    private void handleSelectExeButton(ActionEvent event) {
        if (event.getSource() instanceof Button) {
            Button b = (Button) event.getSource();
            // The button text holds the 1-based exercise number, so "3" selects index 2;
            // non-numeric text would make Integer.valueOf throw.
            selectExe(Integer.valueOf(b.getText()) - 1);
        }
    }

    private void selectExe(int number) {
        // The current exercise is saved before switching, so edits are not lost.
        wf.editor.saveExe();
        wf.editor.selectExe(number);
        updateBottomMenu();
    }

    @FXML
    private void handleBipButton(ActionEvent event) {
        // The player exists only if beep.mp3 was present when initialize ran.
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.stop();
        // A fresh player is built on each press so that the sound starts from the beginning; if
        // the file has gone, playback is only stopped.
        if (new File("beep.mp3").exists()) {
            mediaPlayer.dispose();
            Media sound = new Media(new File("beep.mp3").toURI().toString());
            mediaPlayer = new MediaPlayer(sound);
            mediaPlayer.play();
        }
    }

    @FXML
    private void handleExeStartButton(ActionEvent event) {
        wf.editor.startExe();

        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        refreshTimer = null;
        // Polls once per second until the editor reports the exercise has finished, and refreshes
        // the menu on each tick.
        refreshTimer = new Timeline(
                new KeyFrame(Duration.millis(1000), (ActionEvent timeEvent) -> {
                    Platform.runLater(() -> {
                        if (!wf.editor.isInProgress()) {
                            refreshTimer.stop();
                            refreshTimer = null;
                        }
                        updateBottomMenu();
                    });
                }));
        refreshTimer.setCycleCount(Animation.INDEFINITE);
        refreshTimer.play();
        updateBottomMenu();
    }

    @FXML
    private void handleExeStopButton(ActionEvent event) {
        wf.editor.stopExe();
        // Stopping the exercise also clears refreshTimer, which re-enables the controls that were
        // blocked while it ran.
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }
        updateBottomMenu();
    }

    @FXML
    private void handleRfButton(ActionEvent event) {
        Dialogs.showRfSettingsScreen();
    }

    @FXML
    private void handleUpdateButton(ActionEvent event) {
        UpdateManager.askLoaderForRunUpdate();
    }

    @FXML
    private void handleOnKeyPressed(KeyEvent event) {
        // Editing is enabled only while Control is held; any other key press, and any key release,
        // turns it off.
        wf.setEnableEditing(event.getCode() == KeyCode.CONTROL);
    }

    @FXML
    private void handleOnKeyReleased(KeyEvent event) {
        wf.setEnableEditing(false);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Only sets the enabled flag; RefreshService actually runs only once the serial state is
        // also CONFIGURED.
        RefreshService.getInstance().setEnable(true);
        wf = new WorkField(16, 20);
        AnchorPane.setTopAnchor(wf, 0.0);
        AnchorPane.setBottomAnchor(wf, 0.0);
        AnchorPane.setLeftAnchor(wf, 0.0);
        AnchorPane.setRightAnchor(wf, 0.0);

        ndf = new NewDevicesField();
        AnchorPane.setTopAnchor(ndf, 0.0);
        AnchorPane.setBottomAnchor(ndf, 0.0);
        AnchorPane.setLeftAnchor(ndf, 0.0);
        AnchorPane.setRightAnchor(ndf, 0.0);

        // The work field goes at index 0 so that the new-devices field added later lands below it
        // at index 1.
        mainVBox.getChildren().add(0, wf);

        
        // Exercises must be loaded before the first one (index 0) can be selected.
        wf.editor.loadExe();
        wf.editor.selectExe(0);

        wf.editor.setOutputTimeLabel(exeTimeLabel);
        
        mainVBox.getChildren().add(1, ndf);
        // The work field takes all spare vertical space in the VBox.
        VBox.setVgrow(wf, Priority.ALWAYS);
        DeviceService.getInstance().addListener(wf);
        DeviceService.getInstance().addListener(ndf);
        SerialService.getInstance().addListener(this);

        DeviceService.getInstance().loadFromDB();
        updateBottomMenu();
        // Without beep.mp3, mediaPlayer stays null and the beep handler does nothing.
        if (new File("beep.mp3").exists()) {
            Media sound = new Media(new File("beep.mp3").toURI().toString());
            mediaPlayer = new MediaPlayer(sound);
        }
        
        
        // Hidden until the directory scan below finds at least one update archive.
        updateButton.setVisible(false);
        // Periodically look for downloaded update archives in the working directory
        refreshUpdateButtonTimer = new Timeline(
                new KeyFrame(Duration.millis(10000), (ActionEvent timeEvent) -> {
                    Platform.runLater(() -> {                        
                        try {
                            String[] versions;
                            // Files.list on an empty path lists the current working directory, and
                            // each entry's string form is its bare file name.
                            try (Stream<Path> files = Files.list(new File("").toPath())) {
                            // Keeps names like "updateN.zip", strips non-digits, left-pads with
                            // "000" and keeps the last three characters, then sorts; for example,
                            // "update7.zip" becomes "007" and "update12.zip" becomes "012", and
                            // versions[0] is the smallest.
                            versions = files
                            .filter(path -> path.toString().startsWith("update") && path.toString().endsWith(".zip"))
                            .map(path -> path.toString().replaceAll("[^0-9]", ""))
                            .map(str -> "000".concat(str))
                            .map(str -> str.substring(str.length()-3))                            
                            .sorted()                            
                            .toArray(String[]::new);
                            }
                            // The button is only ever shown here, never hidden again, and its
                            // label is rewritten on each scan that finds archives.
                            if (versions.length > 0) {
                                updateButton.setVisible(true);
                                updateButton.setText("Оновити до версії " + versions[0]);
                            }
                        } catch (IOException ex) {
                            Logger.getLogger(FXMLMainController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    });
                }));
        refreshUpdateButtonTimer.setCycleCount(Animation.INDEFINITE);
        refreshUpdateButtonTimer.play();
        
    }

    @Override
    public void setParrentStage(Stage stage) {
        this.stage = stage;
        // Enforces a minimum window size of 800 by 600.
        stage.setMinWidth(800);
        stage.setMinHeight(600);
    }

    private void updateBottomMenu() {
        boolean isConfigured = SerialService.getInstance().getState() == SerialWorker.SerialState.CONFIGURED;
        // This is also true while an exercise is being polled, because both pollers share
        // refreshTimer.
        boolean isSyncronizing = refreshTimer != null;
        boolean isExeInProgress = wf.editor.isInProgress();

        upAllButton.setGraphic(Settings.getImage("upAll"));
        downAllButton.setGraphic(Settings.getImage("downAll"));
        settingsButton.setGraphic(Settings.getImage("settings"));
        synhroButton.setGraphic(Settings.getImage("synhro"));
        // The lock icon reflects the work field's unlock state.
        lockButton.setGraphic(Settings.getImage(wf.isUnlock() ? "unlock" : "lock"));
        newButton.setGraphic(Settings.getImage("new"));
        openButton.setGraphic(Settings.getImage("open"));
        saveButton.setGraphic(Settings.getImage("save"));
        exeEditButton.setGraphic(Settings.getImage("edit"));
        bipButton.setGraphic(Settings.getImage("bip"));
        exeStartButton.setGraphic(Settings.getImage("start"));
        exeStopButton.setGraphic(Settings.getImage("stop"));

        upAllButton.setDisable(!isConfigured || isExeInProgress || isSyncronizing);
        downAllButton.setDisable(!isConfigured || isExeInProgress || isSyncronizing);
        // Synchronizing is also blocked once DeviceService already reports the devices as
        // synchronized.
        synhroButton.setDisable(!isConfigured || isExeInProgress || DeviceService.getInstance().isSynchronized() || isSyncronizing);
        settingsButton.setDisable(isExeInProgress || isSyncronizing);
        lockButton.setDisable(isExeInProgress || refreshTimer != null);
        // New, open and save need the field unlocked; save additionally needs a non-empty device
        // database.
        newButton.setDisable(!wf.isUnlock() || isExeInProgress || isSyncronizing);
        openButton.setDisable(!wf.isUnlock() || isExeInProgress || isSyncronizing);
        saveButton.setDisable(DeviceService.getInstance().isEmpty() || !wf.isUnlock() || isExeInProgress || isSyncronizing);

        exeEditButton.setDisable(isExeInProgress);
        
        int selectedExe = wf.editor.getSelectedExe();
        // The selected exercise is drawn in red; during an exercise only that button stays
        // enabled.
        exe1Button.setStyle(selectedExe == 0 ? "-fx-text-fill:red;" : "-fx-text-fill:black;");
        exe2Button.setStyle(selectedExe == 1 ? "-fx-text-fill:red;" : "-fx-text-fill:black;");
        exe3Button.setStyle(selectedExe == 2 ? "-fx-text-fill:red;" : "-fx-text-fill:black;");
        exe4Button.setStyle(selectedExe == 3 ? "-fx-text-fill:red;" : "-fx-text-fill:black;");
        exe1Button.setDisable(selectedExe != 0 && isExeInProgress);
        exe2Button.setDisable(selectedExe != 1 && isExeInProgress);
        exe3Button.setDisable(selectedExe != 2 && isExeInProgress);
        exe4Button.setDisable(selectedExe != 3 && isExeInProgress);
        
        // The file check runs on every menu refresh, so the beep button follows the file appearing
        // or disappearing.
        bipButton.setDisable(!new File("beep.mp3").exists());
        
        exeStartButton.setDisable(!isConfigured || isExeInProgress || isSyncronizing);
        exeStopButton.setDisable(!isExeInProgress);
        rfButton.setDisable(isExeInProgress || isSyncronizing);
        // The radio button's icon is chosen by the image name of the current serial state.
        rfButton.setGraphic(Settings.getImage(SerialService.getInstance().getState().getImageName()));
    }

    @Override
    public void serialServiceDidReceiveMessage(XBeeMessage message) {

    }

    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state) {
        // The tooltip is created on the first state change and reused afterwards; the serial
        // number is appended in lower case only when it is non-empty.
        String sn = SerialService.getInstance().getSerialNumber();
        Tooltip tt;
        if (rfButton.getTooltip() == null) {
            tt = new Tooltip("");
            rfButton.setTooltip(tt);
        } else {
            tt = rfButton.getTooltip();
        }

        if (sn.isEmpty()) {
            tt.setText("Стан: " + state.getLocalisedString() + " " + SerialService.getInstance().selectedComPortName);
        } else {
            tt.setText("Стан: " + state.getLocalisedString() + " " + SerialService.getInstance().selectedComPortName + ", sn: " + sn.toLowerCase());
        }
        updateBottomMenu();
    }
}
