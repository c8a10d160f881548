/*
 * Binds the three required views of the fragment_scanner layout, including a CameraX PreviewView,
 * to typed fields on a FrameLayout root. inflate inflates the layout and hands its root to bind.
 * bind fails with a NullPointerException naming the first missing id.
 */
package com.jaltetix.app.entry.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltetix.app.entry.R;

public final class FragmentScannerBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot as a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnList;

  @NonNull
  public final LinearLayout layoutQuickScanEnable;

  @NonNull
  public final PreviewView viewFinder;

  /**
   * Private so only bind creates instances, after all three views were found.
   */
  private FragmentScannerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnList,
      @NonNull LinearLayout layoutQuickScanEnable, @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.btnList = btnList;
    this.layoutQuickScanEnable = layoutQuickScanEnable;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here; attaching is handled by the branch below.
    View root = inflater.inflate(R.layout.fragment_scanner, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScannerBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.btnList;
      ImageButton btnList = ViewBindings.findChildViewById(rootView, id);
      if (btnList == null) {
        break missingId;
      }

      id = R.id.layout_quick_scan_enable;
      LinearLayout layoutQuickScanEnable = ViewBindings.findChildViewById(rootView, id);
      if (layoutQuickScanEnable == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout, otherwise ClassCastException is
      // thrown.
      return new FragmentScannerBinding((FrameLayout) rootView, btnList, layoutQuickScanEnable,
          viewFinder);
    }
    // id is the last one assigned; for example, if btnList and layout_quick_scan_enable exist but
    // viewFinder does not, the message names viewFinder.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
