/*
 * Wraps the landing screen layout as one object with a field for each view it holds: a
 * CoordinatorLayout root, a login area, a loading area with a progress bar, a token input and a
 * submit button. Both inflate overloads end in bind, and callers may also pass an already inflated
 * root to bind themselves. bind looks up every child once and fails fast with a
 * NullPointerException naming the first missing id. Otherwise it builds the instance through the
 * private constructor, so every public field is non-null and fixed for the life of the binding.
 */
package com.jaltetix.app.entry.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltetix.app.entry.R;
import com.jaltetix.app.entry.view.ButtonRobotoRobotoRegular;
import com.jaltetix.app.entry.view.TextInputEditTextRobotoRegular;

public final class ActivityLandingBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Same object as rootView, because bind passes the cast root for both constructor arguments.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final LinearLayout loginLayout;

  @NonNull
  public final ProgressBar progressBarLoading;

  @NonNull
  public final LinearLayout progressLayoutLoading;

  @NonNull
  public final ButtonRobotoRobotoRegular submitTokenButton;

  @NonNull
  public final TextInputEditTextRobotoRegular textViewToken;

  private ActivityLandingBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout coordinatorLayout, @NonNull LinearLayout loginLayout,
      @NonNull ProgressBar progressBarLoading, @NonNull LinearLayout progressLayoutLoading,
      @NonNull ButtonRobotoRobotoRegular submitTokenButton,
      @NonNull TextInputEditTextRobotoRegular textViewToken) {
    this.rootView = rootView;
    this.coordinatorLayout = coordinatorLayout;
    this.loginLayout = loginLayout;
    this.progressBarLoading = progressBarLoading;
    this.progressLayoutLoading = progressLayoutLoading;
    this.submitTokenButton = submitTokenButton;
    this.textViewToken = textViewToken;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLandingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLandingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false to LayoutInflater makes it return the layout root rather than the parent,
    // while a non-null parent still supplies layout params; attaching is done by addView below.
    // With attachToParent true and a null parent, the call fails with NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.activity_landing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLandingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a CoordinatorLayout throws
      // ClassCastException instead of the missing-view error.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      // The lookups run in this order, and that order decides which id is reported: with
      // login_layout present but progressBar_loading absent, the message names
      // progressBar_loading.
      id = R.id.login_layout;
      LinearLayout loginLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginLayout == null) {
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

      id = R.id.submit_token_button;
      ButtonRobotoRobotoRegular submitTokenButton = ViewBindings.findChildViewById(rootView, id);
      if (submitTokenButton == null) {
        break missingId;
      }

      id = R.id.textView_token;
      TextInputEditTextRobotoRegular textViewToken = ViewBindings.findChildViewById(rootView, id);
      if (textViewToken == null) {
        break missingId;
      }

      return new ActivityLandingBinding((CoordinatorLayout) rootView, coordinatorLayout,
          loginLayout, progressBarLoading, progressLayoutLoading, submitTokenButton,
          textViewToken);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message,
    // and throws Resources.NotFoundException if the id is not in the resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
