/*
 * Backs a dynamic proxy of a one-method consumer: each accept call with one argument is mapped by
 * the mapper and passed to the sink.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/** A Consumer proxy that maps each accepted value and hands it to the sink. */
public final class ConsumerHandler implements InvocationHandler {
    private final LayoutInfoSink sink;
    private final LayoutInfoMapper mapper;

    public ConsumerHandler(LayoutInfoSink sink, LayoutInfoMapper mapper) {
        this.sink = sink;
        this.mapper = mapper;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("accept") && args != null && args.length == 1) {
            sink.accept(mapper.map(args[0]));
            return null;
        }
        // Object methods use identity: hashCode is the proxy's identity hash, equals is true only
        // for the same proxy, and any unmatched method returns null.
        if (method.getName().equals("hashCode")) {
            return System.identityHashCode(proxy);
        }
        if (method.getName().equals("equals")) {
            return proxy == args[0];
        }
        return method.getName().equals("toString") ? "ConsumerHandler" : null;
    }
}
