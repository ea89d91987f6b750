/*
 * Stand-in for androidx.viewbinding.ViewBindings, which no registry reachable here serves. Only
 * the member the committed bindings call: a typed search for a view id under a root.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

public final class ViewBindings {
    private ViewBindings() {}

    /** The first view with this id among the root's descendants (depth first), or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getId() == id) return (T) child;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = findChildViewById(group.getChildAt(i), id);
            if (found != null) return (T) found;
        }
        return null;
    }
}
