/*
 * Binds the login fragment layout's six child views under a RelativeLayout root: two text inputs,
 * a button, a text view, a progress bar and its LinearLayout container. inflate inflates the
 * layout and passes the root to bind. bind requires every child and throws on the first one
 * missing; otherwise it builds the binding through the private constructor.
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
import com.jaltetix.app.entry.view.TextViewRobotoRegular;

public final class FragmentLoginBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The view with ID button_forgotten_password must be a TextViewRobotoRegular.
   * findChildViewById's generic result is cast to the declared type on assignment, so any other
   * view type with that ID fails with ClassCastException.
   */
  @NonNull
  public final TextViewRobotoRegular buttonForgottenPassword;

  @NonNull
  public final ButtonRobotoRobotoRegular buttonLogin;

  @NonNull
  public final TextInputEditTextRobotoRegular editPassword;

  @NonNull
  public final TextInputEditTextRobotoRegular editUsername;

  @NonNull
  public final ProgressBar progressBarLoading;

  @NonNull
  public final LinearLayout progressLayoutLoading;

  /**
   * Private and reached only through bind, which has already null-checked each argument.
   */
  private FragmentLoginBinding(@NonNull RelativeLayout rootView,
      @NonNull TextViewRobotoRegular buttonForgottenPassword,
      @NonNull ButtonRobotoRobotoRegular buttonLogin,
      @NonNull TextInputEditTextRobotoRegular editPassword,
      @NonNull TextInputEditTextRobotoRegular editUsername, @NonNull ProgressBar progressBarLoading,
      @NonNull LinearLayout progressLayoutLoading) {
    this.rootView = rootView;
    this.buttonForgottenPassword = buttonForgottenPassword;
    this.buttonLogin = buttonLogin;
    this.editPassword = editPassword;
    this.editUsername = editUsername;
    this.progressBarLoading = progressBarLoading;
    this.progressLayoutLoading = progressLayoutLoading;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the layout root itself, which is the view bind must receive,
    // instead of parent.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    // parent must be non-null on this path.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    int id;
    // Required lookups run in order, and the first null exits the block with id naming that view.
    missingId: {
      id = R.id.button_forgotten_password;
      TextViewRobotoRegular buttonForgottenPassword = ViewBindings.findChildViewById(rootView, id);
      if (buttonForgottenPassword == null) {
        break missingId;
      }

      id = R.id.button_login;
      ButtonRobotoRobotoRegular buttonLogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogin == null) {
        break missingId;
      }

      id = R.id.edit_password;
      TextInputEditTextRobotoRegular editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.edit_username;
      TextInputEditTextRobotoRegular editUsername = ViewBindings.findChildViewById(rootView, id);
      if (editUsername == null) {
        break missingId;
      }

      // FragmentForgetPasswordBinding uses the same IDs progressBar_loading and
      // progress_layout_loading, but each lookup searches only under this rootView.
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

      // The cast requires the root to be a RelativeLayout.
      return new FragmentLoginBinding((RelativeLayout) rootView, buttonForgottenPassword, buttonLogin,
          editPassword, editUsername, progressBarLoading, progressLayoutLoading);
    }
    // Example: if only edit_username is missing, the first three checks pass, id becomes
    // R.id.edit_username, and the thrown message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
