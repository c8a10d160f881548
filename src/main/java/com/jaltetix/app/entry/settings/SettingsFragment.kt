/*
 * Edits the app's stored preferences through a screen with a name-order radio group, four option
 * checkboxes and a six-step delay slider. onCreateView attaches the listeners first, then
 * loadSettings copies FixrPref values into the views, so the checkbox listeners react to the
 * loaded values too. Changes stay in the views and local flags until the activity calls
 * saveSettings, which writes them back to FixrPref. The activity then reads isSettingsOn and
 * isOrderChanged. resetSettings is the one path that writes FixrPref directly and posts a message
 * event.
 */
package com.jaltetix.app.entry.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.jaltetix.app.entry.BaseFragment
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.databinding.FragmentSettingsBinding
import com.jaltetix.app.entry.utils.BusStop.DisplayMessageEvent
import com.jaltetix.app.entry.utils.FixrPref
import org.greenrobot.eventbus.EventBus
import java.util.Locale

class SettingsFragment : BaseFragment(), SettingsActivity.SettingsActivityInterface {

    private var _binding: FragmentSettingsBinding? = null

    /**
     * Set to true whenever any checkbox becomes checked, including by loadSettings. It is cleared
     * only by resetSettings, or by saveSettings when all four boxes are unchecked.
     */
    private var isSettingsOn = false
    private var isOrderByFirstName = false
    private var isOrderChanged = false

    /**
     * Throws while _binding is null, so view access is valid only from onCreateView onward.
     */
    private val binding get() = _binding!!

