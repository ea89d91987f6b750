/*
 * Gives typed access to the views of the dialog_sync layout. Either inflate overload builds the
 * tree and passes its root to bind, which looks up seven required children by id and throws if any
 * is absent, then wraps them with the ScrollView root. All references are final, so the object
 * reflects only the tree it was bound to.
 */
package gr.peldero.tv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gr.peldero.tv2.R;

public final class DialogSyncBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, typed as ScrollView rather than View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button apply;

  @NonNull
  public final EditText code;

  @NonNull
  public final Button copy;

  @NonNull
  public final Button newCode;

  @NonNull
  public final Button saveServer;

  @NonNull
  public final EditText server;

  @NonNull
  public final TextView state;

  private DialogSyncBinding(@NonNull ScrollView rootView, @NonNull Button apply,
      @NonNull EditText code, @NonNull Button copy, @NonNull Button newCode,
      @NonNull Button saveServer, @NonNull EditText server, @NonNull TextView state) {
    this.rootView = rootView;
    this.apply = apply;
    this.code = code;
    this.copy = copy;
    this.newCode = newCode;
    this.saveServer = saveServer;
    this.server = server;
    this.state = state;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSyncBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSyncBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; inflating with false makes inflate return the
    // layout's own root, which bind needs, and the root is attached by hand below. parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_sync, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSyncBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.apply;
      Button apply = ViewBindings.findChildViewById(rootView, id);
      if (apply == null) {
        break missingId;
      }

      id = R.id.code;
      EditText code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.copy;
      Button copy = ViewBindings.findChildViewById(rootView, id);
      if (copy == null) {
        break missingId;
      }

      id = R.id.newCode;
      Button newCode = ViewBindings.findChildViewById(rootView, id);
      if (newCode == null) {
        break missingId;
      }

      id = R.id.saveServer;
      Button saveServer = ViewBindings.findChildViewById(rootView, id);
      if (saveServer == null) {
        break missingId;
      }

      id = R.id.server;
      EditText server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      // The cast requires rootView to be a ScrollView; any other root throws ClassCastException
      // even when every child is found.
      return new DialogSyncBinding((ScrollView) rootView, apply, code, copy, newCode, saveServer,
          server, state);
    }
    // Example: if apply is found but code is not, id still holds R.id.code, so the message names
    // the resource ending in id/code and later views are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
