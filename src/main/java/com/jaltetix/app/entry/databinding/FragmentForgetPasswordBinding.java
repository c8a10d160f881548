/*
 * Binds the forgot-password fragment layout, which holds a button, a text input, two LinearLayouts
 * and a ProgressBar under a RelativeLayout root. inflate inflates the layout and then delegates to
 * bind. bind requires all five children and throws an exception naming the first one it cannot
 * find.
 */
package com.jaltetix.app.entry.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltetix.app.entry.R;
import com.jaltetix.app.entry.view.ButtonRobotoRobotoRegular;
import com.jaltetix.app.entry.view.TextInputEditTextRobotoRegular;

public final class FragmentForgetPasswordBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ButtonRobotoRobotoRegular buttonReset;

  @NonNull
  public final TextInputEditTextRobotoRegular editEmail;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final ProgressBar progressBarLoading;

  @NonNull
  public final LinearLayout progressLayoutLoading;

  private FragmentForgetPasswordBinding(@NonNull RelativeLayout rootView,
      @NonNull ButtonRobotoRobotoRegular buttonReset,
      @NonNull TextInputEditTextRobotoRegular editEmail, @NonNull LinearLayout layoutEmpty,
      @NonNull ProgressBar progressBarLoading, @NonNull LinearLayout progressLayoutLoading) {
    this.rootView = rootView;
    this.buttonReset = buttonReset;
    this.editEmail = editEmail;
    this.layoutEmpty = layoutEmpty;
    this.progressBarLoading = progressBarLoading;
    this.progressLayoutLoading = progressLayoutLoading;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentForgetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the layout root as the return value, and the check below decides whether it is
    // attached.
    View root = inflater.inflate(R.layout.fragment_forget_password, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentForgetPasswordBinding bind(@NonNull View rootView) {
    int id;
    // Each required ID is stored in id before its lookup, so a break leaves id naming the view
    // that was not found.
    missingId: {
      id = R.id.button_reset;
      ButtonRobotoRobotoRegular buttonReset = ViewBindings.findChildViewById(rootView, id);
      if (buttonReset == null) {
        break missingId;
      }

      id = R.id.edit_email;
      TextInputEditTextRobotoRegular editEmail = ViewBindings.findChildViewById(rootView, id);
      if (editEmail == null) {
        break missingId;
      }

      // FragmentEventListBinding also looks up layout_empty, but each search is limited to views
      // under its own rootView, so each binding finds only the view in its own tree.
      id = R.id.layout_empty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.progressBar_loading;
      ProgressBar progressBarLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLoading == null) {
        break missingId;
      }

      id = R.id.progress_layout_loading;
      LinearLayout progressLayoutLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLayoutLoading == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root; any other root type throws ClassCastException.
      return new FragmentForgetPasswordBinding((RelativeLayout) rootView, buttonReset, editEmail,
          layoutEmpty, progressBarLoading, progressLayoutLoading);
    }
    // Example: if button_reset and edit_email are found but layout_empty is absent, the message
    // ends with the resource name of R.id.layout_empty.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
