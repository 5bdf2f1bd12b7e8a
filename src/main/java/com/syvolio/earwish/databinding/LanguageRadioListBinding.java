/*
 * Binds the language_radio_list layout, whose root is a LinearLayout. inflate builds the views and
 * passes the root to bind. bind looks up the radio group and then the title container in that
 * order, and builds the holder only when both are found. When a view is missing, the labelled
 * break jumps to a single throw that names the first id that failed.
 */
package com.syvolio.earwish.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvolio.earwish.R;

public final class LanguageRadioListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioGroup languageRadioGruop;

  @NonNull
  public final RelativeLayout languageTitle;

  /**
   * Private, so instances exist only once bind has found both children.
   */
  private LanguageRadioListBinding(@NonNull LinearLayout rootView,
      @NonNull RadioGroup languageRadioGruop, @NonNull RelativeLayout languageTitle) {
    this.rootView = rootView;
    this.languageRadioGruop = languageRadioGruop;
    this.languageTitle = languageTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LanguageRadioListBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the inflated root is detached and its layout params are not resolved.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LanguageRadioListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the view itself when asked, so the result is always the layout
    // root; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.language_radio_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LanguageRadioListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // id is reassigned before each lookup, so after a break it holds the id that failed; if both
      // views are missing, the radio group is reported, because it is checked first.
      id = R.id.language_radio_gruop;
      RadioGroup languageRadioGruop = ViewBindings.findChildViewById(rootView, id);
      if (languageRadioGruop == null) {
        break missingId;
      }

      // Reached only when the radio group was found.
      id = R.id.language_title;
      RelativeLayout languageTitle = ViewBindings.findChildViewById(rootView, id);
      if (languageTitle == null) {
        break missingId;
      }

      // Requires the layout root to be a LinearLayout.
      return new LanguageRadioListBinding((LinearLayout) rootView, languageRadioGruop,
          languageTitle);
    }
    // Builds the message from the resource name of whichever id was last assigned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
