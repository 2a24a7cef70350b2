/*
 * Edits and runs timed command sequences for four exercise variants, kept in memory as lists of
 * ExeAction and shown one variant at a time in a table. Toolbar buttons, cell edits and addAction
 * change the current variant's list and then call refreshTable to rebuild the table items from it.
 * loadExe and saveExe move all four lists to and from exe/exe.prg. startExe drives a 50 ms
 * Timeline that counts down ten seconds and then sends each action's command over SerialService at
 * its start second, until stopExe or the computed end time stops it.
 */
package components;

import bo.ExeAction;
import bo.LLRequestBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.Duration;

import polygon.LogService;
import polygon.SerialService;
import polygon.Settings;

public class ExeEditor extends AnchorPane {

    /**
     * Relative path, so exe.prg is looked up under the process working directory.
     */
    private static final String EXE_DIR = "exe";

    private TableView exeTable;
    /**
     * One list per exercise variant; the constructor and loadExe both create exactly four, so
     * selectedExe must stay in 0..3 for every actions.get(selectedExe) call to succeed.
     */
    private ArrayList<ArrayList<ExeAction>> actions = new ArrayList<>();
    /**
     * Index of the variant shown in the table and run by startExe; every button handler, addAction
     * and refreshTable read it.
     */
    private int selectedExe = 0;
    /**
     * Holds the five toolbar buttons so setEnableEditing can enable or disable them together.
     */
    private ArrayList<Button> buttons = new ArrayList<>();
    private boolean isEnableEditind = false;
    private Timeline timeline;
    /**
     * Countdown for the start phase: positive while preparing, exactly 0 on the single tick that
     * fixes the start and stop times, negative once the run is under way.
     */
    private long prepareTimeMills = 0;
    /**
     * startTimeMills and stopTimeMills are wall-clock milliseconds; timePast is the last whole
     * second already handled, -1 before the first.
     */
    private long startTimeMills, stopTimeMills,timePast;

    private Label outputLabel;
    /**
     * Set by startExe and cleared by stopExe.
     */
    private boolean isInProgress=false;

