/*
 * Binds a loader manager to a lifecycle owner and a view-model store. The loader view model is
 * fetched from the store under a key built from its class name, so the same store yields the same
 * model. dump prints the loaders held in that model. toString names the manager and its owner by
 * identity hash.
 */
package unnamed;

import kotlin.reflect.KClass;
import java.io.PrintWriter;

public final class LoaderManagerImpl extends LoaderManagerBase {
    public final LifecycleProvider lifecycleOwner;
    public final LoaderViewModel viewModel;

    public LoaderManagerImpl(LifecycleProvider lifecycleOwner, ModelStore viewModelStore) {
        this.lifecycleOwner = lifecycleOwner;
        // Both getClass calls here act only as null checks: a null store or null extras fails at
        // this point with NullPointerException.
        viewModelStore.getClass();
        EmptyExtras creationExtras = EmptyExtras.INSTANCE;
        creationExtras.getClass();
        ModelProvider viewModelProvider = new ModelProvider(viewModelStore, LoaderViewModel.FACTORY, creationExtras);
        KClass modelClass = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(LoaderViewModel.class);
        String canonicalName = modelClass.getQualifiedName();
        // getQualifiedName is null for local and anonymous classes, which cannot form a key, so
        // construction fails with IllegalArgumentException.
        if (canonicalName != null) {
            // The key is the default-key prefix followed by LoaderViewModel's qualified class
            // name, so repeated lookups on one store hit the same entry.
            this.viewModel = (LoaderViewModel) viewModelProvider.get(modelClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName);
        } else {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
    }

    /**
     * Writes the prefix and a "Loaders:" header only when the view model holds at least one
     * loader, then describes the first entry by its key.
     */
    public final void dump(String prefix, PrintWriter writer) {
        IndexedArray basHashMap = this.viewModel.loaders;
        if (basHashMap.size > 0) {
            writer.print(prefix);
            writer.println("Loaders:");
            if (basHashMap.size > 0) {
                if (basHashMap.valueAt(0) == null) {
                    writer.print(prefix);
                    writer.print("  #");
                    if (basHashMap.size > 0) {
                        writer.print(basHashMap.keys[0]);
                        writer.print(": ");
                        throw null;
                    }
                    throw new ArrayIndexOutOfBoundsException();
                }
                throw new ClassCastException();
            }
        }
    }

    @Override
    public final String toString() {
        // Produces LoaderManager{<own hex identity><owner simple name>{<owner hex identity>}}, for
        // example LoaderManager{1a2bMainActivity{3c4d}}. With no owner the result is
        // LoaderManager{1a2bnull}}.
        StringBuilder builder = new StringBuilder(128);
        builder.append("LoaderManager{");
        builder.append(Integer.toHexString(System.identityHashCode(this)));
        builder.append("");
        LifecycleProvider lcTagProvider = this.lifecycleOwner;
        if (lcTagProvider == null) {
            builder.append("null");
        } else {
            String simpleName = lcTagProvider.getClass().getSimpleName();
            // Anonymous classes have an empty simple name. The code then falls back to the full
            // class name with the package removed, so a.b.Outer$1 becomes Outer$1.
            if (simpleName.length() <= 0) {
                simpleName = lcTagProvider.getClass().getName();
                int lastDot = simpleName.lastIndexOf('.');
                // A name with no dot, or one that starts with a dot, is kept whole.
                if (lastDot > 0) {
                    simpleName = simpleName.substring(lastDot + 1);
                }
            }
            builder.append(simpleName);
            builder.append('{');
            builder.append(Integer.toHexString(System.identityHashCode(lcTagProvider)));
        }
        builder.append("}}");
        return builder.toString();
    }
}
