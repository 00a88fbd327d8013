/*
 * An enum with two constants whose ordinals are 0 for TYPE_THICK and 1 for TYPE_THIN.
 */
package unnamed;

/** Whether the scanner library is bundled or downloaded. */
public enum LibraryType {
    TYPE_THICK,
    TYPE_THIN
}
