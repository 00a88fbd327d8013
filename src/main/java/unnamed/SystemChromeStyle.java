package unnamed;

/** Flutter's system chrome style. */
public final class SystemChromeStyle {
}
