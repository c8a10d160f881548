/*
 * Binds the event list fragment layout's seven child views to typed fields and keeps the
 * FrameLayout root for getRoot. inflate inflates the layout and passes its root to bind, and bind
 * can also be called on a tree that is already inflated. Every child is required here, so bind
 * throws on the first absent ID, and all public fields are non-null once an instance exists.
 */
package com.jaltetix.app.entry.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltetix.app.entry.R;
import com.jaltetix.app.entry.view.TextViewRobotoLight;
import com.jaltetix.app.entry.view.TextViewRobotoRegular;

public final class FragmentEventListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView eventsList;

  @NonNull
  public final ImageView imageViewEmpty;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final SwipeRefreshLayout swipeContainer;

  @NonNull
  public final TextViewRobotoLight textViewDetailsNoContent;

  @NonNull
  public final TextViewRobotoRegular textViewHeaderNoContent;

  @NonNull
  public final TextViewRobotoLight textViewTryAgain;

  private FragmentEventListBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView eventsList, @NonNull ImageView imageViewEmpty,
      @NonNull LinearLayout layoutEmpty, @NonNull SwipeRefreshLayout swipeContainer,
      @NonNull TextViewRobotoLight textViewDetailsNoContent,
      @NonNull TextViewRobotoRegular textViewHeaderNoContent,
      @NonNull TextViewRobotoLight textViewTryAgain) {
    this.rootView = rootView;
    this.eventsList = eventsList;
    this.imageViewEmpty = imageViewEmpty;
    this.layoutEmpty = layoutEmpty;
    this.swipeContainer = swipeContainer;
    this.textViewDetailsNoContent = textViewDetailsNoContent;
    this.textViewHeaderNoContent = textViewHeaderNoContent;
    this.textViewTryAgain = textViewTryAgain;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEventListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the layout root rather than parent; a
    // non-null parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_event_list, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEventListBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the listed order, and the first null breaks out with id still set to that
    // view's ID, so each call reports only one missing view.
    missingId: {
      id = R.id.events_list;
      RecyclerView eventsList = ViewBindings.findChildViewById(rootView, id);
      if (eventsList == null) {
        break missingId;
      }

      id = R.id.imageView_empty;
      ImageView imageViewEmpty = ViewBindings.findChildViewById(rootView, id);
      if (imageViewEmpty == null) {
        break missingId;
      }

      id = R.id.layout_empty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      // Example: if events_list, imageView_empty and layout_empty are present but swipeContainer
      // is not, the block breaks here and the exception names R.id.swipeContainer.
      id = R.id.swipeContainer;
      SwipeRefreshLayout swipeContainer = ViewBindings.findChildViewById(rootView, id);
      if (swipeContainer == null) {
        break missingId;
      }

      id = R.id.textView_details_no_content;
      TextViewRobotoLight textViewDetailsNoContent = ViewBindings.findChildViewById(rootView, id);
      if (textViewDetailsNoContent == null) {
        break missingId;
      }

      id = R.id.textView_header_no_content;
      TextViewRobotoRegular textViewHeaderNoContent = ViewBindings.findChildViewById(rootView, id);
      if (textViewHeaderNoContent == null) {
        break missingId;
      }

      id = R.id.textView_try_again;
      TextViewRobotoLight textViewTryAgain = ViewBindings.findChildViewById(rootView, id);
      if (textViewTryAgain == null) {
        break missingId;
      }

      // Casting to FrameLayout requires the layout root to be a FrameLayout; any other type throws
      // ClassCastException.
      return new FragmentEventListBinding((FrameLayout) rootView, eventsList, imageViewEmpty,
          layoutEmpty, swipeContainer, textViewDetailsNoContent, textViewHeaderNoContent,
          textViewTryAgain);
    }
    // getResourceName turns the numeric ID into its full resource name for the message; the
    // exception is a NullPointerException even though nothing was dereferenced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
