/*
 * Binds the activity_player layout, rooted in a FrameLayout, to twelve public final view fields.
 * These include a media3 PlayerView, a SurfaceView, a FrameLayout named webWrap and several
 * ImageButtons. inflate turns the layout resource into a view tree and passes its root to bind,
 * which looks up each required id in declaration order. bind constructs the binding only when
 * every one of those views is present. A layout missing any of them makes bind throw a
 * NullPointerException naming that id, so the layout file and this class must keep the same ids.
 */
package gr.peldero.tv2.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gr.peldero.tv2.R;

public final class ActivityPlayerBinding implements ViewBinding {

    /**
     * A FrameLayout rather than a LinearLayout as in the other bindings; bind casts the root to
     * this type, so the layout's outer element must stay a FrameLayout.
     */
    private final FrameLayout rootView;

    public final ImageButton back;
    public final LinearLayout chrome;
    public final ImageButton fav;
    public final ImageButton next;
    public final ImageButton open;
    public final PlayerView player;
    public final ImageButton prev;
    public final TextView sub;
    public final SurfaceView surface;
    public final TextView title;
    public final FrameLayout webWrap;
    public final LinearLayout zap;

    /**
     * Every argument is already known to be non-null when bind calls this, so callers need no null
     * checks on the fields.
     */
    private ActivityPlayerBinding(FrameLayout rootView, ImageButton back, LinearLayout chrome,
            ImageButton fav, ImageButton next, ImageButton open, PlayerView player, ImageButton prev,
            TextView sub, SurfaceView surface, TextView title, FrameLayout webWrap,
            LinearLayout zap) {
        this.rootView = rootView;
        this.back = back;
        this.chrome = chrome;
        this.fav = fav;
        this.next = next;
        this.open = open;
        this.player = player;
        this.prev = prev;
        this.sub = sub;
        this.surface = surface;
        this.title = title;
        this.webWrap = webWrap;
        this.zap = zap;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Shortcut for a detached tree: no parent, nothing attached.
     */
    public static ActivityPlayerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityPlayerBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Attaching is left to addView below rather than done by the inflater, so the returned
        // view is the layout's own root in both cases and can be cast in bind.
        View root = inflater.inflate(R.layout.activity_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityPlayerBinding bind(View rootView) {
        int id;
        // id is updated before each search so that the break carries out which view was missing;
        // later views are not looked up once one fails.
        missingId: {
            id = R.id.back;
            ImageButton back = ViewBindings.findChildViewById(rootView, id);
            if (back == null) {
                break missingId;
            }

            id = R.id.chrome;
            LinearLayout chrome = ViewBindings.findChildViewById(rootView, id);
            if (chrome == null) {
                break missingId;
            }

            id = R.id.fav;
            ImageButton fav = ViewBindings.findChildViewById(rootView, id);
            if (fav == null) {
                break missingId;
            }

            id = R.id.next;
            ImageButton next = ViewBindings.findChildViewById(rootView, id);
            if (next == null) {
                break missingId;
            }

            id = R.id.open;
            ImageButton open = ViewBindings.findChildViewById(rootView, id);
            if (open == null) {
                break missingId;
            }

            // The PlayerView and the SurfaceView are both required here, so a layout that keeps
            // only one of them fails binding.
            id = R.id.player;
            PlayerView player = ViewBindings.findChildViewById(rootView, id);
            if (player == null) {
                break missingId;
            }

            id = R.id.prev;
            ImageButton prev = ViewBindings.findChildViewById(rootView, id);
            if (prev == null) {
                break missingId;
            }

            id = R.id.sub;
            TextView sub = ViewBindings.findChildViewById(rootView, id);
            if (sub == null) {
                break missingId;
            }

            id = R.id.surface;
            SurfaceView surface = ViewBindings.findChildViewById(rootView, id);
            if (surface == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.webWrap;
            FrameLayout webWrap = ViewBindings.findChildViewById(rootView, id);
            if (webWrap == null) {
                break missingId;
            }

            id = R.id.zap;
            LinearLayout zap = ViewBindings.findChildViewById(rootView, id);
            if (zap == null) {
                break missingId;
            }

            return new ActivityPlayerBinding((FrameLayout) rootView, back, chrome, fav, next, open,
                    player, prev, sub, surface, title, webWrap, zap);
        }
        // Turns the numeric id into its full resource name so the exception message shows which id
        // the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
