/*
 * Binds the activity_epg layout to typed fields. inflate builds the view tree from the layout
 * resource and hands its root to bind. bind looks up six required child views by id and either
 * returns a binding holding them or throws, naming the first id it could not find. Callers then
 * read the views straight from the public final fields and use getRoot() as the screen's content.
 */
package gr.peldero.tv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gr.peldero.tv2.R;

public final class ActivityEpgBinding implements ViewBinding {

    /**
     * Kept private and returned by getRoot as a LinearLayout, so the layout's outer element must
     * be that type or the cast in bind fails.
     */
    private final LinearLayout rootView;

    public final ImageButton back;
    public final LinearLayout days;
    public final LinearLayout grid;
    public final HorizontalScrollView hscroll;
    public final LinearLayout names;
    public final TextView status;

    private ActivityEpgBinding(LinearLayout rootView, ImageButton back, LinearLayout days, LinearLayout grid,
            HorizontalScrollView hscroll, LinearLayout names, TextView status) {
        this.rootView = rootView;
        this.back = back;
        this.days = days;
        this.grid = grid;
        this.hscroll = hscroll;
        this.names = names;
        this.status = status;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attaching, so the tree stays standalone until the caller adds
     * getRoot() somewhere.
     */
    public static ActivityEpgBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityEpgBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, and attaching is done by addView below, so a
        // true attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_epg, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityEpgBinding bind(View rootView) {
        int id;
        // Each lookup sets id before searching, so when a break leaves this block, id still holds
        // the first missing view's id; checks run in a fixed order and stop at the first gap.
        missingId: {
            id = R.id.back;
            ImageButton back = ViewBindings.findChildViewById(rootView, id);
            if (back == null) {
                break missingId;
            }

            id = R.id.days;
            LinearLayout days = ViewBindings.findChildViewById(rootView, id);
            if (days == null) {
                break missingId;
            }

            id = R.id.grid;
            LinearLayout grid = ViewBindings.findChildViewById(rootView, id);
            if (grid == null) {
                break missingId;
            }

            id = R.id.hscroll;
            HorizontalScrollView hscroll = ViewBindings.findChildViewById(rootView, id);
            if (hscroll == null) {
                break missingId;
            }

            id = R.id.names;
            LinearLayout names = ViewBindings.findChildViewById(rootView, id);
            if (names == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            return new ActivityEpgBinding((LinearLayout) rootView, back, days, grid, hscroll, names,
                    status);
        }
        // getResourceName turns the numeric id back into its resource name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
