package bo;

/**
 * A truck's move; the protocol's code is the ordinal. UP/DOWN: its target raised or lowered while
 * it moves.
 */
public enum MoveType {
    /**
     * The ordinals are the protocol codes and the numbers in exe.prg; changeFor steps through them
     * in this order.
     */
    STOP, LEFT_UP, LEFT_DOWN, RIGHT_UP, RIGHT_DOWN
}
