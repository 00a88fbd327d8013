package unnamed;

import java.util.ArrayList;

public final class LaunchRunnable extends ResultLauncher {
    public final int kind;
    public final ResultRegistry registry;
    public final String key;
    public final ResultContract contract;

    public LaunchRunnable(final ResultRegistry registry, final String key, final ResultContract contract, final int kind) {
        super();
        this.kind = kind;
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }

    @Override
    public final void launch(final Object o) {
        switch (kind) {
            default: {
                final ArrayList launchedKeys = this.registry.launchedKeys;
                final String key = this.key;
                final Object value = this.registry.keyToRequestCode.get(key);
                final ResultContract contract = this.contract;
                if (value != null) {
                    final int intValue = ((Number) value).intValue();
                    launchedKeys.add(key);
                    try {
                        this.registry.onLaunch(intValue, contract, o);
                    }
                    catch (Exception ex) {
                        launchedKeys.remove(key);
                        throw ex;
                    }
                }
                else {
                    Failures.illegalState("Attempting to launch an unregistered ActivityResultLauncher with contract ", contract,
                            " and input ", o,
                            ". You must ensure the ActivityResultLauncher is registered before calling launch().");
                }
                return;
            }
            case 0: {
                final ArrayList launchedKeys = this.registry.launchedKeys;
                final String key = this.key;
                final Object value = this.registry.keyToRequestCode.get(key);
                final ResultContract contract = this.contract;
                if (value != null) {
                    final int intValue = ((Number) value).intValue();
                    launchedKeys.add(key);
                    try {
                        this.registry.onLaunch(intValue, contract, o);
                    }
                    catch (Exception ex) {
                        launchedKeys.remove(key);
                        throw ex;
                    }
                }
                else {
                    Failures.illegalState("Attempting to launch an unregistered ActivityResultLauncher with contract ", contract,
                            " and input ", o,
                            ". You must ensure the ActivityResultLauncher is registered before calling launch().");
                }
                return;
            }
        }
    }
}
