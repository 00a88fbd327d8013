/*
 * Two constants declared in this order, so NOT_SET has ordinal 0 and EVENT_OVERRIDE 1.
 */
package unnamed;

/** Where an event's product id comes from. */
public enum ProductIdOrigin {
    NOT_SET,
    EVENT_OVERRIDE
}
