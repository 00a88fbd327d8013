// Part of the flutter_secure_storage stand-in: a slot a callback fills for a waiting caller.
package unnamed;

public final class ValueHolder {
    public volatile Object value;
}