    public ExeEditor() {
        super();
        VBox vBox = new VBox();
        vBox.setMinWidth(Double.NEGATIVE_INFINITY);
        vBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        vBox.setAlignment(Pos.BOTTOM_CENTER);
        vBox.setPrefWidth(290);
        vBox.setSpacing(5);

        exeTable = new TableView();
        exeTable.getSelectionModel().setCellSelectionEnabled(true);
        exeTable.setStyle("-fx-background-color:white; -fx-grid-lines-visible:true;");
        VBox.setVgrow(exeTable, Priority.ALWAYS);
        vBox.getChildren().add(exeTable);
        HBox buttonsHBox = new HBox();
        buttonsHBox.setSpacing(5);
        buttonsHBox.setAlignment(Pos.CENTER);
        buttonsHBox.setMinHeight(Double.NEGATIVE_INFINITY);
        buttonsHBox.setMaxHeight(Double.NEGATIVE_INFINITY);
        buttonsHBox.setPrefHeight(45);


        Button empty = new Button();
        empty.setGraphic(Settings.getImage("clear"));
        empty.setOnAction((ActionEvent event) -> {
            // Clears only the shown variant; the other three keep their actions.
            actions.get(selectedExe).clear();
            refreshTable();
        });
        Button addBefore = new Button();
        addBefore.setGraphic(Settings.getImage("addBefore"));
        addBefore.setOnAction((ActionEvent event) -> {
            int selectedIndex = exeTable.getSelectionModel().getSelectedIndex();
            // The bounds check makes the button do nothing when no row is selected, since the
            // selected index is then -1.
            if (selectedIndex >= 0 && selectedIndex < actions.get(selectedExe).size()) {
                // Inserting at the selected index pushes the selected row down, so selecting the
                // same index afterwards lands on the new blank row.
                actions.get(selectedExe).add(selectedIndex, new ExeAction(""));
                refreshTable();
                exeTable.requestFocus();
                exeTable.getSelectionModel().select(selectedIndex);
                exeTable.getFocusModel().focus(selectedIndex);
            }
        });
        Button addAfter = new Button();
        addAfter.setGraphic(Settings.getImage("addAfter"));
        addAfter.setOnAction((ActionEvent event) -> {
            int selectedIndex = exeTable.getSelectionModel().getSelectedIndex();
            if (selectedIndex >= 0 && selectedIndex < actions.get(selectedExe).size()) {
                // Both branches put the blank row directly below the selection, so selection then
                // moves to selectedIndex + 1.
                if (selectedIndex == actions.get(selectedExe).size() - 1) {
                    actions.get(selectedExe).add(new ExeAction(""));
                } else {
                    actions.get(selectedExe).add(selectedIndex + 1, new ExeAction(""));
                }
                refreshTable();
                exeTable.requestFocus();
                exeTable.getSelectionModel().select(selectedIndex + 1);
                exeTable.getFocusModel().focus(selectedIndex + 1);
            }
        });
        Button del = new Button();
        del.setGraphic(Settings.getImage("del"));
        del.setOnAction((ActionEvent event) -> {
            int selectedIndex = exeTable.getSelectionModel().getSelectedIndex();
            if (selectedIndex >= 0 && selectedIndex < actions.get(selectedExe).size()) {
                // After removal the same index points at the row that followed the deleted one,
                // which is selected next.
                actions.get(selectedExe).remove(selectedIndex);
                refreshTable();
                exeTable.requestFocus();
                exeTable.getSelectionModel().select(selectedIndex);
                exeTable.getFocusModel().focus(selectedIndex);
            }
        });
        Button organize = new Button();
        organize.setGraphic(Settings.getImage("organize"));
        organize.setOnAction((ActionEvent event) -> {
            // Rows with an empty address are dropped before sorting with ExeAction.TimeComparator,
            // so only addressed actions remain.
            actions.get(selectedExe).removeIf(action -> action.getStringAdr().isEmpty());
            Collections.sort(actions.get(selectedExe), ExeAction.TimeComparator);
            refreshTable();
        });

        buttons.add(empty);
        buttons.add(addBefore);
        buttons.add(addAfter);
        buttons.add(del);
        buttons.add(organize);

        for (Button b : buttons) {
            b.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            b.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            b.setPrefSize(32, 32);
            buttonsHBox.getChildren().add(b);
        }

        VBox.setVgrow(buttonsHBox, Priority.NEVER);
        vBox.getChildren().add(buttonsHBox);

        Label label = new Label("Для додавання у варіант вправи рубежів та окремих мішеневих установок, одночасно натисніть CTRL та праву кнопку миші.\n\n"+
                "Для встановлення параметрів обладнання натисніть праву конпку миші.");
        label.setStyle("-fx-wrap-text:true;");
        label.setPadding(new Insets(0,5,0,5));
        label.setMinHeight(Double.NEGATIVE_INFINITY);
        label.setMaxHeight(Double.NEGATIVE_INFINITY);
        label.setPrefHeight(105);
        VBox.setVgrow(label, Priority.ALWAYS);
        vBox.getChildren().add(label);

        getChildren().add(vBox);

        AnchorPane.setTopAnchor(vBox, 0.0);
        AnchorPane.setBottomAnchor(vBox, 0.0);
        AnchorPane.setLeftAnchor(vBox, 0.0);
        AnchorPane.setRightAnchor(vBox, 0.0);

        // Four empty variants exist from the start so the handlers can call
        // actions.get(selectedExe) before loadExe has run.
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());

