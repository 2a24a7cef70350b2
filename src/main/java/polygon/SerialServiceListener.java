package polygon;

import bo.XBeeMessage;

/**
 * Hears the radio link: each received packet and each change of the link's state, on the JavaFX
 * thread.
 */
public interface SerialServiceListener {

    /**
     * Called once for each received packet, in arrival order.
     */
    void serialServiceDidReceiveMessage(XBeeMessage message);

    /**
     * Called only for changes from the current worker or from disconnect().
     */
    void serialServiceDidChangeState(SerialWorker.SerialState state);
}
