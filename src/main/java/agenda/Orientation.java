/*
 * Names the orientations a calendar view can be laid out for.
 */
package agenda;

public enum Orientation {
    Screen,
    ReverseScreen,
    Landscape,
    Portrait;

    /**
     * Returns a new array of all four values, in declaration order, on each call.
     */
    public static Orientation[] getAll() {
        return new Orientation[]{
                Orientation.Screen,
                Orientation.ReverseScreen,
                Orientation.Landscape,
                Orientation.Portrait
        };
    }
}
