/*
 * Binds the views of the booking fragment layout to typed fields, so callers can use them without
 * their own ID lookups. A caller either inflates the layout through inflate, which then delegates
 * to bind, or passes an existing view tree to bind directly. bind looks up each child by resource
 * ID in a fixed order and throws at the first required one that is absent. Otherwise it passes
 * every view it found to the private constructor. Fifteen child views are required and six are
 * optional, so only the six nullable fields need checks where they are used.
 */
package com.jaltetix.app.entry.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.jaltetix.app.entry.R;
import com.jaltetix.app.entry.view.SearchBarView;
import com.jaltetix.app.entry.view.TextViewMontserratRegular;
import com.jaltetix.app.entry.view.TextViewRobotoLight;
import com.jaltetix.app.entry.view.TextViewRobotoRegular;
import com.google.android.material.tabs.TabLayout;

public final class FragmentBookingBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout there; getRoot returns it with that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView bookingList;

  @NonNull
  public final ImageView imageTicket;

  @NonNull
  public final LinearLayout layoutScanButton;

  @NonNull
  public final RelativeLayout loadingContent;

  @NonNull
  public final LinearLayout mainContent;

  @NonNull
  public final RelativeLayout noContent;

  @NonNull
  public final ProgressBar progressBar2;

  /**
   * Nullable, unlike the fields above: bind looks it up but never checks the result, so it is null
   * when the view tree has no child with this ID, and callers must test it before use.
   */
  @Nullable
  public final ProgressBar progressBarAdmitted;

  /**
   * Optional in the same way as progressBarAdmitted, so it may be null.
   */
  @Nullable
  public final RecyclerView recyclerViewTicketType;

  @NonNull
  public final SearchBarView searchBar;

  @NonNull
  public final LinearLayout searchContainer;

  /**
   * Also optional; bind stores null here when no child has this ID.
   */
  @Nullable
  public final LinearLayout sideMainPanel;

  @NonNull
  public final TabLayout slidingTabs;

  @NonNull
  public final LinearLayout subbar;

  @NonNull
  public final TextViewRobotoLight textNumberTicketsType;

  /**
   * This field and the two below it are also optional and may be null.
   */
  @Nullable
  public final TextViewRobotoLight textViewAdmitted;

  @Nullable
  public final TextViewRobotoLight textViewLastEntryHeader;

  @Nullable
  public final TextViewMontserratRegular textViewLastEntryTime;

  @NonNull
  public final TextViewRobotoRegular textViewNoContent;

  @NonNull
  public final LinearLayout ticketTypeLayout;

  @NonNull
  public final ViewPager viewPager;

  private FragmentBookingBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView bookingList,
      @NonNull ImageView imageTicket, @NonNull LinearLayout layoutScanButton,
      @NonNull RelativeLayout loadingContent, @NonNull LinearLayout mainContent,
      @NonNull RelativeLayout noContent, @NonNull ProgressBar progressBar2,
      @Nullable ProgressBar progressBarAdmitted, @Nullable RecyclerView recyclerViewTicketType,
      @NonNull SearchBarView searchBar, @NonNull LinearLayout searchContainer,
      @Nullable LinearLayout sideMainPanel, @NonNull TabLayout slidingTabs,
      @NonNull LinearLayout subbar, @NonNull TextViewRobotoLight textNumberTicketsType,
      @Nullable TextViewRobotoLight textViewAdmitted,
      @Nullable TextViewRobotoLight textViewLastEntryHeader,
      @Nullable TextViewMontserratRegular textViewLastEntryTime,
      @NonNull TextViewRobotoRegular textViewNoContent, @NonNull LinearLayout ticketTypeLayout,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.bookingList = bookingList;
    this.imageTicket = imageTicket;
    this.layoutScanButton = layoutScanButton;
    this.loadingContent = loadingContent;
    this.mainContent = mainContent;
    this.noContent = noContent;
    this.progressBar2 = progressBar2;
    this.progressBarAdmitted = progressBarAdmitted;
    this.recyclerViewTicketType = recyclerViewTicketType;
    this.searchBar = searchBar;
    this.searchContainer = searchContainer;
    this.sideMainPanel = sideMainPanel;
    this.slidingTabs = slidingTabs;
    this.subbar = subbar;
    this.textNumberTicketsType = textNumberTicketsType;
    this.textViewAdmitted = textViewAdmitted;
    this.textViewLastEntryHeader = textViewLastEntryHeader;
    this.textViewLastEntryTime = textViewLastEntryTime;
    this.textViewNoContent = textViewNoContent;
    this.ticketTypeLayout = ticketTypeLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBookingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching, so the returned view is the layout's own
    // root rather than parent, and that root is what bind needs.
    View root = inflater.inflate(R.layout.fragment_booking, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView throws a
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBookingBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that its last value survives a break and can name the
    // missing view.
    int id;
    // Each required lookup assigns id first and breaks out of this block on null, so reaching the
    // return inside means every required view was found.
    missingId: {
      id = R.id.booking_list;
      RecyclerView bookingList = ViewBindings.findChildViewById(rootView, id);
      if (bookingList == null) {
        break missingId;
      }

      id = R.id.image_ticket;
      ImageView imageTicket = ViewBindings.findChildViewById(rootView, id);
      if (imageTicket == null) {
        break missingId;
      }

      id = R.id.layout_scan_button;
      LinearLayout layoutScanButton = ViewBindings.findChildViewById(rootView, id);
      if (layoutScanButton == null) {
        break missingId;
      }

      id = R.id.loading_content;
      RelativeLayout loadingContent = ViewBindings.findChildViewById(rootView, id);
      if (loadingContent == null) {
        break missingId;
      }

      id = R.id.main_content;
      LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.no_content;
      RelativeLayout noContent = ViewBindings.findChildViewById(rootView, id);
      if (noContent == null) {
        break missingId;
      }

      id = R.id.progressBar2;
      ProgressBar progressBar2 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar2 == null) {
        break missingId;
      }

      id = R.id.progressBar_admitted;
      // No null check here: a missing view does not stop binding and is stored as null.
      ProgressBar progressBarAdmitted = ViewBindings.findChildViewById(rootView, id);

      id = R.id.recyclerView_ticket_type;
      RecyclerView recyclerViewTicketType = ViewBindings.findChildViewById(rootView, id);

      id = R.id.searchBar;
      SearchBarView searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.search_container;
      LinearLayout searchContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.side_main_panel;
      LinearLayout sideMainPanel = ViewBindings.findChildViewById(rootView, id);

      id = R.id.sliding_tabs;
      TabLayout slidingTabs = ViewBindings.findChildViewById(rootView, id);
      if (slidingTabs == null) {
        break missingId;
      }

      id = R.id.subbar;
      LinearLayout subbar = ViewBindings.findChildViewById(rootView, id);
      if (subbar == null) {
        break missingId;
      }

      id = R.id.text_number_tickets_type;
      TextViewRobotoLight textNumberTicketsType = ViewBindings.findChildViewById(rootView, id);
      if (textNumberTicketsType == null) {
        break missingId;
      }

      id = R.id.textView_admitted;
      TextViewRobotoLight textViewAdmitted = ViewBindings.findChildViewById(rootView, id);

      id = R.id.textView_last_entry_header;
      TextViewRobotoLight textViewLastEntryHeader = ViewBindings.findChildViewById(rootView, id);

      id = R.id.textView_last_entry_time;
      TextViewMontserratRegular textViewLastEntryTime = ViewBindings.findChildViewById(rootView, id);

      id = R.id.textView_no_content;
      TextViewRobotoRegular textViewNoContent = ViewBindings.findChildViewById(rootView, id);
      if (textViewNoContent == null) {
        break missingId;
      }

      id = R.id.ticket_type_layout;
      LinearLayout ticketTypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (ticketTypeLayout == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout, so bind on any other root type throws
      // ClassCastException even when every child is present.
      return new FragmentBookingBinding((LinearLayout) rootView, bookingList, imageTicket,
          layoutScanButton, loadingContent, mainContent, noContent, progressBar2,
          progressBarAdmitted, recyclerViewTicketType, searchBar, searchContainer, sideMainPanel,
          slidingTabs, subbar, textNumberTicketsType, textViewAdmitted, textViewLastEntryHeader,
          textViewLastEntryTime, textViewNoContent, ticketTypeLayout, viewPager);
    }
    // Reached only through a break, so id still holds the ID of the first required view that was
    // missing. For example, if booking_list is found but image_ticket is not, id is
    // R.id.image_ticket, and its full resource name in package:id/name form goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
