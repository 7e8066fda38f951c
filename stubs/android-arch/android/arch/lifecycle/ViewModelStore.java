/*
 * Stand-in for the android.arch lifecycle library, which Maven Central does not serve: only the
 * members that the support library 28.0.0 calls.
 */
package android.arch.lifecycle;

import java.util.HashMap;

public class ViewModelStore {
    private final HashMap<String, ViewModel> viewModels = new HashMap<>();

    final ViewModel get(String key) {
        return viewModels.get(key);
    }

    final void put(String key, ViewModel viewModel) {
        // Library clears replaced models; not here.
        viewModels.put(key, viewModel);
    }

    public final void clear() {
        for (ViewModel viewModel : viewModels.values()) {
            viewModel.onCleared();
        }
        viewModels.clear();
    }
}
