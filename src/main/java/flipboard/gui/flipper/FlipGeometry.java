/*
 * One shared quad sized to the flipper. create replaces the global instance, and resize must be
 * followed by update for the vertices to change.
 */
package flipboard.gui.flipper;

/** The page mesh that all pages share: one quad of the flipper's size. */
public final class FlipGeometry {
    public static FlipGeometry instance;
    int width;
    int height;
    /**
     * Four x,y corner pairs; update writes only indices 2, 6 (x) and 5, 7 (y), giving corners
     * (0,0), (w,0), (0,h), (w,h).
     */
    final float[] vertices = new float[8];

    public static void create(int width, int height) {
        instance = new FlipGeometry();
        instance.resize(width, height);
        instance.update();
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void update() {
        vertices[2] = vertices[6] = width;
        vertices[5] = vertices[7] = height;
    }
}