        //<editor-fold defaultstate="collapsed" desc="table columns">
        TableColumn startCol = new TableColumn("Початок");
        // PropertyValueFactory reads the stringStart property of each ExeAction; the value is text
        // so TextFieldTableCell can edit it.
        startCol.setCellValueFactory(new PropertyValueFactory<>("stringStart"));
        startCol.setCellFactory(TextFieldTableCell.forTableColumn());
        startCol.setOnEditCommit(
                new EventHandler<CellEditEvent<ExeAction, String>>() {
            @Override
            public void handle(CellEditEvent<ExeAction, String> t) {

                // The table items are the same ExeAction objects as those in actions, so setting
                // the value here changes the stored variant; refreshTable then redraws with
                // whatever text the setter produced.
                t.getTableView().getItems().get(t.getTablePosition().getRow())
                        .setStart(t.getNewValue());
                refreshTable();
            }
        }
        );

        TableColumn durationCol = new TableColumn("Тривал.");
        durationCol.setCellValueFactory(new PropertyValueFactory<>("stringDuration"));
        durationCol.setCellFactory(TextFieldTableCell.forTableColumn());
        durationCol.setOnEditCommit(
                new EventHandler<CellEditEvent<ExeAction, String>>() {
            @Override
            public void handle(CellEditEvent<ExeAction, String> t) {

                // Same path as the start column: the shared ExeAction is updated, then the table
                // is rebuilt.
                t.getTableView().getItems().get(t.getTablePosition().getRow())
                        .setDuration(t.getNewValue());
                refreshTable();
            }
        }
        );

        TableColumn adressCol = new TableColumn("Адреса");
        // This column has no cell factory, so the address is shown but cannot be edited.
        adressCol.setCellValueFactory(new PropertyValueFactory<>("stringAdr"));

