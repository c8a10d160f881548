/*
 * Stateless helpers in one singleton object: turning a Retrofit error body into a Gson JsonObject
 * and then into a user message, currency symbols, keyboard and network checks, event date labels,
 * zero padding, Realm booking filters by ticket type, and the app version code. The result of
 * getJsonObjectFromResponse is the body that handleError expects. Messages are not shown directly
 * but posted as BusStop.DisplayMessageEvent on the default EventBus, so some subscriber must be
 * registered to display them. getEventDate relies on the code returned by checkDate to choose
 * which string resource to format.
 */
package com.jaltetix.app.entry.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.IBinder
import android.text.format.DateFormat
import android.view.inputmethod.InputMethodManager
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.Event
import com.jaltetix.app.entry.database.TicketType
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.realm.RealmResults
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import retrofit2.Response

object Utils {

    /**
     * Reads only the error body, line by line, joining the lines without newlines. It returns null
     * when there is no error body or when Gson throws while parsing. If reading fails partway, the
     * failure is logged and whatever text was read so far is still parsed.
     */
    fun getJsonObjectFromResponse(response: Response<*>): JsonObject? {
        var json: JsonObject? = null
        response.errorBody()?.let { responseBody ->
            val strBuilder = StringBuilder()
            try {
                BufferedReader(InputStreamReader(responseBody.byteStream())).use { reader ->
                    do {
                        val line = reader.readLine()
                        line?.let { strBuilder.append(line) }
                    } while (line != null)
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            } catch (ex: NullPointerException) {
                ex.printStackTrace()
            } catch (ex: InvocationTargetException) {
                ex.printStackTrace()
            }
            val value = strBuilder.toString()
            Logger.i("Response", value)
            try {
                json = Gson().fromJson<JsonObject>(strBuilder.toString(), JsonObject::class.java)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return json
    }

    /**
     * Falls back to the errorMessage resource when the body is null, prints as empty, or has no
     * "message" key. Otherwise the server text is replaced by a localized string named from the
     * code, for example code 404 looks up message_server_code_404. If that lookup throws, the
     * server's own message is kept. Nothing is posted when context is null, on any path.
     */
    fun handleError(body: JsonObject?, context: Context?, errorMessage: Int) {
        if (body == null || body.toString() == "")
            context?.let { displayMessage(errorMessage, it) }
        else if (body.has("message")) {
            val error = BaseApplication.instance.gson.fromJson(body, com.jaltetix.app.entry.model.Error::class.java)
            var msg = error.message
            try {
                msg = BaseApplication.instance.getStringResourceByName("message_server_code_" + error.code)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            context?.let { displayMessage(msg!!) }
        } else
            context?.let { displayMessage(errorMessage, it) }
    }

    private fun displayMessage(messageId: Int, context: Context) {
        EventBus.getDefault().post(BusStop.DisplayMessageEvent(context.getString(messageId)))
    }

    private fun displayMessage(message: String) {
        EventBus.getDefault().post(BusStop.DisplayMessageEvent(message))
    }

    /**
     * Returns "£" when the code is null. GBP and EUR map to fixed symbols. Other codes go through
     * Currency.getInstance, which throws IllegalArgumentException for a code that is not a valid
     * ISO 4217 currency.
     */
    fun getCurrencySymbol(currencyCode: String?): String {
        var symbol = "£"
        currencyCode?.let { it ->
            symbol = when (it) {
                "GBP" -> "£"
                "EUR" -> "€"
                else -> Currency.getInstance(it).symbol
            }
        }
        return symbol
    }

    fun closeSoftKeyboard(c: Context, windowToken: IBinder) {
        val imm = c.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)// Hide the keyboard
    }

    /**
     * Returns false for a null context. Otherwise it is true only when an active network exists
     * and reports itself connected.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        context?.let {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }
        return false
    }

    /**
     * The timestamp is in seconds and is pushed later by FixrPref.delayTime minutes. Example:
     * timestamp 1000 with a 5 minute delay gives (1,000,000 + 300,000) / 1000 = 1300, so the entry
     * counts as past only once the current time passes 1300 seconds. A computed time of 0 is never
     * treated as past.
     */
    fun isEntryInPast(timestamp: Long): Boolean {
        val delayInterval = TimeUnit.MINUTES.toMillis(FixrPref.delayTime.toLong())
        val eventTime = (timestamp * 1000 + delayInterval) / 1000
        val current = System.currentTimeMillis() / 1000

        return current > eventTime && eventTime != 0L
    }

    /**
     * The time is rendered with "h:mm a" in English, in the event's own time zone. The day-name
     * format used for code 0 follows the calendar's zone as well.
     */
    fun getEventDate(event: Event, context: Context): String? {
        val openingTimestampCalendar = Calendar.getInstance()
        openingTimestampCalendar.timeZone = TimeZone.getTimeZone(event.timeZone)
        openingTimestampCalendar.timeInMillis = event.openingTimestamp.toLong() * 1000
        val timeFormat = SimpleDateFormat("h:mm a", Locale.ENGLISH)
        timeFormat.timeZone = openingTimestampCalendar.timeZone
        return when (checkDate(event)) {
            0 -> String.format(
                Locale.ENGLISH, context.getString(R.string.text_date),
                DateFormat.format("EEEE dd MMMM", openingTimestampCalendar).toString(),
                timeFormat.format(openingTimestampCalendar.time)
            )

            1 -> String.format(
                Locale.ENGLISH, context.getString(R.string.text_today),
                timeFormat.format(openingTimestampCalendar.time)
            )

            2 -> String.format(
                Locale.ENGLISH, context.getString(R.string.text_tomorrow),
                timeFormat.format(openingTimestampCalendar.time)
            )

            else -> null
        }
    }

    // Returns 1 if the event opens today, 2 if it opens tomorrow, otherwise 0.
    fun checkDate(event: Event): Int {
        // todayCalendar stays in the device's default zone while the opening calendar uses the
        // event's zone. Each date is therefore read in its own zone before the fields are
        // compared.
        val openingTimestampCalendar = Calendar.getInstance()
        val todayCalendar = Calendar.getInstance()
        openingTimestampCalendar.timeZone = TimeZone.getTimeZone(event.timeZone)
        openingTimestampCalendar.timeInMillis = event.openingTimestamp.toLong() * 1000
        if (checkTwoDate(todayCalendar, openingTimestampCalendar)) return 1
        // Adding one day rolls the month and year as needed, so 31 December becomes 1 January of
        // the next year.
        todayCalendar.add(Calendar.DAY_OF_MONTH, 1)
        if (checkTwoDate(todayCalendar, openingTimestampCalendar)) return 2 else return 0
    }

    /**
     * Two calendars match when their year, month and day-of-month fields are equal, ignoring the
     * time of day.
     */
    private fun checkTwoDate(calendar1: Calendar, calendar2: Calendar): Boolean {
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * Pads single-digit values, so 7 becomes "07" and 12 stays "12".
     */
    fun getMonthWithZero(month: Int): String {
        if (month < 10)
            return "0" + month.toString()
        else
            return month.toString()
    }

    fun getDayWithZero(day: Int): String {
        if (day < 10)
            return "0" + day.toString()
        else
            return day.toString()
    }

    /**
     * Builds one OR chain over the selected types, for example [A, B, C] gives ticketTypeId == A
     * or == B or == C. or() is skipped after the last item so the chain does not end on a dangling
     * operator. An empty list adds no condition, so every row of realmResults is returned.
     */
    fun getTicketTypeQuery(realmResults: RealmResults<Booking>, currentSelectedTicketTypes: List<TicketType>): RealmResults<Booking> {
        val query = realmResults.where()
        for (i in currentSelectedTicketTypes.indices) {
            val ticketType = currentSelectedTicketTypes[i]
            query.equalTo("ticketTypeId", ticketType.ticketTypeId)
            if (i != currentSelectedTicketTypes.size - 1) {
                query.or()
            }
        }
        return query.findAll()
    }

    /**
     * Same OR chain as getTicketTypeQuery, but it matches raw ticketTypeId strings instead of
     * TicketType objects.
     */
    fun getTicketTypeQueryString(realmResults: RealmResults<Booking>, currentSelectedTicketTypes: List<String>): RealmResults<Booking> {
        val query = realmResults.where()
        for (i in currentSelectedTicketTypes.indices) {
            val ticketType = currentSelectedTicketTypes[i]
            query.equalTo("ticketTypeId", ticketType)
            if (i != currentSelectedTicketTypes.size - 1) {
                query.or()
            }
        }
        return query.findAll()
    }

    /**
     * Returns the versionCode as text, or "" when context is null or the package lookup fails.
     */
    fun getAppBuildCode(context: Context?): String {
        context?.let {
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return pInfo.versionCode.toString()
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

        }
        return ""
    }

}
