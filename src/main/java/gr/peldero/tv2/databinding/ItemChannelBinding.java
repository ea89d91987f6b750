/*
 * Binds the item_channel layout to typed fields: a LinearLayout root plus seven required children,
 * four of them text views, two image views and one FrameLayout. Inflation flows through the
 * three-argument inflate into bind, which resolves every child by id before constructing the
 * object, so a partially bound instance never exists. The instance holds no other state.
 */
package gr.peldero.tv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gr.peldero.tv2.R;

public final class ItemChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView category;

  @NonNull
  public final TextView initial;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final FrameLayout logoWrap;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView star;

  private ItemChannelBinding(@NonNull LinearLayout rootView, @NonNull TextView badge,
      @NonNull TextView category, @NonNull TextView initial, @NonNull ImageView logo,
      @NonNull FrameLayout logoWrap, @NonNull TextView name, @NonNull ImageView star) {
    this.rootView = rootView;
    this.badge = badge;
    this.category = category;
    this.initial = initial;
    this.logo = logo;
    this.logoWrap = logoWrap;
    this.name = name;
    this.star = star;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent but with false returns the LinearLayout root itself rather than
    // parent, which the cast in bind relies on; when attachToParent is true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.item_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.category;
      TextView category = ViewBindings.findChildViewById(rootView, id);
      if (category == null) {
        break missingId;
      }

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

      id = R.id.logoWrap;
      // logoWrap is checked after logo; if both were absent, only logo would be reported, because
      // lookups stop at the first missing id.
      FrameLayout logoWrap = ViewBindings.findChildViewById(rootView, id);
      if (logoWrap == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.star;
      ImageView star = ViewBindings.findChildViewById(rootView, id);
      if (star == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned non-null; the cast throws ClassCastException
      // if the root is not a LinearLayout.
      return new ItemChannelBinding((LinearLayout) rootView, badge, category, initial, logo,
          logoWrap, name, star);
    }
    // getResourceName turns the saved int id into a name of the form package:id/entry, for example
    // one ending in id/badge when badge is missing, so the error names the view instead of a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
