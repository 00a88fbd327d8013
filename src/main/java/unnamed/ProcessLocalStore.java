/*
 * Groups what one process's data store is made from: its storage supplier, initializers,
 * corruption handler and context, all set once at construction and exposed as public finals.
 */
package unnamed;

import java.util.List;

/** A data store for one process: its storage, initializers, corruption handler and scope context. */
public final class ProcessLocalStore {
    public final SourceSupplier storage;
    public final List initializers;
    public final StoreWrapper corruptionHandler;
    public final ContextMap context;

    public ProcessLocalStore(SourceSupplier storage, List initializers, StoreWrapper corruptionHandler, ContextMap context) {
        this.storage = storage;
        this.initializers = initializers;
        this.corruptionHandler = corruptionHandler;
        this.context = context;
    }
}
