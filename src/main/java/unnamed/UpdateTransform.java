package unnamed;

/** A transformation applied to a stored value. */
public interface UpdateTransform {
}
