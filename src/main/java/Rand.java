import java.util.Random;

/** The game's source of chance. */
public final class Rand {
    private static final Random random = new Random();

    /** A whole number from lo to hi, both ends included. */
    public static int randomRange(int lo, int hi) {
        // hi below lo makes the bound zero or less and nextInt throws; (3, 5) gives 3, 4 or 5.
        return lo + random.nextInt(hi - lo + 1);
    }

    /** Shuffles the array in place and returns it. */
    public static int[] shuffle(int[] values) {
        return shuffle(values, values.length);
    }

    /** Shuffles the first n entries in place and returns the array. */
    public static int[] shuffle(int[] values, int n) {
        for (int i = n - 1; i > 0; --i) {
            // j may equal i, so an entry can keep its place.
            int j = random.nextInt(i + 1);
            int swap = values[i];
            values[i] = values[j];
            values[j] = swap;
        }
        return values;
    }

    /** The flag bits of a data byte, read as unsigned. */
    public static int flagsOf(byte value) {
        return value & 0xFF;
    }
}
