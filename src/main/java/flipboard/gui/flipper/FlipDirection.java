/*
 * The two ways a page turns, used to pick each flip's end angle.
 */
package flipboard.gui.flipper;

public enum FlipDirection {
    NEXT, PREVIOUS
}
