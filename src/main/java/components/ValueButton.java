package components;

import javafx.scene.control.Button;

/**
 * A button that carries an int, such as the index of the part of an action it changes.
 */
public class ValueButton extends Button {

    /**
     * Set by whoever builds the button; 0 if not set.
     */
    public int intValue;
}