    //region Private Methods
    private fun init() {
        (activity as SettingsActivity).setSettingsActivityInterface(this)

        // These listeners must be attached before loadSettings runs, so that the stored checked
        // states also reach the local flags and the delay panel's visibility.
        binding.textViewResetSettings.setOnClickListener {
            resetSettings()
        }

        binding.layoutContactUs.setOnClickListener {
            // Builds a mail-type send intent with one recipient, a subject and an empty body, and
            // offers it through a chooser.
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL,
                arrayOf<String>(getString(R.string.utils_email_enquiries)))
            intent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.utils_email_subject))
            intent.putExtra(Intent.EXTRA_TEXT, "")

            // If no app can handle the chooser, the exception is only logged and the screen stays
            // open.
            try {
                startActivity(Intent.createChooser(
                    intent,
                    getString(R.string.header_send_email)
                ))
            } catch (e: android.content.ActivityNotFoundException) {
                e.printStackTrace()
            }
        }

        // Updates only the local flag; FixrPref is compared against it and written in
        // saveSettings.
        binding.radioGroupOrder.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.radioButton_firstName -> {
                    isOrderByFirstName = true
                }
                R.id.radioButton_lastName -> {
                    isOrderByFirstName = false
                }
            }
        }

        // Unchecking never clears isSettingsOn here; only checking sets it.
        binding.checkBoxRapidScanning.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                isSettingsOn = true
            }
        }

        // The delay slider panel is shown only while this box is checked.
        binding.checkBoxWarningLastEntry.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                isSettingsOn = true
                binding.layoutDelaySeeker.visibility = View.VISIBLE
            } else {
                binding.layoutDelaySeeker.visibility = View.GONE
            }
        }

        binding.checkBoxWarningScanningTicket.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                isSettingsOn = true
            }
        }

        binding.checkBoxVibrateTicket.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                isSettingsOn = true
            }
        }

        // The slider starts at progress 0, and loading a stored 0 causes no progress change, so
        // this initial label is needed to show the zero delay.
        binding.textViewDelay.text = java.lang.String.format(Locale.ENGLISH,
            getString(R.string.text_minute), "0")

        binding.seekBarDelayLastEntry.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 0 to 5 stands for 0, 5, 15, 30, 60 and 120 minutes. Example: progress 4
                // formats "1" with the hour string. Values outside that range leave the label as
                // it was.
                when (progress) {
                    0 -> {
                        binding.textViewDelay.text = java.lang.String.format(Locale.ENGLISH,
                            getString(R.string.text_minute), "0")
                    }

                    1 -> {
                        binding.textViewDelay.text = java.lang.String.format(Locale.ENGLISH,
                            getString(R.string.text_minutes), "5")
                    }

                    2 -> {
                        binding.textViewDelay.text = java.lang.String.format(Locale.ENGLISH,
                            getString(R.string.text_minutes), "15")
                    }

                    3 -> {
                        binding.textViewDelay.text = java.lang.String.format(Locale.ENGLISH,
                            getString(R.string.text_minutes), "30")
                    }

                    4 -> {
                        binding.textViewDelay.text = java.lang.String.format(Locale.ENGLISH,
                            getString(R.string.text_hour_left), "1")
                    }

                    5 -> {
                        binding.textViewDelay.text = java.lang.String.format(Locale.ENGLISH,
                            getString(R.string.text_hours_left), "2")
                    }

                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
    }

    /**
     * setWarningLastEntry runs before setDelayTime, so the panel's visibility is settled before
     * the slider's position is restored.
     */
    private fun loadSettings() {
        setOrderBy()
        setRapidScanning()
        setWarningLastEntry()
        setWarningScanningTicket()
        setDelayTime()
        setVibrateTicket()
    }

    /**
     * Resets only the four checkboxes and the delay, not the name order. Each uncheck fires its
     * listener, and setting progress 0 refreshes the delay label.
     */
    private fun resetSettings() {
        isSettingsOn = false
        binding.checkBoxRapidScanning.isChecked = false
        binding.checkBoxWarningLastEntry.isChecked = false
        binding.checkBoxWarningScanningTicket.isChecked = false
        binding.checkBoxVibrateTicket.isChecked = false
        binding.seekBarDelayLastEntry.progress = 0

        // Written to FixrPref at once, without waiting for saveSettings.
        with (FixrPref) {
            this.isRapidScanning = binding.checkBoxRapidScanning.isChecked
            this.isDelayEntry = binding.checkBoxWarningLastEntry.isChecked
            this.isWarningScanning = binding.checkBoxWarningScanningTicket.isChecked
            this.isVibrateSound = binding.checkBoxVibrateTicket.isChecked
            this.delayTime = 0
        }

        // SettingsActivity subscribes to this event and shows it as a snackbar.
        val event = DisplayMessageEvent("Settings Reset")
        EventBus.getDefault().post(event)
    }

    private fun setDelayTime() {
        with (FixrPref) {
            // A stored delay outside 0, 5, 15, 30, 60 and 120 leaves the slider where it is.
            when(this.delayTime) {
                0 -> binding.seekBarDelayLastEntry.progress = 0
                5 -> binding.seekBarDelayLastEntry.progress = 1
                15 -> binding.seekBarDelayLastEntry.progress = 2
                30 -> binding.seekBarDelayLastEntry.progress = 3
                60 -> binding.seekBarDelayLastEntry.progress = 4
                120 -> binding.seekBarDelayLastEntry.progress = 5
            }
        }
    }

    private fun setOrderBy() {
        // Sets both buttons explicitly and mirrors the stored order into the local flag, so
        // saveSettings sees no change unless the user picks the other button.
        if (FixrPref.isOrderByFirstName) {
            binding.radioButtonFirstName.isChecked = true
            binding.radioButtonLastName.isChecked = false
            isOrderByFirstName = true
        } else {
            binding.radioButtonFirstName.isChecked = false
            binding.radioButtonLastName.isChecked = true
            isOrderByFirstName = false
        }
    }

    private fun setRapidScanning() {
        binding.checkBoxRapidScanning.isChecked = FixrPref.isRapidScanning
    }

    private fun setVibrateTicket() {
        binding.checkBoxVibrateTicket.isChecked = FixrPref.isVibrateSound
    }

    private fun setWarningLastEntry() {
        binding.checkBoxWarningLastEntry.isChecked = FixrPref.isDelayEntry
        // Visibility is set here as well, because the checkbox listener does not fire when the
        // stored value equals the box's current state.
        if (FixrPref.isDelayEntry) {
            binding.layoutDelaySeeker.visibility = View.VISIBLE
        } else {
            binding.layoutDelaySeeker.visibility = View.GONE

        }
    }

    private fun setWarningScanningTicket() {
        binding.checkBoxWarningScanningTicket.isChecked = FixrPref.isWarningScanning
    }
    //endregion

    //region Fragment Lifecycle Methods
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        val root: View = binding.root

        // Keeps this instance, and so its flags, across configuration changes of the host.
        retainInstance = true
        init()
        loadSettings()

        return root
    }
    //endregion

    //region Public Methods
    override fun isSettingsOn(): Boolean {
        return isSettingsOn
    }

    override fun isOrderChanged(): Boolean {
        return isOrderChanged
    }

    override fun saveSettings() {
        with (FixrPref) {
            // The qualified reference is needed because, inside with, the bare name refers to
            // FixrPref's property. A change is recorded only when the stored order differs from
            // the selected one.
            if (this.isOrderByFirstName != this@SettingsFragment.isOrderByFirstName) {
                isOrderChanged = true
                this.isOrderByFirstName = this@SettingsFragment.isOrderByFirstName
            }
            this.isRapidScanning = binding.checkBoxRapidScanning.isChecked
            this.isDelayEntry = binding.checkBoxWarningLastEntry.isChecked
            this.isWarningScanning = binding.checkBoxWarningScanningTicket.isChecked
            this.isVibrateSound = binding.checkBoxVibrateTicket.isChecked

            // Reverses the slider mapping. Example: progress 2 stores 15, and setDelayTime later
            // turns 15 back into progress 2.
            when(binding.seekBarDelayLastEntry.progress) {
                0 -> this.delayTime = 0
                1 -> this.delayTime = 5
                2 -> this.delayTime = 15
                3 -> this.delayTime = 30
                4 -> this.delayTime = 60
                5 -> this.delayTime = 120
            }

            // With every box unchecked, the flag is false even if boxes were checked and unchecked
            // earlier in this session.
            if (!binding.checkBoxRapidScanning.isChecked &&
                !binding.checkBoxWarningLastEntry.isChecked &&
                !binding.checkBoxWarningScanningTicket.isChecked &&
                !binding.checkBoxVibrateTicket.isChecked) {
                isSettingsOn = false
            }

            // Stores the same value the activity reads next through isSettingsOn.
            this.isSettings = isSettingsOn()
        }
    }
    //endregion
}
