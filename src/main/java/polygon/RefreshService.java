/*
 * Singleton that polls devices over the serial link from a Timeline whose period changes as it
 * runs. In REFRESH mode each tick asks one queued device for its configuration, and when the queue
 * empties it refills from DeviceService and spreads one second across the devices. Elapsed
 * interval time adds up until it reaches 5000, which switches to SCAN mode to request available
 * devices. The timer plays only when setEnable(true) has been called and the serial state is
 * CONFIGURED.
 */
package polygon;

import bo.LLRequestBuilder;
import bo.XBeeMessage;

import java.util.ArrayList;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.util.Duration;

public class RefreshService implements SerialServiceListener {

    private final static RefreshService INSTANCE = new RefreshService();
    /**
     * Threshold for the accumulated tick intervals, in milliseconds.
     */
    private static final int REQUEST_NEW_DEVICES_COUNTDOWN_MAX_VALUE = 5000;
    private static final int REQUEST_MIN_INTERVAL = 100;
    private static final int REQUEST_NEW_DEVICES_INTERVAL_1 = 300;
    private static final int REQUEST_NEW_DEVICES_INTERVAL_2 = 100;

    private Timeline refreshTimer;

    private ArrayList<Integer> devicesIDs = new ArrayList<>();
    private boolean isEnabled = false;
    private boolean canBeEnabled = false;

    private int refreshTime = REQUEST_MIN_INTERVAL;
    private int requestNewDevicesCountdown;

    private RefereshMode mode = RefereshMode.REFRESH;

    public static RefreshService getInstance() {
        return INSTANCE;
    }

    public void setEnable(boolean state) {
        isEnabled = state;
        updateRefresTimer();
    }

    private RefreshService() {
        requestNewDevicesCountdown = 0;
        // The timer is built here but stays stopped, because both enable flags start false.
        resheduleTimer();
    }

    /**
     * A KeyFrame's duration is fixed, so a changed refreshTime needs a new Timeline; the
     * replacement keeps the play/stop state through updateRefresTimer.
     */
    private void resheduleTimer() {
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }

        refreshTimer = new Timeline(
                new KeyFrame(Duration.millis(refreshTime), event -> {
                    Platform.runLater(() -> {

                        switch (mode) {
                            case SCAN:
                                // The first SCAN tick still sees the full countdown: it requests
                                // devices, resets the countdown and reschedules at 300 ms. The
                                // next tick, 300 ms later, takes the else branch, sends a second
                                // request and returns to REFRESH at 100 ms.
                                if (requestNewDevicesCountdown >= REQUEST_NEW_DEVICES_COUNTDOWN_MAX_VALUE) {
                                    SerialService.getInstance().sendMessage(LLRequestBuilder.getAvailableTargetsAndTrucks(), SerialService.MessagePrio.LO);
                                    refreshTime = REQUEST_NEW_DEVICES_INTERVAL_1;
                                    requestNewDevicesCountdown = 0;
                                    DeviceService.getInstance().updateDevicesAvailability();
                                    resheduleTimer();
                                } else {
                                    SerialService.getInstance().sendMessage(LLRequestBuilder.getAvailableTargetsAndTrucks(), SerialService.MessagePrio.LO);
                                    refreshTime = REQUEST_MIN_INTERVAL;
                                    mode = RefereshMode.REFRESH;
                                    resheduleTimer();
                                }
                                break;
                            case REFRESH:
                                // With 4 devices the interval is 250 ms, so 20 ticks reach 5000
                                // and switch to SCAN; the rest of this tick still runs in REFRESH
                                // mode.
                                requestNewDevicesCountdown += refreshTime;
                                if (requestNewDevicesCountdown >= REQUEST_NEW_DEVICES_COUNTDOWN_MAX_VALUE) {
                                    mode = RefereshMode.SCAN;
                                }

                                if (!devicesIDs.isEmpty()) {
                                    SerialService.getInstance().sendMessage(LLRequestBuilder.getConfigForTargetAndTruck(devicesIDs.get(0)), SerialService.MessagePrio.LO);
                                    devicesIDs.remove(0);
                                }
                                // Checked after the removal, so the queue refills on the same tick
                                // that sends its last id.
                                if (devicesIDs.isEmpty()) {
                                    devicesIDs = DeviceService.getInstance().getIdsForConfiguredDevices();
                                    // 1000 ms is divided among the devices with a floor of 100: 4
                                    // devices give 250, 20 devices give 100, and 0 devices give
                                    // 1000.
                                    refreshTime = (int) Math.max(REQUEST_MIN_INTERVAL, 1000.0 / Math.max(1, devicesIDs.size()));
                                    resheduleTimer();
                                }
                                break;
                            default:
                                break;
                        }
                    });
                }));
        refreshTimer.setCycleCount(Animation.INDEFINITE);
        updateRefresTimer();
    }

    private void updateRefresTimer() {
        if (isEnabled && canBeEnabled) {
            refreshTimer.play();
        } else {
            refreshTimer.stop();
        }
    }

    @Override
    public void serialServiceDidReceiveMessage(XBeeMessage message) {
    }

    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state) {
        // Losing the CONFIGURED state stops the timer, whatever setEnable was given.
        canBeEnabled = state == SerialWorker.SerialState.CONFIGURED;
        updateRefresTimer();
    }

    static enum RefereshMode {
        SCAN, REFRESH
    }
}
