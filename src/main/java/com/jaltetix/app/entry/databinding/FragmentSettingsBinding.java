/*
 * Binds the views of the fragment_settings layout to typed fields on a ScrollView root. inflate
 * inflates the layout and sends the root to bind, which callers may also invoke on a root they
 * inflated themselves. bind requires all thirteen child views and builds the holder only when each
 * lookup succeeds. Otherwise it throws a NullPointerException naming the first missing id in
 * lookup order. getRoot returns the ScrollView under which every field was found.
 */
package com.jaltetix.app.entry.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltetix.app.entry.R;
import com.jaltetix.app.entry.view.CheckBoxRobotoLight;
import com.jaltetix.app.entry.view.TextViewRobotoLight;
import com.jaltetix.app.entry.view.TextViewRobotoRegular;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and returned by getRoot as a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBoxRobotoLight checkBoxRapidScanning;

  @NonNull
  public final CheckBoxRobotoLight checkBoxVibrateTicket;

  @NonNull
  public final CheckBoxRobotoLight checkBoxWarningLastEntry;

  @NonNull
  public final CheckBoxRobotoLight checkBoxWarningScanningTicket;

  @NonNull
  public final LinearLayout layoutContactUs;

  @NonNull
  public final LinearLayout layoutDelaySeeker;

  @NonNull
  public final LinearLayout layoutEmpty;

  /**
   * The two radio buttons are bound as separate fields in addition to radioGroupOrder, and bind
   * requires all three to be present.
   */
  @NonNull
  public final RadioButton radioButtonFirstName;

  @NonNull
  public final RadioButton radioButtonLastName;

  @NonNull
  public final RadioGroup radioGroupOrder;

  /**
   * A plain SeekBar, so callers use its standard progress API.
   */
  @NonNull
  public final SeekBar seekBarDelayLastEntry;

  @NonNull
  public final TextViewRobotoLight textViewDelay;

  @NonNull
  public final TextViewRobotoRegular textViewResetSettings;

  /**
   * Private so instances come only from bind, which has null-checked each of the thirteen views;
   * the constructor only stores them.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull CheckBoxRobotoLight checkBoxRapidScanning,
      @NonNull CheckBoxRobotoLight checkBoxVibrateTicket,
      @NonNull CheckBoxRobotoLight checkBoxWarningLastEntry,
      @NonNull CheckBoxRobotoLight checkBoxWarningScanningTicket,
      @NonNull LinearLayout layoutContactUs, @NonNull LinearLayout layoutDelaySeeker,
      @NonNull LinearLayout layoutEmpty, @NonNull RadioButton radioButtonFirstName,
      @NonNull RadioButton radioButtonLastName, @NonNull RadioGroup radioGroupOrder,
      @NonNull SeekBar seekBarDelayLastEntry, @NonNull TextViewRobotoLight textViewDelay,
      @NonNull TextViewRobotoRegular textViewResetSettings) {
    this.rootView = rootView;
    this.checkBoxRapidScanning = checkBoxRapidScanning;
    this.checkBoxVibrateTicket = checkBoxVibrateTicket;
    this.checkBoxWarningLastEntry = checkBoxWarningLastEntry;
    this.checkBoxWarningScanningTicket = checkBoxWarningScanningTicket;
    this.layoutContactUs = layoutContactUs;
    this.layoutDelaySeeker = layoutDelaySeeker;
    this.layoutEmpty = layoutEmpty;
    this.radioButtonFirstName = radioButtonFirstName;
    this.radioButtonLastName = radioButtonLastName;
    this.radioGroupOrder = radioGroupOrder;
    this.seekBarDelayLastEntry = seekBarDelayLastEntry;
    this.textViewDelay = textViewDelay;
    this.textViewResetSettings = textViewResetSettings;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater compute layout params from it
    // without adding the view; adding is done below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView runs on null and
    // throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out with its id.
    int id;
    // Lookups run in a fixed order, and that order decides which id is reported when several views
    // are missing: only the earliest missing one is named.
    missingId: {
      id = R.id.checkBox_rapidScanning;
      CheckBoxRobotoLight checkBoxRapidScanning = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxRapidScanning == null) {
        break missingId;
      }

      id = R.id.checkBox_vibrateTicket;
      CheckBoxRobotoLight checkBoxVibrateTicket = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxVibrateTicket == null) {
        break missingId;
      }

      id = R.id.checkBox_warningLastEntry;
      CheckBoxRobotoLight checkBoxWarningLastEntry = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxWarningLastEntry == null) {
        break missingId;
      }

      id = R.id.checkBox_warningScanningTicket;
      CheckBoxRobotoLight checkBoxWarningScanningTicket = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxWarningScanningTicket == null) {
        break missingId;
      }

      id = R.id.layout_contact_us;
      LinearLayout layoutContactUs = ViewBindings.findChildViewById(rootView, id);
      if (layoutContactUs == null) {
        break missingId;
      }

      id = R.id.layout_delaySeeker;
      LinearLayout layoutDelaySeeker = ViewBindings.findChildViewById(rootView, id);
      if (layoutDelaySeeker == null) {
        break missingId;
      }

      id = R.id.layout_empty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.radioButton_firstName;
      RadioButton radioButtonFirstName = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonFirstName == null) {
        break missingId;
      }

      id = R.id.radioButton_lastName;
      RadioButton radioButtonLastName = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonLastName == null) {
        break missingId;
      }

      id = R.id.radioGroup_order;
      RadioGroup radioGroupOrder = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupOrder == null) {
        break missingId;
      }

      id = R.id.seekBar_delayLastEntry;
      SeekBar seekBarDelayLastEntry = ViewBindings.findChildViewById(rootView, id);
      if (seekBarDelayLastEntry == null) {
        break missingId;
      }

      id = R.id.textView_delay;
      TextViewRobotoLight textViewDelay = ViewBindings.findChildViewById(rootView, id);
      if (textViewDelay == null) {
        break missingId;
      }

      id = R.id.textView_reset_settings;
      TextViewRobotoRegular textViewResetSettings = ViewBindings.findChildViewById(rootView, id);
      if (textViewResetSettings == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ScrollView; any other root type throws
      // ClassCastException here.
      return new FragmentSettingsBinding((ScrollView) rootView, checkBoxRapidScanning,
          checkBoxVibrateTicket, checkBoxWarningLastEntry, checkBoxWarningScanningTicket,
          layoutContactUs, layoutDelaySeeker, layoutEmpty, radioButtonFirstName, radioButtonLastName,
          radioGroupOrder, seekBarDelayLastEntry, textViewDelay, textViewResetSettings);
    }
    // Reached only by a break, so id still holds the id of the failed lookup. For example, if the
    // four checkboxes and the three layouts are found but radioButton_firstName is not, id equals
    // R.id.radioButton_firstName. The resource name is then added to the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
