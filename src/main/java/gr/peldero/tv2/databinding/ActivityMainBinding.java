/*
 * Binds the activity_main layout, a LinearLayout root holding ten required views, to public final
 * fields. Among those views are a RecyclerView list, an EditText search field, a ProgressBar and
 * several ImageButtons. inflate creates the tree and delegates to bind, which resolves every id
 * beneath the root in a fixed order. bind then either returns the filled binding or throws a
 * NullPointerException that names the first id absent from the layout. No state is shared beyond
 * the view references fixed at construction.
 */
package gr.peldero.tv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gr.peldero.tv2.R;

public final class ActivityMainBinding implements ViewBinding {

    /**
     * Reachable only through getRoot, and typed as LinearLayout because bind casts the passed root
     * to it.
     */
    private final LinearLayout rootView;

    public final LinearLayout chips;
    public final TextView empty;
    public final ImageButton epg;
    public final RecyclerView list;
    public final ProgressBar progress;
    public final ImageButton radio;
    public final ImageButton refresh;
    public final EditText search;
    public final TextView status;
    public final ImageButton sync;

    /**
     * Private, so instances come only from bind after every view has been found non-null.
     */
    private ActivityMainBinding(LinearLayout rootView, LinearLayout chips, TextView empty,
            ImageButton epg, RecyclerView list, ProgressBar progress, ImageButton radio,
            ImageButton refresh, EditText search, TextView status, ImageButton sync) {
        this.rootView = rootView;
        this.chips = chips;
        this.empty = empty;
        this.epg = epg;
        this.list = list;
        this.progress = progress;
        this.radio = radio;
        this.refresh = refresh;
        this.search = search;
        this.status = status;
        this.sync = sync;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null since addView is called on it. Giving
     * parent to the inflater but attaching afterwards lets the root's layout parameters be
     * generated from parent when one is given.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        int id;
        // Labeled block: any null lookup breaks out with id left at that view's id, skipping
        // construction and falling through to the error path.
        missingId: {
            id = R.id.chips;
            LinearLayout chips = ViewBindings.findChildViewById(rootView, id);
            if (chips == null) {
                break missingId;
            }

            id = R.id.empty;
            TextView empty = ViewBindings.findChildViewById(rootView, id);
            if (empty == null) {
                break missingId;
            }

            id = R.id.epg;
            ImageButton epg = ViewBindings.findChildViewById(rootView, id);
            if (epg == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.radio;
            ImageButton radio = ViewBindings.findChildViewById(rootView, id);
            if (radio == null) {
                break missingId;
            }

            id = R.id.refresh;
            ImageButton refresh = ViewBindings.findChildViewById(rootView, id);
            if (refresh == null) {
                break missingId;
            }

            id = R.id.search;
            EditText search = ViewBindings.findChildViewById(rootView, id);
            if (search == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.sync;
            ImageButton sync = ViewBindings.findChildViewById(rootView, id);
            if (sync == null) {
                break missingId;
            }

            // Reached only when all ten lookups succeeded; a root that is not a LinearLayout fails
            // here with a ClassCastException instead of the missing-view error.
            return new ActivityMainBinding((LinearLayout) rootView, chips, empty, epg, list, progress,
                    radio, refresh, search, status, sync);
        }
        // Resolves the id left by the failed step; for example, a layout lacking the sync button
        // yields a message ending in the resource name for sync.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
