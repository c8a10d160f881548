package com.jaltetix.app.entry.booking

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.jaltetix.app.entry.BaseActivity
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.databinding.ActivityMainBinding
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.UIUtils
import com.jaltetix.app.entry.utils.Utils
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class BookingActivity :
	BaseActivity(),
	BookingContract.BookingView
{
	
	private var bookingPresenter: BookingContract.BookingPresenter? = null
	
	internal lateinit var binding: ActivityMainBinding
	
	internal var isWarning = false
	
	internal var currentBooking: Booking? = null
	
	internal var connectionLayout: LinearLayout? = null
	
	internal var mResources: Resources? = null
	
	private var numberPanel: LinearLayout? = null
	
	private var plusButton: ImageButton? = null
	
	private var minusButton: ImageButton? = null
	
	private var enteredNumber: TextView? = null
	
	private var numberTicket = 0
	
	
	// Fills the ticket panel for one scanned booking. A null booking or ticketState 9 shows the
	// unknown-ticket error and disables the admit button; otherwise the warning layout or the
	// normal ticket details are shown depending on isWarning.
	internal fun setPanelData(booking: Booking?, ticketTypes: List<TicketType>?)
	{
		currentBooking = booking
		numberPanel = binding.ticketPanel.findViewById(R.id.number_panel)
		val mainLayout = binding.ticketPanel.findViewById<LinearLayout>(R.id.main_layout)
		val layoutError = binding.ticketPanel.findViewById<LinearLayout>(R.id.error_layout)
		val textViewUserName =
			binding.ticketPanel.findViewById<TextView>(R.id.textView_user_name)
		val errorText = binding.ticketPanel.findViewById<TextView>(R.id.error_text)
		val textLastEntryTime = binding.ticketPanel.findViewById<TextView>(R.id.text_last_entry_time)
		connectionLayout = binding.ticketPanel.findViewById(R.id.connection_layout)
		val imageConnection = binding.ticketPanel.findViewById<ImageView>(R.id.connection_image)
		textLastEntryTime.visibility = View.GONE
		// The icon is mutated before tinting so the orange filter applies only to this copy and
		// not to every other user of the same drawable resource.
		val iconConnection = ResourcesCompat.getDrawable(mResources!!, R.drawable.ic_error_24dp, null)
		if (iconConnection != null)
		{
			iconConnection.mutate().colorFilter = PorterDuffColorFilter(
				UIUtils.getColor(mResources!!, R.color.warning_orange, null), PorterDuff.Mode.SRC_IN
			)
			imageConnection.background = iconConnection
		}
		
		if (booking == null)
		{
			layoutError.visibility = View.VISIBLE
			mainLayout.visibility = View.GONE
			textViewUserName.setText(R.string.header_unknown_ticket)
			textViewUserName.isAllCaps = true
			errorText.setText(R.string.message_unknown_ticket)
			binding.textViewAdmit.text = ""
			binding.imageViewCantAdmit.visibility = View.GONE
			binding.buttonAdmitRight.setBackgroundResource(R.color.theme_background)
			binding.buttonAdmitRight.isEnabled = false
		}
		else if (booking.ticketState == 9)
		{
			layoutError.visibility = View.VISIBLE
			mainLayout.visibility = View.GONE
			textViewUserName.setText(R.string.header_unknown_ticket)
			textViewUserName.isAllCaps = true
			errorText.setText(R.string.message_unknown_ticket)
			binding.textViewAdmit.text = ""
			binding.imageViewCantAdmit.visibility = View.GONE
			binding.buttonAdmitRight.setBackgroundResource(R.color.theme_background)
			binding.buttonAdmitRight.isEnabled = false
		}
		else
		{
			if (isWarning)
			{
				var firstNameOrLastName: String
				layoutError.visibility = View.VISIBLE
				mainLayout.visibility = View.GONE
				binding.imageViewCantAdmit.visibility = View.GONE
				// The wrong-ticket-type warning needs a selected ticket type list that does not
				// contain this booking's type and warning scanning switched on; otherwise only the
				// late-entry warning can apply.
				if (ticketTypes != null
					&& !bookingPresenter!!.isPartOfTicketType(ticketTypes,booking.ticketTypeId)
					&& FixrPref.isWarningScanning()
				)
				{
					// lastEntryTime is passed to Utils.isEntryInPast as a Long, so a past last
					// entry together with the wrong type produces the combined two-issue message.
					if (FixrPref.isDelayEntry() && Utils.isEntryInPast(booking.lastEntryTime.toLong()))
					{
						@Suppress("DEPRECATION")
						textViewUserName.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							Html.fromHtml(
								"<font color='#D8750C'>" + getString(R.string.text_warning) + "</font> TWO ISSUES",
								Html.FROM_HTML_MODE_LEGACY
							)
						}
						else
						{
							Html.fromHtml("<font color='#D8750C'>" + getString(R.string.text_warning) + "</font> TWO ISSUES")
						}
						firstNameOrLastName = if (FixrPref.isOrderByFirstName()) booking.firstName + " " + booking.lastName
						else booking.lastName + " " + booking.firstName
						val ticketName = booking.ticketName.toString()
						val ticketsSelected = bookingPresenter!!.ticketTypesName(ticketTypes)
						val htmlMessage =
							"This ticket type is <b>" + ticketName + "</b>, you have <b>" + ticketsSelected + "</b> selected.<br /><br />The last entry " + "time for <b>" + booking.ticketName + "</b> is in the past.<br /><br />Continue admitting $firstNameOrLastName? "
						errorText.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY)
						}
						else
						{
							@Suppress("DEPRECATION") Html.fromHtml(htmlMessage)
						}
						// Returning here skips the rest of the method, so nothing after the
						// warning messages runs for this booking.
						return
					}
					else
					{
						@Suppress("DEPRECATION")
						textViewUserName.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							Html.fromHtml(
								"<font color='#D8750C'>" + getString(R.string.text_warning) + "</font> " + getString(R.string.header_right_event_wrong_ticket),
								Html.FROM_HTML_MODE_LEGACY
							)
						}
						else
						{
							Html.fromHtml("<font color='#D8750C'>" + getString(R.string.text_warning) + "</font> " + getString(R.string.header_right_event_wrong_ticket))
						}
						firstNameOrLastName = if (FixrPref.isOrderByFirstName()) booking.firstName + " " + booking.lastName
						else booking.lastName + " " + booking.firstName
						val ticketsSelected = bookingPresenter!!.ticketTypesName(ticketTypes)
						val htmlMessage =
							"You currently have <b>" + ticketsSelected + "</b> selected for entry. This ticket " + "type is <b>" + booking.ticketName + "</b><br /><br />Continue admitting $firstNameOrLastName? "
						errorText.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY)
						}
						else
						{
							@Suppress("DEPRECATION") Html.fromHtml(htmlMessage)
						}
						return
					}
				}
				else if (FixrPref.isDelayEntry())
				{
					//Last entry time in the past
					@Suppress("DEPRECATION")
					textViewUserName.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						Html.fromHtml(
							"<font color='#D8750C'>" + getString(R.string.text_warning) + "</font> LATE ENTRY",
							Html.FROM_HTML_MODE_LEGACY
						)
					}
					else
					{
						Html.fromHtml("<font color='#D8750C'>" + getString(R.string.text_warning) + "</font> LATE ENTRY")
					}
					firstNameOrLastName = if (FixrPref.isOrderByFirstName()) booking.firstName + " " + booking.lastName
					else booking.lastName + " " + booking.firstName
					val htmlMessage =
						"The last entry time for <b>" + booking.ticketName + "</b> is in the past.<br /><br />Continue admitting $firstNameOrLastName? "
					errorText.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY)
					}
					else
					{
						@Suppress("DEPRECATION") Html.fromHtml(htmlMessage)
					}
				}
			}
			else
			{
				layoutError.visibility = View.GONE
				mainLayout.visibility = View.VISIBLE
				val admitHowTextView = binding.ticketPanel.findViewById<TextView>(R.id.admit_how_textView)
				admitHowTextView.visibility = View.VISIBLE
				val layoutMinSpend = binding.ticketPanel.findViewById<LinearLayout>(R.id.layout_min_spend)
				val ticketsRemaining = binding.ticketPanel.findViewById<LinearLayout>(R.id.layout_tickets_remaining)
				val usedTicket = binding.ticketPanel.findViewById<LinearLayout>(R.id.layout_tickets_used)
				val textUsed = binding.ticketPanel.findViewById<TextView>(R.id.text_used)
				val textNumberTickets = binding.ticketPanel.findViewById<TextView>(R.id.text_number_tickets)
				val imageViewTicket = binding.ticketPanel.findViewById<ImageView>(R.id.image_ticket)
				enteredNumber = binding.ticketPanel.findViewById(R.id.textView_number)
				
				// Handle Plus Impossible
				if (booking.ticketCount - booking.peopleIn == 1)
				{
					// minusButton and plusButton are asserted non-null here, so they must be
					// assigned before this method reaches the normal panel.
					minusButton!!.isEnabled = false
					UIUtils.setMinusAssets(minusButton, mResources!!, false)
					plusButton!!.isEnabled = false
					UIUtils.setPlusAssets(plusButton, mResources!!, false)
				}
				else
				{
					minusButton!!.isEnabled = true
					UIUtils.setMinusAssets(minusButton, mResources!!, true)
					UIUtils.setPlusAssets(plusButton, mResources!!, false)
					plusButton!!.isEnabled = false
				}
				
				// The starting count equals the remaining admissions, for example ticketCount 4
				// and peopleIn 1 gives 3.
				numberTicket = booking.ticketCount - booking.peopleIn
				val ticketNameTextView = binding.ticketPanel.findViewById<TextView>(R.id.ticket_name)
				ticketNameTextView.text = booking.ticketName
				val ticketCategoryHeader =
					binding.ticketPanel.findViewById<TextView>(R.id.ticket_type_category_header)
				val ticketCategoryName =
					binding.ticketPanel.findViewById<TextView>(R.id.ticket_type_category_name)
				if (booking.ticketTypeCategoryName != null)
				{
					ticketCategoryHeader.visibility = View.VISIBLE
					ticketCategoryName.visibility = View.VISIBLE
					ticketCategoryName.text = booking.ticketTypeCategoryName
				}
				else
				{
					ticketCategoryHeader.visibility = View.GONE
					ticketCategoryName.visibility = View.GONE
				}
				val ticketPriceTextView = binding.ticketPanel.findViewById<TextView>(R.id.ticket_price)
				// The locale number format with at least two fraction digits shows 12.5 as "12.50"
				// in an English locale.
				val priceFormatter = NumberFormat.getNumberInstance()
				priceFormatter.minimumFractionDigits = 2
				val currencyType = Utils.getCurrencySymbol(booking.ticketCurrency)
				// Only ticket types with ticketTypeTypeId 5 show the minimum spend row, and a
				// minimum spend of exactly 0.0 shows the no-minimum text instead of a price.
				if (booking.ticketTypeTypeId == 5)
				{
					layoutMinSpend.visibility = View.VISIBLE
					val ticketMinSpendTextView = binding.ticketPanel.findViewById<TextView>(R.id.ticket_min_spend)
					if (booking.ticketMinSpend == 0.0)
					{
						ticketMinSpendTextView.setText(R.string.text_no_min_spend)
					}
					else
					{
						ticketMinSpendTextView.text = String.format(
							Locale.ENGLISH,
							getString(R.string.text_price),
							currencyType,
							priceFormatter.format(booking.ticketMinSpend)
						)
					}
				}
				else
				{
					layoutMinSpend.visibility = View.GONE
				}
				enteredNumber!!.text = (booking.ticketCount - booking.peopleIn).toString()
				// The price shown is for the whole booking, ticketCount times the unit price, for
				// example 3 tickets at 10.0 show 30.00 with the currency symbol.
				ticketPriceTextView.text = String.format(
					Locale.ENGLISH,
					getString(R.string.text_price),
					currencyType,
					priceFormatter.format(
						booking.ticketCount * booking.price
					)
				)
				// firstName and lastName are asserted non-null here, so a booking missing either
				// name fails at this point.
				val userNameText: Spanned
				if (FixrPref.isOrderByFirstName())
				{
					@Suppress("DEPRECATION")
					userNameText =
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
							"<font color='#FFFFFF'>" + booking.firstName!!.uppercase(Locale.ROOT) + "</font><font color='#9B9B9B'>, " + booking.lastName!!.uppercase(
								Locale.ROOT
							) + "</font>",
							Html.FROM_HTML_MODE_LEGACY
						)
						else Html.fromHtml("<font color='#FFFFFF'>" + booking.firstName!!.uppercase(Locale.ROOT) + "</font><font color='#9B9B9B'>, " + booking.lastName!!.uppercase(
							Locale.ROOT
						) + "</font>")
				}
				else
				{
					@Suppress("DEPRECATION")
					userNameText =
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
							"<font color='#FFFFFF'>" + booking.lastName!!.uppercase(Locale.ROOT) + "</font><font color='#9B9B9B'>, " + booking.firstName!!.uppercase(
								Locale.ROOT
							) + "</font>",
							Html.FROM_HTML_MODE_LEGACY
						)
						else Html.fromHtml("<font color='#FFFFFF'>" + booking.lastName!!.uppercase(Locale.ROOT) + "</font><font color='#9B9B9B'>, " + booking.firstName!!.uppercase(
							Locale.ROOT
						) + "</font>")
				}
				textViewUserName.text = userNameText
				
				binding.textViewAdmit.text = String.format(
					Locale.ENGLISH,
					getString(R.string.text_admit_first_name),
					booking.firstName
				)
				// With nobody admitted yet the panel shows the total sold; after that it shows the
				// remaining and used counts, or the already-used state when none remain.
				if (booking.peopleIn == 0)
				{
					UIUtils.setImage(imageViewTicket, booking.ticketCount)
					textNumberTickets.text = String.format(
						Locale.ENGLISH,
						getString(R.string.text_number_tickets_sold),
						booking.ticketCount.toString(),
						if (booking.ticketCount == 1) getString(R.string.text_ticket)
						else getString(R.string.text_tickets)
					)
					ticketsRemaining.visibility = View.VISIBLE
					usedTicket.visibility = View.GONE
				}
				else
				{
					// Show the last entry time, with the elapsed time when it is under ten minutes
					run {
						// An entry time of null or 0 counts as never entered, so the last-entry
						// line stays hidden as set at the top of the method.
						if (booking.entryTime == null || booking.entryTime == 0L)
						{
							return@run
						}
						textLastEntryTime.visibility = View.VISIBLE
						// entryTime is in seconds and Calendar expects milliseconds, so it is
						// multiplied by 1000.
						val time = booking.entryTime!! * 1000
						val entryTime = Calendar.getInstance()
						entryTime.timeInMillis = time
						val entryTimeString = DateFormat.format("HH:mm:ss", entryTime).toString()
						val diff = (Calendar.getInstance().timeInMillis
								- entryTime.timeInMillis)
						var diffString = ""
						// Up to 60 seconds ago the elapsed time is shown as seconds only, for
						// example "(42s ago)"; up to 600 seconds as minutes and seconds, for
						// example 125000 ms gives "(02m 05s ago)". Beyond ten minutes diffString
						// stays empty.
						if (diff <= 60 * (1000.toLong()))
						{
							// The elapsed milliseconds are loaded into the Calendar as if they
							// were a timestamp so the formatter can print them; this reuses
							// entryTime after its string has already been taken.
							entryTime.timeInMillis = diff
							val dateFormat = SimpleDateFormat("ss's'", Locale.ENGLISH)
							diffString = "(" + dateFormat.format(entryTime.time) + " ago)"
						}
						else if (diff <= 600 * (1000.toLong()))
						{
							entryTime.timeInMillis = diff
							val dateFormat = SimpleDateFormat("mm'm 'ss's'", Locale.ENGLISH)
							diffString = "(" + dateFormat.format(entryTime.time) + " ago)"
						}
						textLastEntryTime.text = String.format(
							Locale.ENGLISH,
							getString(R.string.text_last_entry),
							entryTimeString,
							diffString
						)
					}
					val ticketLeft = booking.ticketCount - booking.peopleIn
					// A booking whose tickets are all used disables the admit button and shows the
					// cannot-admit image instead of a remaining count.
					if (ticketLeft == 0)
					{
						textUsed.setText(R.string.text_tickets_already_used)
						ticketsRemaining.visibility = View.GONE
						usedTicket.visibility = View.VISIBLE
						// INVISIBLE rather than GONE keeps the space of the admit hint so the
						// layout does not shift.
						admitHowTextView.visibility = View.INVISIBLE
						binding.textViewAdmit.setText(R.string.text_tickets_already_used)
						binding.imageViewCantAdmit.visibility = View.VISIBLE
						binding.buttonAdmitRight.setBackgroundResource(R.drawable.admit_layout)
						binding.buttonAdmitRight.isEnabled = false
					}
					else
					{
						UIUtils.setImage(imageViewTicket, ticketLeft)
						textNumberTickets.text = String.format(
							Locale.ENGLISH,
							getString(R.string.text_number_left),
							ticketLeft.toString(),
							if (ticketLeft == 1) getString(R.string.text_ticket)
							else getString(R.string.text_tickets)
						)
						textUsed.text = String.format(
							Locale.ENGLISH,
							getString(R.string.text_number_used_ticket),
							booking.peopleIn.toString(),
							if (booking.peopleIn == 1) getString(R.string.text_ticket)
							else getString(R.string.text_tickets)
						)
						ticketsRemaining.visibility = View.VISIBLE
						usedTicket.visibility = View.VISIBLE
					}
				}
			}
		}
	}
}
