/*
 * Binds the list_language_item layout, one row with a check box and a text label under a
 * LinearLayout root. inflate turns the layout into views and passes the root to bind. bind finds
 * the check box and then the label, and returns a holder only if both exist. Otherwise it throws,
 * naming the first missing id.
 */
package com.syvolio.earwish.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvolio.earwish.R;

public final class ListLanguageItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox langCheck;

  @NonNull
  public final TextView langText;

  /**
   * Private, so every instance has both children present.
   */
  private ListLanguageItemBinding(@NonNull LinearLayout rootView, @NonNull CheckBox langCheck,
      @NonNull TextView langText) {
    this.rootView = rootView;
    this.langCheck = langCheck;
    this.langText = langText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListLanguageItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent, so the row is detached until a caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListLanguageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never lets the inflater attach; it adds the root manually so getRoot stays the row itself. A
    // non-null parent is needed when attachToParent is true.
    View root = inflater.inflate(R.layout.list_language_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListLanguageItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // The id is set before each lookup so the failure path names the exact view that was
      // missing; the check box is tested first.
      id = R.id.lang_check;
      CheckBox langCheck = ViewBindings.findChildViewById(rootView, id);
      if (langCheck == null) {
        break missingId;
      }

      // Only reached once lang_check exists.
      id = R.id.lang_text;
      TextView langText = ViewBindings.findChildViewById(rootView, id);
      if (langText == null) {
        break missingId;
      }

      // The cast needs the row's root to be a LinearLayout.
      return new ListLanguageItemBinding((LinearLayout) rootView, langCheck, langText);
    }
    // Turns the last tried id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
