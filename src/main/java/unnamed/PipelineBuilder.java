/*
 * Assembles a process-local store from a source built around the network-event task, one migration
 * step holding the given steps, the wrapper and a context, then returns it inside two StoreWrapper
 * layers.
 */
package unnamed;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import java.util.List;

public abstract class PipelineBuilder {
    public static StoreWrapper build(final StoreWrapper wrapper, final List list, final ScopeHolder scopeHolder, final NetworkEventTask networkEventTask) {
        // Fails fast with NullPointerException on a null list, before any object is built.
        list.getClass();
        final SourceSupplier supplier = new SourceSupplier(new IndexedFunction(2, networkEventTask));
        ContextMap context;
        // Adds a default element when the context does not already hold one under this key.
        if (scopeHolder.context().get(ContextKeys.KEY) == null) {
            context = scopeHolder.context().plus(new DefaultJob());
        }
        else {
            context = scopeHolder.context();
        }
        context.getClass();
        // Copies the caller's steps into a new list, so later changes to the argument do not reach
        // the migration step.
        final List steps = CollectionsKt.plus(EmptyList.INSTANCE, list);
        final List initializers = CollectionsKt.listOf(new MigrationStep(steps, null, 3));
        final ProcessLocalStore store = new ProcessLocalStore(supplier, initializers, wrapper, context);
        final StoreWrapper inner = new StoreWrapper(18, store);
        return new StoreWrapper(18, inner);
    }
}
