/*
 * Declares an empty final class with no state and only a constructor.
 */
package CommonTypes;

public final class LEDataStream {

    public LEDataStream() {
    }
}
