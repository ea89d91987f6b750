/*
 * Stand-in for androidx.viewbinding.ViewBinding, which no registry reachable here serves. Only
 * what the committed bindings use: the root view of an inflated layout.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
