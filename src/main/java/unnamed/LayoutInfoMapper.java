/*
 * Converts one layout object to another form; both sides are untyped.
 */
package unnamed;

/** Maps a platform window layout to Flutter's form. */
public interface LayoutInfoMapper {
    Object map(Object layoutInfo);
}
