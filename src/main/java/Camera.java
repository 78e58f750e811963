/**
 * The view onto the world: the world point shown at the screen's top-left corner, and the names
 * of the map that ImageBank read from /w/<slot>.hy.
 */
public final class Camera {
    private static int offsetX = 0;
    private static int offsetY = 0;
    public static byte mapType;
    public static String mapName;
    public static String layerName;

    public static int getCameraX() {
        return offsetX;
    }

    public static int getCameraY() {
        return offsetY;
    }

    public static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /** A newly read map is first seen from its origin. */
    public static void prepare() {
        setOffset(0, 0);
    }

    public static void unload() {
        mapName = null;
        layerName = null;
    }

    /**
     * This clears the map names, then returns the view to the origin where a newly read map
     * starts.
     */
    public static void release() {
        unload();
        prepare();
    }
}
