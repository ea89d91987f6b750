/*
 * Binds the item_radio layout to typed fields: a LinearLayout root with four text views and one
 * image view, all required. inflate builds the tree and delegates to bind, which resolves children
 * in field order and either returns a fully populated instance or throws, so callers never see
 * null fields.
 */
package gr.peldero.tv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gr.peldero.tv2.R;

public final class ItemRadioBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView initial;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView quality;

  @NonNull
  public final TextView sub;

  private ItemRadioBinding(@NonNull LinearLayout rootView, @NonNull TextView initial,
      @NonNull ImageView logo, @NonNull TextView name, @NonNull TextView quality,
      @NonNull TextView sub) {
    this.rootView = rootView;
    this.initial = initial;
    this.logo = logo;
    this.name = name;
    this.quality = quality;
    this.sub = sub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRadioBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached; with a null parent the inflater assigns it no layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRadioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps root as the inflated LinearLayout rather than parent, as bind's cast requires;
    // parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_radio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRadioBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.initial;
      TextView initial = ViewBindings.findChildViewById(rootView, id);
      if (initial == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.quality;
      TextView quality = ViewBindings.findChildViewById(rootView, id);
      if (quality == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      // All five lookups succeeded here; a root that is not a LinearLayout throws
      // ClassCastException at this cast.
      return new ItemRadioBinding((LinearLayout) rootView, initial, logo, name, quality, sub);
    }
    // Example: if only sub is absent, the first four lookups succeed, id ends as R.id.sub, and the
    // exception message names the resource ending in id/sub.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
