/*
 * Stand-in for the android.arch lifecycle library, which Maven Central does not serve: only the
 * members that the support library 28.0.0 calls.
 */
package android.arch.lifecycle;

import android.app.Activity;

/** The library reports an activity's lifecycle through it; nothing in this app listens, so it adds nothing. */
public class ReportFragment {
    public static void injectIfNeededIn(Activity activity) {
    }
}
