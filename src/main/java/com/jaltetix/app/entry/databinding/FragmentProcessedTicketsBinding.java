/*
 * Binds the views of the fragment_processed_tickets layout to typed fields on a FrameLayout root.
 * inflate inflates the layout and forwards its root to bind; bind can also be called directly on
 * an already inflated root. bind requires seven child views and throws a NullPointerException
 * naming the first missing id. The none-admitted image is optional: it is looked up but never
 * checked, so its field may be null. getRoot returns the FrameLayout the fields came from.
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

public final class FragmentProcessedTicketsBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot as a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView bookingList;

  @NonNull
  public final RecyclerViewFastScroller fastScroller;

  /**
   * Nullable because bind stores whatever the lookup returns without a check; callers must test it
   * for null before use.
   */
  @Nullable
  public final ImageView imageViewNoneAdmitted;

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
   * Private so that only bind creates instances, after checking every required view for null.
   */
  private FragmentProcessedTicketsBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView bookingList, @NonNull RecyclerViewFastScroller fastScroller,
      @Nullable ImageView imageViewNoneAdmitted, @NonNull RelativeLayout noContent,
      @NonNull RelativeLayout noDataYet, @NonNull ProgressBar progressBar2,
      @NonNull TextViewRobotoRegular textViewNoContent,
      @NonNull TextViewRobotoLight textViewNoContent2) {
    this.rootView = rootView;
    this.bookingList = bookingList;
    this.fastScroller = fastScroller;
    this.imageViewNoneAdmitted = imageViewNoneAdmitted;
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
  public static FragmentProcessedTicketsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive layout params; attaching is left to the
    // branch below.
    View root = inflater.inflate(R.layout.fragment_processed_tickets, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProcessedTicketsBinding bind(@NonNull View rootView) {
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

      // Optional view: no null check follows, so its absence neither fails the bind nor gets
      // reported, and the next lookup overwrites id.
      id = R.id.imageView_none_admitted;
      ImageView imageViewNoneAdmitted = ViewBindings.findChildViewById(rootView, id);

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

      // The cast assumes the layout's root is a FrameLayout; a different root type throws
      // ClassCastException.
      return new FragmentProcessedTicketsBinding((FrameLayout) rootView, bookingList, fastScroller,
          imageViewNoneAdmitted, noContent, noDataYet, progressBar2, textViewNoContent,
          textViewNoContent2);
    }
    // id holds the id of the failed lookup. For example, if booking_list and fast_scroller are
    // found but no_content is not, id equals R.id.no_content here. imageView_none_admitted can
    // never be the reported id because no break follows its lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
