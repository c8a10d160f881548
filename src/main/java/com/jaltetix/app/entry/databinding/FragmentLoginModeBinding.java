/*
 * Binds the views of the fragment_login_mode layout to typed fields, so callers skip repeated
 * findViewById calls and casts. A caller either uses inflate, which inflates the layout and passes
 * its root to bind, or calls bind on a root it inflated itself. bind looks up eight required child
 * views by id and builds the holder only when every one is found. Otherwise it throws a
 * NullPointerException naming the first id it could not find. getRoot hands back the
 * RelativeLayout root under which all fields were found.
 */
package com.jaltetix.app.entry.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltetix.app.entry.R;
import com.jaltetix.app.entry.view.ButtonRobotoRobotoRegular;

public final class FragmentLoginModeBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed only through getRoot with its concrete
   * RelativeLayout type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ButtonRobotoRobotoRegular buttonGo;

  @NonNull
  public final ButtonRobotoRobotoRegular buttonLogin;

  /**
   * Typed only as View, so any widget-specific call on it needs a cast by the caller.
   */
  @NonNull
  public final View buttonLoginSelected;

  @NonNull
  public final ButtonRobotoRobotoRegular buttonLoginToken;

  @NonNull
  public final View buttonLoginTokenSelected;

  @NonNull
  public final LinearLayout imageLayout;

  @NonNull
  public final LinearLayout offlineLayout;

  @NonNull
  public final LinearLayout onlineLayout;

  /**
   * Private so that instances come only from bind, which has already null-checked every argument;
   * the constructor itself stores the references without checking.
   */
  private FragmentLoginModeBinding(@NonNull RelativeLayout rootView,
      @NonNull ButtonRobotoRobotoRegular buttonGo, @NonNull ButtonRobotoRobotoRegular buttonLogin,
      @NonNull View buttonLoginSelected, @NonNull ButtonRobotoRobotoRegular buttonLoginToken,
      @NonNull View buttonLoginTokenSelected, @NonNull LinearLayout imageLayout,
      @NonNull LinearLayout offlineLayout, @NonNull LinearLayout onlineLayout) {
    this.rootView = rootView;
    this.buttonGo = buttonGo;
    this.buttonLogin = buttonLogin;
    this.buttonLoginSelected = buttonLoginSelected;
    this.buttonLoginToken = buttonLoginToken;
    this.buttonLoginTokenSelected = buttonLoginTokenSelected;
    this.imageLayout = imageLayout;
    this.offlineLayout = offlineLayout;
    this.onlineLayout = onlineLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params from parent
    // without adding the view; the add is done separately below.
    View root = inflater.inflate(R.layout.fragment_login_mode, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView is invoked on null
    // and throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginModeBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.button_go;
      ButtonRobotoRobotoRegular buttonGo = ViewBindings.findChildViewById(rootView, id);
      if (buttonGo == null) {
        break missingId;
      }

      id = R.id.button_login;
      ButtonRobotoRobotoRegular buttonLogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogin == null) {
        break missingId;
      }

      id = R.id.button_login_selected;
      View buttonLoginSelected = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoginSelected == null) {
        break missingId;
      }

      id = R.id.button_login_token;
      ButtonRobotoRobotoRegular buttonLoginToken = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoginToken == null) {
        break missingId;
      }

      id = R.id.button_login_token_selected;
      View buttonLoginTokenSelected = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoginTokenSelected == null) {
        break missingId;
      }

      id = R.id.image_layout;
      LinearLayout imageLayout = ViewBindings.findChildViewById(rootView, id);
      if (imageLayout == null) {
        break missingId;
      }

      id = R.id.offline_layout;
      LinearLayout offlineLayout = ViewBindings.findChildViewById(rootView, id);
      if (offlineLayout == null) {
        break missingId;
      }

      id = R.id.online_layout;
      LinearLayout onlineLayout = ViewBindings.findChildViewById(rootView, id);
      if (onlineLayout == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout; any other root type makes bind
      // throw ClassCastException here.
      return new FragmentLoginModeBinding((RelativeLayout) rootView, buttonGo, buttonLogin,
          buttonLoginSelected, buttonLoginToken, buttonLoginTokenSelected, imageLayout,
          offlineLayout, onlineLayout);
    }
    // Reached only through a break, so id still holds the id set just before the failed lookup.
    // For example, if button_go is found but button_login is not, the message names button_login.
    // When several views are missing, only the first in lookup order is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
