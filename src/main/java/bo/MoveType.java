package bo;

// SKELETON: issue 3 fills this in.
public enum MoveType {
    STOP, LEFT_UP, LEFT_DOWN, RIGHT_UP, RIGHT_DOWN
}
