/*
 * Wraps the main screen layout, whose root is a LinearLayout, as one object exposing twenty named
 * descendants as public final fields. These include the admit and go-back buttons with their
 * labels and progress bars, the validation views, the loading and ticket panels, a shadow frame, a
 * CoordinatorLayout and a BookingViewPager. inflate always funnels into bind, which resolves every
 * id once in a fixed order. bind either throws a NullPointerException naming the first missing id
 * or constructs the binding with all fields non-null. The fields never change afterwards, so they
 * keep pointing at the views found at bind time.
 */
package com.jaltetix.app.entry.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltetix.app.entry.R;
import com.jaltetix.app.entry.view.BookingViewPager;
import com.jaltetix.app.entry.view.TextViewRobotoRegular;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same view bind received, cast to LinearLayout only when the
   * instance is built.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonAdmit;

  @NonNull
  public final LinearLayout buttonAdmitRight;

  @NonNull
  public final LinearLayout buttonGoBack;

  @NonNull
  public final ProgressBar checkValidation;

  /**
   * Unlike the landing binding's CoordinatorLayout, this one is a descendant looked up by id, not
   * the root itself.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final LinearLayout hackyView;

  @NonNull
  public final ImageView imageViewCantAdmit;

  @NonNull
  public final FrameLayout layoutShadow;

  @NonNull
  public final LinearLayout loadingLayoutNoBooking;

  @NonNull
  public final LinearLayout loadingPanel;

  @NonNull
  public final RelativeLayout mainTicketPanel;

  @NonNull
  public final ProgressBar progressBar3;

  @NonNull
  public final ProgressBar progressBarAdmit;

  @NonNull
  public final ProgressBar progressBarLoading;

  @NonNull
  public final TextViewRobotoRegular textViewAdmit;

  @NonNull
  public final TextViewRobotoRegular textViewGoBack;

  @NonNull
  public final FrameLayout ticketPanel;

  @NonNull
  public final ImageView validationImage;

  @NonNull
  public final LinearLayout validationLayout;

  @NonNull
  public final BookingViewPager viewPager;

  /**
   * Only bind calls this constructor. It stores the views as given and does no checks of its own,
   * so the non-null guarantee rests entirely on bind's lookups.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout buttonAdmit,
      @NonNull LinearLayout buttonAdmitRight, @NonNull LinearLayout buttonGoBack,
      @NonNull ProgressBar checkValidation, @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull LinearLayout hackyView, @NonNull ImageView imageViewCantAdmit,
      @NonNull FrameLayout layoutShadow, @NonNull LinearLayout loadingLayoutNoBooking,
      @NonNull LinearLayout loadingPanel, @NonNull RelativeLayout mainTicketPanel,
      @NonNull ProgressBar progressBar3, @NonNull ProgressBar progressBarAdmit,
      @NonNull ProgressBar progressBarLoading, @NonNull TextViewRobotoRegular textViewAdmit,
      @NonNull TextViewRobotoRegular textViewGoBack, @NonNull FrameLayout ticketPanel,
      @NonNull ImageView validationImage, @NonNull LinearLayout validationLayout,
      @NonNull BookingViewPager viewPager) {
    this.rootView = rootView;
    this.buttonAdmit = buttonAdmit;
    this.buttonAdmitRight = buttonAdmitRight;
    this.buttonGoBack = buttonGoBack;
    this.checkValidation = checkValidation;
    this.coordinatorLayout = coordinatorLayout;
    this.hackyView = hackyView;
    this.imageViewCantAdmit = imageViewCantAdmit;
    this.layoutShadow = layoutShadow;
    this.loadingLayoutNoBooking = loadingLayoutNoBooking;
    this.loadingPanel = loadingPanel;
    this.mainTicketPanel = mainTicketPanel;
    this.progressBar3 = progressBar3;
    this.progressBarAdmit = progressBarAdmit;
    this.progressBarLoading = progressBarLoading;
    this.textViewAdmit = textViewAdmit;
    this.textViewGoBack = textViewGoBack;
    this.ticketPanel = ticketPanel;
    this.validationImage = validationImage;
    this.validationLayout = validationLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attach, so the returned root carries no layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the layout root, which bind
    // needs; attaching happens afterwards through addView. A null parent with attachToParent true
    // throws NullPointerException at that call.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The ids are checked in this order, so a layout missing both loading_panel and view_pager
      // reports loading_panel. ViewBindings.findChildViewById searches the root's children and
      // returns null when rootView is not a ViewGroup, in which case button_admit is the id
      // reported.
      id = R.id.button_admit;
      LinearLayout buttonAdmit = ViewBindings.findChildViewById(rootView, id);
      if (buttonAdmit == null) {
        break missingId;
      }

      id = R.id.button_admit_right;
      LinearLayout buttonAdmitRight = ViewBindings.findChildViewById(rootView, id);
      if (buttonAdmitRight == null) {
        break missingId;
      }

      id = R.id.button_go_back;
      LinearLayout buttonGoBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonGoBack == null) {
        break missingId;
      }

      id = R.id.check_validation;
      ProgressBar checkValidation = ViewBindings.findChildViewById(rootView, id);
      if (checkValidation == null) {
        break missingId;
      }

      // Looked up like the other children; this is a separate view from the LinearLayout root.
      id = R.id.coordinatorLayout;
      CoordinatorLayout coordinatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.hacky_view;
      LinearLayout hackyView = ViewBindings.findChildViewById(rootView, id);
      if (hackyView == null) {
        break missingId;
      }

      id = R.id.imageView_cant_admit;
      ImageView imageViewCantAdmit = ViewBindings.findChildViewById(rootView, id);
      if (imageViewCantAdmit == null) {
        break missingId;
      }

      id = R.id.layout_shadow;
      FrameLayout layoutShadow = ViewBindings.findChildViewById(rootView, id);
      if (layoutShadow == null) {
        break missingId;
      }

      id = R.id.loading_layout_no_booking;
      LinearLayout loadingLayoutNoBooking = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayoutNoBooking == null) {
        break missingId;
      }

      id = R.id.loading_panel;
      LinearLayout loadingPanel = ViewBindings.findChildViewById(rootView, id);
      if (loadingPanel == null) {
        break missingId;
      }

      id = R.id.main_ticket_panel;
      RelativeLayout mainTicketPanel = ViewBindings.findChildViewById(rootView, id);
      if (mainTicketPanel == null) {
        break missingId;
      }

      id = R.id.progressBar3;
      ProgressBar progressBar3 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar3 == null) {
        break missingId;
      }

      id = R.id.progressBar_admit;
      ProgressBar progressBarAdmit = ViewBindings.findChildViewById(rootView, id);
      if (progressBarAdmit == null) {
        break missingId;
      }

      id = R.id.progressBar_loading;
      ProgressBar progressBarLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLoading == null) {
        break missingId;
      }

      id = R.id.textView_admit;
      TextViewRobotoRegular textViewAdmit = ViewBindings.findChildViewById(rootView, id);
      if (textViewAdmit == null) {
        break missingId;
      }

      id = R.id.textView_go_back;
      TextViewRobotoRegular textViewGoBack = ViewBindings.findChildViewById(rootView, id);
      if (textViewGoBack == null) {
        break missingId;
      }

      id = R.id.ticket_panel;
      FrameLayout ticketPanel = ViewBindings.findChildViewById(rootView, id);
      if (ticketPanel == null) {
        break missingId;
      }

      id = R.id.validation_image;
      ImageView validationImage = ViewBindings.findChildViewById(rootView, id);
      if (validationImage == null) {
        break missingId;
      }

      id = R.id.validation_layout;
      LinearLayout validationLayout = ViewBindings.findChildViewById(rootView, id);
      if (validationLayout == null) {
        break missingId;
      }

      id = R.id.view_pager;
      BookingViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup has succeeded. A root of another ViewGroup
      // type that holds all twenty views therefore ends in ClassCastException rather than the
      // missing-view error.
      return new ActivityMainBinding((LinearLayout) rootView, buttonAdmit, buttonAdmitRight,
          buttonGoBack, checkValidation, coordinatorLayout, hackyView, imageViewCantAdmit,
          layoutShadow, loadingLayoutNoBooking, loadingPanel, mainTicketPanel, progressBar3,
          progressBarAdmit, progressBarLoading, textViewAdmit, textViewGoBack, ticketPanel,
          validationImage, validationLayout, viewPager);
    }
    // By this point id holds the id of the first absent view. getResourceName turns it into its
    // full package:type/entry name, for example one ending in id/view_pager when only that view
    // was missing. It throws Resources.NotFoundException for an id not in the resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
