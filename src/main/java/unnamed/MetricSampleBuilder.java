/*
 * Its constructor only passes the default message up, so the builder starts from MessageBuilder's
 * mutable instance.
 */
package unnamed;

/** The builder of MetricSample. */
public final class MetricSampleBuilder extends MessageBuilder {
    public MetricSampleBuilder(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
