/*
 * Binds the activity_radio layout, a LinearLayout root, to fifteen public final view fields. These
 * cover an ImageView art, a RecyclerView list, an EditText search field, several TextViews and
 * ImageButtons, and an inner LinearLayout named player. inflate builds the tree from the layout
 * resource and delegates to bind, which resolves each id under the root in alphabetical field
 * order. bind returns a binding only when every lookup found a view; the first missing id ends the
 * lookups and is reported in a thrown NullPointerException. Adding or renaming a view in the
 * layout therefore requires the matching field, lookup and constructor argument here.
 */
package gr.peldero.tv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gr.peldero.tv2.R;

public final class ActivityRadioBinding implements ViewBinding {

    /**
     * Exposed only through getRoot; its type matches the cast that bind applies to the root view.
     */
    private final LinearLayout rootView;

    public final ImageView art;
    public final ImageButton back;
    public final LinearLayout chips;
    public final TextView count;
    public final ImageButton fav;
    public final TextView hq;
    public final RecyclerView list;
    public final TextView meta;
    public final TextView name;
    public final ImageButton play;
    /**
     * A LinearLayout here, unlike the PlayerView field of the same name in the player binding, so
     * the two fields cannot be handled alike.
     */
    public final LinearLayout player;
    public final EditText search;
    public final TextView sleep;
    public final TextView song;
    public final ImageButton stop;

    /**
     * Called only from bind, after all fifteen lookups returned non-null views.
     */
    private ActivityRadioBinding(LinearLayout rootView, ImageView art, ImageButton back,
            LinearLayout chips, TextView count, ImageButton fav, TextView hq, RecyclerView list,
            TextView meta, TextView name, ImageButton play, LinearLayout player, EditText search,
            TextView sleep, TextView song, ImageButton stop) {
        this.rootView = rootView;
        this.art = art;
        this.back = back;
        this.chips = chips;
        this.count = count;
        this.fav = fav;
        this.hq = hq;
        this.list = list;
        this.meta = meta;
        this.name = name;
        this.play = play;
        this.player = player;
        this.search = search;
        this.sleep = sleep;
        this.song = song;
        this.stop = stop;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Equivalent to inflate(inflater, null, false): the tree is detached, with no parent to derive
     * layout parameters from.
     */
    public static ActivityRadioBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false, since the true branch calls addView on
     * it.
     */
    public static ActivityRadioBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_radio, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityRadioBinding bind(View rootView) {
        int id;
        // Each step writes id first, and a null result breaks this block, so afterwards id names
        // exactly the view that was not found. For example, a layout without sleep stops at the
        // thirteenth lookup and never searches for song or stop.
        missingId: {
            id = R.id.art;
            ImageView art = ViewBindings.findChildViewById(rootView, id);
            if (art == null) {
                break missingId;
            }

            id = R.id.back;
            ImageButton back = ViewBindings.findChildViewById(rootView, id);
            if (back == null) {
                break missingId;
            }

            id = R.id.chips;
            LinearLayout chips = ViewBindings.findChildViewById(rootView, id);
            if (chips == null) {
                break missingId;
            }

            id = R.id.count;
            TextView count = ViewBindings.findChildViewById(rootView, id);
            if (count == null) {
                break missingId;
            }

            id = R.id.fav;
            ImageButton fav = ViewBindings.findChildViewById(rootView, id);
            if (fav == null) {
                break missingId;
            }

            id = R.id.hq;
            TextView hq = ViewBindings.findChildViewById(rootView, id);
            if (hq == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.meta;
            TextView meta = ViewBindings.findChildViewById(rootView, id);
            if (meta == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.play;
            ImageButton play = ViewBindings.findChildViewById(rootView, id);
            if (play == null) {
                break missingId;
            }

            id = R.id.player;
            LinearLayout player = ViewBindings.findChildViewById(rootView, id);
            if (player == null) {
                break missingId;
            }

            id = R.id.search;
            EditText search = ViewBindings.findChildViewById(rootView, id);
            if (search == null) {
                break missingId;
            }

            id = R.id.sleep;
            TextView sleep = ViewBindings.findChildViewById(rootView, id);
            if (sleep == null) {
                break missingId;
            }

            id = R.id.song;
            TextView song = ViewBindings.findChildViewById(rootView, id);
            if (song == null) {
                break missingId;
            }

            id = R.id.stop;
            ImageButton stop = ViewBindings.findChildViewById(rootView, id);
            if (stop == null) {
                break missingId;
            }

            // The cast assumes the passed root is a LinearLayout; binding a different root type
            // throws ClassCastException even though every child was found.
            return new ActivityRadioBinding((LinearLayout) rootView, art, back, chips, count, fav, hq,
                    list, meta, name, play, player, search, sleep, song, stop);
        }
        // The id from the failed step is resolved to its resource name for the error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