        TableColumn actionCol = new TableColumn("Команда");
        Callback<TableColumn<ExeAction, String>, TableCell<ExeAction, String>> cellActionsFactory
                = (TableColumn<ExeAction, String> param) -> {
                    // The cell shows one small button per image name of its row's action; button i
                    // passes i to changeFor and the table is rebuilt so the new images appear.
                    TableCell cell = new TableCell<ExeAction, String>() {

                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty) {
                                setGraphic(null);
                                setText(null);
                            } else {
                                ExeAction action = getTableView().getItems().get(getIndex());
                                String[] names = action.getImages();
                                HBox hBox = new HBox();
                                hBox.setSpacing(5);

                                for (int i = 0; i < names.length; i++) {
                                    ValueButton vb = new ValueButton();
                                    // The loop index is stored on the button because the handler
                                    // reads it back from the event source.
                                    vb.intValue = i;

                                    vb.setGraphic(Settings.getImage(names[i], 15));
                                    vb.setOnAction((ActionEvent event) -> {
                                        ValueButton b = (ValueButton) event.getSource();
                                        action.changeFor(b.intValue);
                                        refreshTable();
                                    });

                                    vb.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
                                    vb.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
                                    vb.setPrefSize(20, 20);
                                    hBox.getChildren().add(vb);
                                }
                                setGraphic(hBox);
                                setText(null);
                            }
                        }
                    };

                    return cell;
                };
        actionCol.setCellFactory(cellActionsFactory);

        startCol.setPrefWidth(60);
        durationCol.setPrefWidth(60);
        adressCol.setPrefWidth(50);
        actionCol.setPrefWidth(100);

        exeTable.getColumns().addAll(startCol, durationCol, adressCol, actionCol);
        //</editor-fold>

        exeTable.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            // Selecting a cell opens its editor at once; runLater defers the edit until the
            // selection change has finished.
            if (newSelection != null) {
                TablePosition poz = (TablePosition) exeTable.getSelectionModel().getSelectedCells().get(0);
                Platform.runLater(() -> exeTable.edit(poz.getRow(),
                        (TableColumn) exeTable.getColumns().get(poz.getColumn())));
            }
        });
    }

    /**
     * Resets the four variants and fills them from exe/exe.prg, then shows variant 0.
     */
    public void loadExe() {
        // -1 means no header has been read yet, so lines before the first numeric line are
        // ignored.
        int internalSection = -1;
        actions.clear();
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());

        try {
            FileInputStream fis = new FileInputStream(EXE_DIR + File.separator + "exe.prg");
            Scanner sc = new Scanner(fis);
            while (sc.hasNextLine()) {
                String line = sc.nextLine();

                // a numeric line is a section header and opens the next section
                try {
                    Integer.valueOf(line);
                    internalSection++;
                    continue;
                } catch (NumberFormatException ex) {
                }

                // Lines that follow a fifth or later header are dropped.
                if (internalSection >= 0 && internalSection < 4) {
                    actions.get(internalSection).add(new ExeAction(line));
                }
            }
            sc.close();

        } catch (IOException e) {
        }
        // A missing or unreadable file is ignored, leaving all four variants empty; the view
        // returns to variant 0 either way.
        selectedExe = 0;
        refreshTable();
    }

    /**
     * Writes the same layout that loadExe reads. Each variant is written as its size followed by
     * one saved action per line. An IOException is logged; it can leave a partial file.
     */
    public void saveExe() {
        try {
            FileOutputStream fos = new FileOutputStream(EXE_DIR + File.separator + "exe.prg");
            PrintWriter printWriter = new PrintWriter(fos);

            for (int i = 0; i < actions.size(); i++) {
                ArrayList<ExeAction> current = actions.get(i);
                // This count line is what loadExe reads as the next section header.
                printWriter.println(current.size());
                current.forEach((action) -> {
                    printWriter.println(action.save());
                });
            }
            printWriter.close();
        } catch (IOException e) {
            LogService.write("Exe not saved: " + e);
        }
    }

    public void setOutputTimeLabel(Label outputLabel) {
        this.outputLabel = outputLabel;
    }

    /**
     * Inserts an action chosen elsewhere into the shown variant, with its start and duration reset
     * to 0.
     */
    public void addAction(ExeAction action) {
        action.start = 0;
        action.duration = 0;
        int selectedIndex = exeTable.getSelectionModel().getSelectedIndex();
        ArrayList<ExeAction> selectedActions = actions.get(selectedExe);

        if (selectedIndex >= 0) {
            ExeAction selectedAction = selectedActions.get(selectedIndex);
            if (selectedAction == null) {
                selectedActions.add(selectedIndex, action);
            } else {
                // A blank row, such as one made by addBefore or addAfter, is replaced in place;
                // any other selected row keeps its place and the new action goes just below it.
                if ("".equals(selectedAction.getStringAdr())) {
                    selectedActions.remove(selectedIndex);
                    selectedActions.add(selectedIndex, action);
                } else {
                    // Math.min keeps the insert index within 0..size.
                    selectedActions.add(Math.min(selectedIndex + 1, selectedActions.size()), action);
                }
            }
        } else {
            // With nothing selected the action is appended at the end.
            selectedActions.add(action);
        }
        refreshTable();
        // Selection returns to the original index, which after an insert-below still marks the
        // previously selected row.
        if (selectedIndex >= 0) {
            exeTable.requestFocus();
            exeTable.getSelectionModel().select(selectedIndex);
            exeTable.getFocusModel().focus(selectedIndex);
        }

    }

    /**
     * There is no range check; an index outside 0..3 makes refreshTable fail in actions.get.
     */
    public void selectExe(int index) {
        selectedExe = index;
        refreshTable();
    }

    public int getSelectedExe() {
        return selectedExe;
    }

    /**
     * Table editability and the toolbar buttons follow one flag; refreshTable reapplies the flag
     * after every rebuild.
     */
    public void setEnableEditing(boolean state) {
        isEnableEditind = state;
        exeTable.setEditable(isEnableEditind);
        buttons.forEach((b) -> {
            b.setDisable(!state);
        });
    }
    public boolean isInProgress(){
        return isInProgress;
    }

    /**
     * Starts a run of the shown variant and returns true; if a timeline already exists, nothing is
     * started, isInProgress is cleared and false is returned.
     */
    public boolean startExe() {
        if (timeline == null) {
            // 10000 ms counted down in 50 ms steps gives 200 preparing ticks, and because 10000 is
            // a multiple of 50 the counter reaches exactly 0 for the start tick.
            prepareTimeMills = 10000;
            // Sent once with high priority and Settings.hiRepeaterCount repeats before the
            // countdown begins.
            SerialService.getInstance().sendMessage(LLRequestBuilder.setHiding((byte) 0xff,(byte) 0xff), SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
            
            timeline = new Timeline(new KeyFrame(
                    Duration.millis(50),
                    ae -> {
                        if (prepareTimeMills > 0) {
                            prepareTimeMills-=50;
                            if (outputLabel != null) {
                                // Integer division shows whole seconds left: 9950 ms shows 09, 50
                                // ms shows 00.
                                outputLabel.setText(String.format("ПІДГОТ. %02d", prepareTimeMills / 1000));
                            }
                        } else {
                            if (prepareTimeMills == 0) {
                                startTimeMills = System.currentTimeMillis();
                                int maxTimeInExe=0;
                                for(int i=0;i<actions.get(selectedExe).size();i++){
                                    ExeAction action = actions.get(selectedExe).get(i);
                                    // The run length is the latest start + duration in seconds;
                                    // for example actions (3, 10) and (20, 5) give 25, so the stop
                                    // time is 30 s after the start.
                                    if (action.start+action.duration>maxTimeInExe) maxTimeInExe=action.start+action.duration;
                                }
                                stopTimeMills = startTimeMills + (maxTimeInExe+5)*1000;
                                timePast = -1;
                                // Taking the counter below zero makes this setup branch run only
                                // once.
                                prepareTimeMills -= 50;

                            } else {
                                ArrayList<ExeAction> currentActions = actions.get(selectedExe);
                                // Whole seconds since the start, truncated, so 2999 ms counts as
                                // second 2.
                                long realTime = (System.currentTimeMillis() - startTimeMills) / 1000;
                                
                                // Ticks come every 50 ms, but sending and label updates happen
                                // once per new second.
                                if (realTime>timePast){
                                    currentActions.forEach((action) -> {
                                        // Each action is sent on the tick whose whole second
                                        // equals its start value.
                                        if (action.start == realTime) {
                                            SerialService.getInstance().sendMessage(action.getCommand(), SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
                                        }
                                    });

                                    if (outputLabel != null) {
                                        if (realTime / 60 > 0) {
                                            // For example 75 s shows as 1хв 15c; under a minute
                                            // only the seconds appear, e.g. 07c.
                                            outputLabel.setText(String.format("%dхв %02dc", realTime / 60, realTime % 60));
                                        } else {
                                            outputLabel.setText(String.format("%02dc", realTime % 60));
                                        }
                                    }
                                    timePast=realTime;
                                }

                                // Checked on every tick, so the run ends within about one 50 ms
                                // tick after stopTimeMills.
                                if (stopTimeMills < System.currentTimeMillis()) {
                                    stopExe();
                                }
                            }
                        }
                    }
            ));

            timeline.setCycleCount(Timeline.INDEFINITE);
            timeline.play();
            isInProgress=true;
            return isInProgress;
        } 
        else {
            isInProgress=false;
            return isInProgress;
        }
    }

    /**
     * Setting timeline to null lets the next startExe build a new one; with no run in progress the
     * call does nothing.
     */
    public void stopExe() {
        if (timeline != null) {
            if (outputLabel != null) {
                outputLabel.setText("");
            }
            timeline.stop();
            isInProgress=false;
            timeline = null;
        }
    }

    /**
     * Copies the current variant's elements into the table items; the list itself is separate, but
     * its ExeAction objects are shared, which is how cell edits reach actions.
     */
    private void refreshTable() {
        exeTable.getItems().clear();
        exeTable.getItems().addAll(actions.get(selectedExe));
        exeTable.setEditable(isEnableEditind);

    }
}
