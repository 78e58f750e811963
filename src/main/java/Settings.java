/**
 * Rules that hold for the whole game and are saved with it.
 */
public final class Settings {
    /** The highest level a member can reach; -1 leaves only the cap of 99. */
    public static int maxLevel = -1;

    /** Called when a map is unloaded. The settings belong to the game, not the map: they stay. */
    public static void unload() {
    }

    /** Called when the engine is disposed. The settings hold no resources to free. */
    public static void dispose() {
    }
}
