/*
 * Binds the views of the fragment_remaining_tickets layout to typed fields on a FrameLayout root.
 * inflate inflates the layout and passes its root to bind, which can also be called on a root the
 * caller inflated. bind demands seven child views and throws a NullPointerException naming the
 * first one missing. The all-admitted image is looked up without a check, so its field can be
 * null. getRoot returns the FrameLayout the fields were resolved under.
 */
package com.jaltetix.app.entry.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltetix.app.entry.R;
import com.jaltetix.app.entry.view.TextViewRobotoLight;
import com.jaltetix.app.entry.view.TextViewRobotoRegular;
import com.jaltetix.app.entry.view.fastscrolling.RecyclerViewFastScroller;

public final class FragmentRemainingTicketsBinding implements ViewBinding {
  /**
   * Private root of the inflated layout, exposed through getRoot with its concrete FrameLayout
   * type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView bookingList;

  @NonNull
  public final RecyclerViewFastScroller fastScroller;

  /**
   * Nullable because bind keeps the raw lookup result unchecked; callers must handle null before
   * using it.
   */
  @Nullable
  public final ImageView imageViewAllAdmitted;

  @NonNull
  public final RelativeLayout noContent;

  @NonNull
  public final RelativeLayout noDataYet;

  @NonNull
  public final ProgressBar progressBar2;

  @NonNull
  public final TextViewRobotoRegular textViewNoContent;

  @NonNull
  public final TextViewRobotoLight textViewNoContent2;

  /**
   * Private so only bind builds instances, once every required lookup has succeeded.
   */
  private FragmentRemainingTicketsBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView bookingList, @NonNull RecyclerViewFastScroller fastScroller,
      @Nullable ImageView imageViewAllAdmitted, @NonNull RelativeLayout noContent,
      @NonNull RelativeLayout noDataYet, @NonNull ProgressBar progressBar2,
      @NonNull TextViewRobotoRegular textViewNoContent,
      @NonNull TextViewRobotoLight textViewNoContent2) {
    this.rootView = rootView;
    this.bookingList = bookingList;
    this.fastScroller = fastScroller;
    this.imageViewAllAdmitted = imageViewAllAdmitted;
    this.noContent = noContent;
    this.noDataYet = noDataYet;
    this.progressBar2 = progressBar2;
    this.textViewNoContent = textViewNoContent;
    this.textViewNoContent2 = textViewNoContent2;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRemainingTicketsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is handed to the inflater only for layout params; attaching happens separately below.
    View root = inflater.inflate(R.layout.fragment_remaining_tickets, parent, false);
    // With attachToParent true, a null parent leads to addView on null and an exception.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRemainingTicketsBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.booking_list;
      RecyclerView bookingList = ViewBindings.findChildViewById(rootView, id);
      if (bookingList == null) {
        break missingId;
      }

      id = R.id.fast_scroller;
      RecyclerViewFastScroller fastScroller = ViewBindings.findChildViewById(rootView, id);
      if (fastScroller == null) {
        break missingId;
      }

      // Optional view: no null check follows, so bind succeeds without it and the next assignment
      // replaces id.
      id = R.id.imageView_all_admitted;
      ImageView imageViewAllAdmitted = ViewBindings.findChildViewById(rootView, id);

      id = R.id.no_content;
      RelativeLayout noContent = ViewBindings.findChildViewById(rootView, id);
      if (noContent == null) {
        break missingId;
      }

      id = R.id.no_data_yet;
      RelativeLayout noDataYet = ViewBindings.findChildViewById(rootView, id);
      if (noDataYet == null) {
        break missingId;
      }

      id = R.id.progressBar2;
      ProgressBar progressBar2 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar2 == null) {
        break missingId;
      }

      id = R.id.textView_no_content;
      TextViewRobotoRegular textViewNoContent = ViewBindings.findChildViewById(rootView, id);
      if (textViewNoContent == null) {
        break missingId;
      }

      id = R.id.textView_no_content2;
      TextViewRobotoLight textViewNoContent2 = ViewBindings.findChildViewById(rootView, id);
      if (textViewNoContent2 == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root throws
      // ClassCastException.
      return new FragmentRemainingTicketsBinding((FrameLayout) rootView, bookingList, fastScroller,
          imageViewAllAdmitted, noContent, noDataYet, progressBar2, textViewNoContent,
          textViewNoContent2);
    }
    // id is the id of the failed lookup. For example, if progressBar2 is missing while all earlier
    // required views exist, the message names progressBar2. imageView_all_admitted is never
    // reported, since no break follows its lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
