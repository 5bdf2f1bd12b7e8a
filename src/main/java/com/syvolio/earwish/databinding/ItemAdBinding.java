/*
 * Binds the item_ad layout. The inflate methods build the view tree from that layout and pass its
 * root to bind. bind looks up the express_ad_container child by id and wraps it, together with the
 * RelativeLayout root, in one immutable holder.
 */
package com.syvolio.earwish.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvolio.earwish.R;

public final class ItemAdBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout expressAdContainer;

  /**
   * Private, so instances come only from bind, after the required child has been found.
   */
  private ItemAdBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout expressAdContainer) {
    this.rootView = rootView;
    this.expressAdContainer = expressAdContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAdBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and the root's layout params are not
    // resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAdBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflates with attach false and then adds the view itself, so the returned binding's
    // root is the layout root and not the parent; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAdBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // The id is stored before the lookup so that, after a break, the failure path can name the
      // view that was not found.
      id = R.id.express_ad_container;
      FrameLayout expressAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (expressAdContainer == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a RelativeLayout; any other root type throws
      // ClassCastException here.
      return new ItemAdBinding((RelativeLayout) rootView, expressAdContainer);
    }
    // Turns the int id into its full resource name for the exception message, such as
    // package:id/express_ad_container.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
