/*
 * Converts a player's clarity level into the index of an encoder stream description.
 */
package app.stream.engine;

public class ClarityUtil {
    /**
     * A player's clarity level (0 the highest) as the 1-based index of the encoder stream
     * description; 0 for a negative level, which no stream stands for.
     */
    public static int toStreamIndex(int clarity) {
        // For example, clarity 0 gives 1, clarity 2 gives 3, and -1 gives 0.
        return clarity >= 0 ? clarity + 1 : 0;
    }
}
