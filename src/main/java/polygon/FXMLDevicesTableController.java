/*
 * Drives a JavaFX screen that lists every target and truck held by DeviceService in one table,
 * with a bottom control panel rebuilt for the selected row. Button handlers build requests with
 * LLRequestBuilder and queue them on SerialService at high priority, acting on the shared
 * selectedDevice field. initialize must run first: it wires the reusable controls, registers with
 * DeviceService, starts a Timeline that redraws the table every 500 ms, and fills the rows. When
 * the selection changes, the panel's edits are saved locally to the previous device before the new
 * one is shown. The save button also sends configuration packets, and closing the window stops the
 * timer and unregisters the screen.
 */
package polygon;

import bo.Device;
import bo.DeviceConfiguration;
import bo.DevicePropertyType;
import bo.FireMode;
import bo.LLRequestBuilder;
import bo.MoveType;
import bo.Target;
import bo.Truck;
import bo.Truck2;
import bo.XBeeMessage;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class FXMLDevicesTableController implements Controller, DeviceServiceListener, SerialServiceListener {

	/**
	 * Raw TableView whose rows are Device objects of mixed kinds; loadDevices puts all targets
	 * first, then all trucks.
	 */
	@FXML private TableView devicesTableView;
	@FXML
	private HBox bottomControlPanel;
	@FXML
	private TextField timeUntilOffTextField;

	/**
	 * Controls are created once and their handlers are set once in initialize; updateControlPanel
	 * only re-adds the ones that fit the selected device, so listeners persist across selections.
	 */
	private final Button upAllButton = new Button();
	private final Button downAllButton = new Button();
	private final Button upButton = new Button();
	private final Button downButton = new Button();
	private final Button leftButton = new Button();
	private final Button centerButton = new Button();
	private final Button rightButton = new Button();
	private final Button saveButton = new Button();
	private final TextField showTimeTextField = new TextField();
	private final TextField speedTextField = new TextField();
	private final Slider speedSlider = new Slider();
	private final ComboBox comboImitation = new ComboBox();

	/**
	 * Assigned only in updateControlPanel and null until a row is chosen; every device-specific
	 * handler returns early while it is null, and isMoving dereferences it.
	 */
	private Device selectedDevice;
	// 1 = up, -1 = down
	private int centerButtonType = 1;

	//Timer
	private static final int REFRESH_TIME_VALUE = 500; // milis
	/**
	 * Null after the window hides; resheduleTimer replaces any running instance.
	 */
	private Timeline refreshTimer;

	public void initialize(URL url, ResourceBundle rb)
	{
		devicesTableView.setEditable(false);
		devicesTableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

		// init all elements
		upAllButton.setGraphic(Settings.getImage("upAll"));
		downAllButton.setGraphic(Settings.getImage("downAll"));
		upButton.setGraphic(Settings.getImage("upArrow"));
		downButton.setGraphic(Settings.getImage("downArrow"));
		leftButton.setGraphic(Settings.getImage("leftArrow"));
		centerButton.setGraphic(Settings.getImage("upArrow"));
		rightButton.setGraphic(Settings.getImage("rightArrow"));

		saveButton.setText("Зберегти");
		saveButton.setPrefSize(100.0, 32.0);
		// In JavaFX, NEGATIVE_INFINITY for min and max means use the preferred size, which pins
		// the button at 100 by 32 so the HBox neither stretches nor shrinks it.
		saveButton.setMinSize( Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY );
		saveButton.setMaxSize( Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY );

		Button[] btns = {upAllButton, downAllButton, upButton, downButton, leftButton, centerButton, rightButton};
		for (final Button b : btns) {
			b.setPrefSize(32.0, 32.0);
			b.setMinSize( Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY );
			b.setMaxSize( Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY );
		}

		// Sends one setTargetMode per target, using each target's stored line, fire mode and show
		// time rather than values typed in the panel; an empty target list sends nothing.
		upAllButton.setOnAction((ActionEvent event) -> {
			DeviceService.getInstance().targets.forEach((target) -> {
				SerialService.getInstance().sendMessage(LLRequestBuilder.setTargetMode(
						(byte) target.address,
						target.configuration.line,
						target.configuration.fireMode,
						target.configuration.showTime),
						SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
			});
		});
		// A single message with address and line both passed as byte -1, instead of one message
		// per device.
		downAllButton.setOnAction((ActionEvent event) -> {
			SerialService.getInstance().sendMessage(
					LLRequestBuilder.setHiding((byte) -1, (byte) -1),
					SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
		});
		upButton.setOnAction((ActionEvent event) -> {
			if (selectedDevice == null) return;
			// Uses the stored configuration, so an edited show time or imitation takes effect only
			// after it has been saved.
			SerialService.getInstance().sendMessage(LLRequestBuilder.setTargetMode(
					(byte) selectedDevice.address,
					selectedDevice.configuration.line,
					selectedDevice.configuration.fireMode,
					selectedDevice.configuration.showTime),
					SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
		});
		downButton.setOnAction((ActionEvent event) -> {
			if (selectedDevice == null) return;
			SerialService.getInstance().sendMessage(
					LLRequestBuilder.setHiding((byte) selectedDevice.address, selectedDevice.configuration.line),
					SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
		});
		// Truck moves are sent to address 0 with the selected device's line, and centerButtonType
		// picks the direction: -1 gives LEFT_DOWN, anything else LEFT_UP.
		leftButton.setOnAction((ActionEvent event) -> {
			if (selectedDevice == null) return;
			MoveType move = (centerButtonType == -1) ? MoveType.LEFT_DOWN : MoveType.LEFT_UP;
			SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck(
					(byte) 0,
					selectedDevice.configuration.line,
					move),
					SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
		});
		// Has two roles. While isMoving is true it sends STOP; otherwise it only flips
		// centerButtonType and sends nothing. Example: with type 1 and the truck idle, a press
		// sets -1, shows downArrow, and the next left press sends LEFT_DOWN.
		centerButton.setOnAction((ActionEvent event) -> {
			if (selectedDevice == null) return;
			if (isMoving()) {
				SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck(
						(byte) 0,
						selectedDevice.configuration.line,
						MoveType.STOP),
						SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
			}
			else if (centerButtonType == -1) {
				centerButtonType = 1;
			}
			else {
				centerButtonType = -1;
			}
			// isMoving is checked again to pick the icon: unAttention while a matching truck
			// reports moving, otherwise the arrow for the current centerButtonType.
			if (isMoving()) centerButton.setGraphic(Settings.getImage("unAttention"));
			else centerButton.setGraphic(Settings.getImage((centerButtonType == -1) ? "downArrow" : "upArrow"));
		});
		rightButton.setOnAction((ActionEvent event) -> {
			if (selectedDevice == null) return;
			MoveType move = (centerButtonType == -1) ? MoveType.RIGHT_DOWN : MoveType.RIGHT_UP;
			SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck(
					(byte) 0,
					selectedDevice.configuration.line,
					move),
					SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
		});

		saveButton.setOnAction((ActionEvent event) -> {
			if (selectedDevice == null) return;
			// true makes saveDevice both store the device and send its configuration packets.
			saveDevice(true);
		});

		speedSlider.setMin(1.0);
		speedSlider.setMax(10.0);
		speedSlider.setMajorTickUnit(1.0);
		speedSlider.setMinorTickCount(0);
		speedSlider.setShowTickLabels(true);
		speedSlider.setShowTickMarks(true);
		// Copies the slider's integer part into the text field. The equality check stops the two
		// listeners from feeding each other: slider 3.7 gives text "3", and the text listener then
		// finds the slider's intValue also "3" and returns.
		speedSlider.valueProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
			String newStrValue = String.valueOf(newValue.intValue());
			if (newStrValue.equals(speedTextField.getText())) return;
			speedTextField.textProperty().setValue(newStrValue);
		});

		// Empty text moves the slider to 1 but leaves the field empty. Numbers above 10 set both
		// to 10, and non-numeric text sets both to 1. Calling setText inside this listener runs it
		// again with the corrected value.
		speedTextField.textProperty().addListener((ObservableValue<? extends String> obsVal, String oldVal, String newVal) -> {
			if (newVal.isEmpty()) {
				speedSlider.setValue(1.0);
				return;
			}
			try {
				int newIntValue = Integer.parseInt(newVal);
				if (newIntValue > 10) {
					speedSlider.setValue(10.0);
					speedTextField.setText("10");
					return;
				}
				String sliderValue = String.valueOf(speedSlider.valueProperty().getValue().intValue());
				if (newVal.equals(sliderValue)) return;

				speedSlider.setValue(newIntValue);
			}
			catch (NumberFormatException e) {
				speedSlider.setValue(1.0);
				speedTextField.setText("1");
			}
		});

		// An empty field is allowed and later means keep the current value. Anything above 3600,
		// or text that does not parse, including numbers too large for an int, is replaced with
		// "3600". That setText re-enters this listener, which returns at the 3600 check.
		showTimeTextField.textProperty().addListener((ObservableValue<? extends String> obsVal, String oldVal, String newVal) -> {
			if (newVal.isEmpty()) {
				return;
			}
			try {
				int newIntValue = Integer.parseInt(newVal);
				if (newIntValue <= 3600) {
					return;
				}
				showTimeTextField.setText("3600");
			}
			catch (NumberFormatException e) {
				speedSlider.setValue(1.0);
				showTimeTextField.setText("3600");
			}
		});

		// Same limits as the show-time field, so by the time saveDevice runs, a non-empty field
		// holds an integer of at most 3600.
		timeUntilOffTextField.textProperty().addListener((ObservableValue<? extends String> obsVal, String oldVal, String newVal) -> {
			if (newVal.isEmpty()) {
				return;
			}
			try {
				int newIntValue = Integer.parseInt(newVal);
				if (newIntValue <= 3600) {
					return;
				}
				timeUntilOffTextField.setText("3600");
			}
			catch (NumberFormatException e) {
				speedSlider.setValue(1.0);
				timeUntilOffTextField.setText("3600");
			}
		});

		// The combo offers every mode from FireMode.getAllModes; saveDevice casts the chosen item
		// back to FireMode.
		ObservableList<FireMode> imitations = FXCollections.observableArrayList(FireMode.getAllModes());
		comboImitation.setItems(imitations);

		TableColumn<Device, String> deviceCol = new TableColumn<>("Пристрій");
		// Each cell asks the Device for a formatted string of one DevicePropertyType and wraps it
		// in a new, unbound wrapper, so changed values appear only when the table is refreshed,
		// which the 500 ms timer does.
		deviceCol.setCellValueFactory((d -> new ReadOnlyObjectWrapper<>(d.getValue().getStringFormattedProperty(DevicePropertyType.DEVICE))));

		TableColumn<Device, String> snCol = new TableColumn<>("Серійний\nномер");
		snCol.setCellValueFactory((d -> new ReadOnlyObjectWrapper<>(d.getValue().getStringFormattedProperty(DevicePropertyType.SERIAL))));


		TableColumn<Device, String> lastAnswerCol = new TableColumn<>("Ост.\nвідповідь");
		lastAnswerCol.setCellValueFactory((d -> new ReadOnlyObjectWrapper<>(d.getValue().getStringFormattedProperty(DevicePropertyType.LAST_REQUEST_TIME))));

		TableColumn<Device, String> stateCol = new TableColumn<>("Стан");
		stateCol.setCellValueFactory((d -> new ReadOnlyObjectWrapper<>(d.getValue().getStringFormattedProperty(DevicePropertyType.STATE))));

		TableColumn<Device, String> imitationCol = new TableColumn<>("Імітація");
		imitationCol.setCellValueFactory((d -> new ReadOnlyObjectWrapper<>(d.getValue().getStringFormattedProperty(DevicePropertyType.IMITATION))));

		TableColumn<Device, String> accCol = new TableColumn<>("Напр.,\nВ");
		accCol.setCellValueFactory((d -> new ReadOnlyObjectWrapper<>(d.getValue().getStringFormattedProperty(DevicePropertyType.ACC))));
		
		TableColumn<Device, String> tempCol = new TableColumn<>("Темп.,\n\u2103");
		tempCol.setCellValueFactory((d -> new ReadOnlyObjectWrapper<>(d.getValue().getStringFormattedProperty(DevicePropertyType.TEMP))));

		TableColumn<Device, String> rfPowerCol = new TableColumn<>("C\u0438\u0433\u043d\u0430\u043b\n\u0437\u0430\u043f\u0438\u0442/\u0432\u0456\u0434\u043f.");
		rfPowerCol.setCellValueFactory((d -> new ReadOnlyObjectWrapper<>(d.getValue().getStringFormattedProperty(DevicePropertyType.RF_PWR))));

		TableColumn<Device, String> deliveryStateCol = new TableColumn<>("Доставлено\nпакетів");
		deliveryStateCol.setCellValueFactory((d -> new ReadOnlyObjectWrapper<>(d.getValue().getStringFormattedProperty(DevicePropertyType.SERIAL))));

		TableColumn<Device, String> workTimeCol = new TableColumn<>("Час\nроботи, хв");
		workTimeCol.setCellValueFactory((d -> new ReadOnlyObjectWrapper<>(d.getValue().getStringFormattedProperty(DevicePropertyType.WORK_TIME))));

		TableColumn<Device, String> timeToOffCol = new TableColumn<>("Вмикн.\nчерез, хв");
		timeToOffCol.setCellValueFactory((d -> new ReadOnlyObjectWrapper<>(d.getValue().getStringFormattedProperty(DevicePropertyType.TIME_UNTIL_OFF))));

		TableColumn<Device, String> showTimeCol = new TableColumn<>("Час\nпоказу, с");
		showTimeCol.setCellValueFactory((d -> new ReadOnlyObjectWrapper<>(d.getValue().getStringFormattedProperty(DevicePropertyType.SHOW_TIME))));

		TableColumn<Device, String> showCountCol = new TableColumn<>("Показів");
		showCountCol.setCellValueFactory((d -> new ReadOnlyObjectWrapper<>(d.getValue().getStringFormattedProperty(DevicePropertyType.SHOW_COUNT))));

		TableColumn<Device, String> hitsCol = new TableColumn<>("Вражень");
		hitsCol.setCellValueFactory((d -> new ReadOnlyObjectWrapper<>(d.getValue().getStringFormattedProperty(DevicePropertyType.HITS_COUNT))));

		// Only the columns listed here are shown, in this order.
		devicesTableView.getColumns().addAll(
				deviceCol,
				snCol,
				lastAnswerCol,
				stateCol,
				imitationCol,
				accCol,
				tempCol,
				rfPowerCol,
				workTimeCol,
				timeToOffCol,
				showTimeCol,
				showCountCol,
				hitsCol
		);

		// Registering before the first load means device additions or removals from now on also
		// rebuild the rows.
		DeviceService.getInstance().addListener(this);

		//Start timer
		resheduleTimer();

		// load devices from DeviceService
		loadDevices();

		// saveDevice(false) runs while selectedDevice is still the old row, so panel edits go to
		// the device being left before updateControlPanel switches. A null selection, for example
		// after loadDevices clears the items, still saves but leaves the panel and selectedDevice
		// as they were.
		devicesTableView.getSelectionModel().selectedItemProperty().addListener(
				(ObservableValue obs, Object oldSelection, Object newSelection) -> {
					saveDevice(false);
					if ((newSelection != null) && (newSelection instanceof Device)) {
						updateControlPanel((Device) newSelection);
					}
				});

	}

	@Override
	public void setParrentStage(Stage stage)
	{
		//Set minimum size for window
		stage.setMinWidth(600.0);
		stage.setMinHeight(300.0);
		// When the window closes, the refresh timer stops, the device service forgets this screen,
		// and the current selection is saved locally only. sendConfig false means no configuration
		// packets are sent.
		stage.setOnHidden((WindowEvent event) -> {
			DeviceService.getInstance().removeListener(this);
			refreshTimer.stop();
			refreshTimer = null;
			saveDevice(false);
		});
	}

	//Timer
	private void resheduleTimer()
	{
		// Stops any previous timeline so two timers never refresh the table at once.
		if (refreshTimer != null) {
			refreshTimer.stop();
			refreshTimer = null;
		}
		refreshTimer = new Timeline(new KeyFrame(Duration.millis(REFRESH_TIME_VALUE), (event) -> {
			// Timeline handlers already run on the JavaFX application thread; runLater defers the
			// refresh to a later pass of that thread.
			Platform.runLater(() -> {
				devicesTableView.refresh();
			});
		}));
		// Ticks every REFRESH_TIME_VALUE ms until the window's hidden handler stops it.
		refreshTimer.setCycleCount(Animation.INDEFINITE);
		refreshTimer.play();
	}

	/* Device Service Listener */
	@Override
	public void deviceServiceDidAddDevice(Device device)
	{
		// Any addition rebuilds the whole list rather than inserting one row.
		loadDevices();
	}

	@Override
	public void deviceServiceDidUpdateDevice(Device device)
	{
		// Rows are rebuilt only when their count no longer equals targets plus trucks. Ordinary
		// property updates rely on the timer refresh, which avoids clearing the items and the
		// selection on every update.
		if (devicesTableView.getItems().size() != DeviceService.getInstance().targets.size() + DeviceService.getInstance().trucks.size()) {
			loadDevices();
		}
	}

	@Override
	public void deviceServiceDidRemoveDevice(Device device)
	{
		// Removal also rebuilds the full list, which clears the current selection as described for
		// the selection listener.
		loadDevices();
	}

	@Override
	public void serialServiceDidReceiveMessage(XBeeMessage message)
	{
	}

	@Override
	public void serialServiceDidChangeState(SerialWorker.SerialState state)
	{
	}

	private void loadDevices()
	{
		// Rebuilds from scratch, so the order is always targets first, then trucks.
		devicesTableView.getItems().clear();
		DeviceService.getInstance().targets.forEach((t) -> {
			devicesTableView.getItems().add(t);
		});
		DeviceService.getInstance().trucks.forEach((t) -> {
			devicesTableView.getItems().add(t);
		});
	}

	/**
	 * Sets the shared selection, then rebuilds the panel from the reused controls. A null device
	 * leaves the panel empty. A Target gets show time, up and down, and imitation; a Truck gets
	 * left, center and right, and a Truck2 adds speed. A device of neither kind gets only the save
	 * button, which is always added last.
	 */
	private void updateControlPanel(Device device)
	{
		selectedDevice = device;

		bottomControlPanel.getChildren().clear();
		if (device == null) {
			return;
		}

		// Filled for every device type; this field comes from the FXML layout, not from the bottom
		// panel.
		timeUntilOffTextField.setText(device.configuration.timeUntilOff + "");

		if (device instanceof Target) {
			final Label timeToShowLabel = new Label("Час показу, с");
			showTimeTextField.setText(String.format("%d", device.configuration.showTime));
			showTimeTextField.setPrefSize(64.0, 32.0);

			bottomControlPanel.getChildren().add(timeToShowLabel);
			bottomControlPanel.getChildren().add(showTimeTextField);
			bottomControlPanel.getChildren().add(upButton);
			bottomControlPanel.getChildren().add(upAllButton);
			bottomControlPanel.getChildren().add(downButton);
			bottomControlPanel.getChildren().add(downAllButton);

			Label imitationLabel = new Label("Імітація");
			comboImitation.setValue(device.configuration.fireMode);
			comboImitation.setPrefSize(150.0, 32.0);

			bottomControlPanel.getChildren().add(imitationLabel);
			bottomControlPanel.getChildren().add(comboImitation);

		}
		else if (device instanceof Truck) {
			bottomControlPanel.getChildren().add(leftButton);
			bottomControlPanel.getChildren().add(centerButton);
			bottomControlPanel.getChildren().add(rightButton);

			if (device instanceof Truck2) {
				// Setting the text already moves the slider through its listener; setValue keeps
				// the slider at the stored speed as well.
				speedTextField.setText(device.configuration.speed + "");
				speedSlider.setValue(device.configuration.speed);

				Label speedLabel = new Label("Швидкість");
				speedTextField.setPrefSize(32.0, 32.0);
				speedSlider.setPrefSize(150.0, 32.0);

				bottomControlPanel.getChildren().add(speedLabel);
				bottomControlPanel.getChildren().add(speedSlider);
				bottomControlPanel.getChildren().add(speedTextField);
			}
		}

		bottomControlPanel.getChildren().add(saveButton);

	}

	private void saveDevice(boolean sendConfig)
	{
		if (selectedDevice == null) return;
		// The new configuration copies only channel, line and position from the old one; the
		// fields set below and the four copied flags are all that carry over.
		DeviceConfiguration configuration = new DeviceConfiguration(selectedDevice.configuration.channel, selectedDevice.configuration.line, selectedDevice.configuration.position);

		// A field left empty keeps the device's current value.
		configuration.timeUntilOff = timeUntilOffTextField.getText().isEmpty() ? selectedDevice.configuration.timeUntilOff : Integer.valueOf(timeUntilOffTextField.getText());

		if (selectedDevice instanceof Target) {
			configuration.showTime = showTimeTextField.getText().isEmpty() ? selectedDevice.configuration.showTime : Integer.valueOf(showTimeTextField.getText());
			// Taken as-is from the combo, which updateControlPanel set to the device's stored
			// mode.
			configuration.fireMode = (FireMode) comboImitation.getValue();
		}
		else if (selectedDevice instanceof Truck2) {
			// Clamped to 1 to 10 regardless of the text field; for example, a slider at 7.6 stores
			// speed 7.
			configuration.speed = (byte) Math.min(10, Math.max(1, speedSlider.valueProperty().intValue()));
		}

		configuration.isInternalSensorEnabled = selectedDevice.configuration.isInternalSensorEnabled;
		configuration.isTruckControlEnabled = selectedDevice.configuration.isTruckControlEnabled;
		configuration.isShowUntilHit = selectedDevice.configuration.isShowUntilHit;
		configuration.isHard = selectedDevice.configuration.isHard;
		// The device is reset and given the new configuration before DeviceService stores it.
		selectedDevice.reset();
		selectedDevice.configuration = configuration;

		//Save device
		DeviceService.getInstance().saveDevice(selectedDevice);

		//Send config packets
		if (selectedDevice.address != 0 && sendConfig) {
				for (byte[] request : selectedDevice.getConfigData()) {
					SerialService.getInstance().sendMessage(request, SerialService.MessagePrio.HI);
				}
		}
	}

	private boolean isMoving()
	{
		// True when any truck with the selected device's address reports moving; callers must
		// ensure selectedDevice is not null.
		return DeviceService.getInstance().trucks
				.stream()
				.filter((truck) -> truck.address == selectedDevice.address && truck.state.isMoving()).count() != 0L;
	}

}
