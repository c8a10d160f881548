/*
 * Stands in for the ticketing server behind network/RestAPI.kt, which can't be had here: a small
 * working server (the JDK's HTTP server and Gson) that serves every RestAPI endpoint from the data
 * in stubs/server/data.json, held in memory and changed by what the app sends.
 *
 * Dates in the data file are ISO instants; they are moved at load so that the file's
 * "dates_relative_to" instant becomes the moment the server starts, and served as epoch seconds.
 */
package server

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.zip.GZIPOutputStream

class ServerData {
    var datesRelativeTo: String = ""
    var users: MutableList<ServerUser> = ArrayList()
    var eventTokens: MutableList<ServerEventToken> = ArrayList()
    var salesAccounts: MutableList<ServerSaleAccount> = ArrayList()
    var events: MutableList<ServerEvent> = ArrayList()
    var ticketTypes: MutableList<ServerTicketType> = ArrayList()
    var bookings: MutableList<ServerBooking> = ArrayList()
    var bookingSeries: MutableList<ServerBookingSeries> = ArrayList()
    var passwordResets: MutableList<ServerPasswordReset> = ArrayList()
}

class ServerUser {
    var id: Int = 0
    var firstName: String? = null
    var lastName: String? = null
    var email: String = ""
    var password: String = ""
    var authToken: String = ""
    var salesAccountIds: MutableList<Int> = ArrayList()
}

class ServerEventToken {
    var token: String = ""
    var salesAccountId: Int = 0
    var eventIds: MutableList<Int> = ArrayList()
}

class ServerSaleAccount {
    var id: Int = 0
    var name: String? = null
}

class ServerVenue {
    var id: Int = 0
    var name: String? = null
}

class ServerEvent {
    var id: Int = 0
    var salesAccountId: Int = 0
    var name: String? = null
    var opens: String = ""
    var timezone: String? = null
    var venue: ServerVenue? = null
}

class ServerTicketType {
    var id: String = ""
    var eventId: Int = 0
    var name: String? = null
    var groupName: String? = null
    var type: Int = 0
    var lastEntry: String = ""
    var price: Double = 0.0
    var bookingFee: Double = 0.0
    var minimumSpend: Double = 0.0
    var currency: String? = null
}

/**
 * state 9 is a cancelled booking; entry_status 1 an entered one; time_in an ISO instant or null.
 */
class ServerBooking {
    var referenceId: String = ""
    var eventId: Int = 0
    var ticketTypeId: String = ""
    var firstName: String? = null
    var lastName: String? = null
    var dateOfBirth: String? = null
    var ticketCount: Int = 1
    var peopleIn: Int = 0
    var entryStatus: Int = 0
    var timeIn: String? = null
    var state: Int = 0
}

/**
 * Many bookings of one event written as one row: references prefix + number, the other values
 * taken in turn from the lists.
 */
class ServerBookingSeries {
    var eventId: Int = 0
    var referencePrefix: String = ""
    var firstNumber: Int = 1
    var digits: Int = 5
    var count: Int = 0
    var ticketTypeIds: MutableList<String> = ArrayList()
    var ticketCounts: MutableList<Int> = ArrayList()
    var firstNames: MutableList<String> = ArrayList()
    var lastNames: MutableList<String> = ArrayList()
}

class ServerPasswordReset {
    var email: String = ""
    var requestedAt: String = ""
}

/**
 * Who an "Authorization" value lets in: these sale accounts, and of their events all (eventIds
 * null, a user's "Token") or only these (an "EventToken").
 */
private class Caller(val accountIds: List<Int>, val eventIds: List<Int>?)

class TicketingServer(private val dataFile: File = File(DATA_FILE)) {
    private val lock = Any()
    private val fileGson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private var data = ServerData()
    private var httpServer: HttpServer? = null

    /**
     * Loads the data file and serves it on the loopback address; port 0 takes any free port.
     * Returns the base URL to give the app as the "entry.api.url" property.
     */
    fun start(port: Int = 0): String {
        synchronized(lock) { data = load() }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        httpServer = server
        return "http://127.0.0.1:" + server.address.port + "/"
    }

    fun stop() {
        httpServer?.stop(0)
        httpServer = null
    }

    /**
     * Runs the block on the server's data while no request is served, to read it or change it.
     */
    fun <T> withData(block: (ServerData) -> T): T = synchronized(lock) { block(data) }

    /**
     * A copy of the booking with this reference, as the server holds it now.
     */
    fun findBooking(reference: String): ServerBooking? = withData { data ->
        data.bookings.firstOrNull { it.referenceId == reference }?.let { gson.fromJson(gson.toJson(it), ServerBooking::class.java) }
    }

    private fun load(): ServerData {
        val loaded = fileGson.fromJson(dataFile.readText(), ServerData::class.java)
        val shift = Duration.between(instant(loaded.datesRelativeTo), Instant.now()).seconds
        loaded.events.forEach { it.opens = instant(it.opens).plusSeconds(shift).toString() }
        loaded.ticketTypes.forEach { it.lastEntry = instant(it.lastEntry).plusSeconds(shift).toString() }
        loaded.bookings.forEach { booking -> booking.timeIn = booking.timeIn?.let { instant(it).plusSeconds(shift).toString() } }
        for (series in loaded.bookingSeries) {
            for (i in 0 until series.count) {
                val booking = ServerBooking()
                booking.referenceId = series.referencePrefix + (series.firstNumber + i).toString().padStart(series.digits, '0')
                booking.eventId = series.eventId
                booking.ticketTypeId = series.ticketTypeIds[i % series.ticketTypeIds.size]
                booking.ticketCount = series.ticketCounts[i % series.ticketCounts.size]
                booking.firstName = series.firstNames[i % series.firstNames.size]
                booking.lastName = series.lastNames[(i / series.firstNames.size) % series.lastNames.size]
                loaded.bookings.add(booking)
            }
        }
        return loaded
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val answer = synchronized(lock) { route(exchange, body) }
            send(exchange, answer.first, answer.second)
        } catch (e: Exception) {
            e.printStackTrace()
            send(exchange, 500, error(500, "Server error: $e").second)
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange, body: String): Pair<Int, JsonElement> {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = query(exchange.requestURI.rawQuery)
        if (method == "POST" && path == "/api/v2/app/user/authenticate/with-email") return signIn(json(body))
        if (method == "POST" && path == "/api/v2/app/user/reset-password") return resetPassword(json(body))

        val caller = caller(exchange.requestHeaders.getFirst("Authorization"))
            ?: return error(401, "Invalid or expired token")
        if (method == "GET" && path == "/api/v2/app/sales_account") return saleAccounts(caller)
        if (method == "GET" && path == "/api/v2/entry-manager/event") return events(caller, query["sales_account"]?.toInt())

        val match = Regex("/api/v2/entry-manager/event/(\\d+)/(ticket_types|bookings)(?:/([^/]+))?").matchEntire(path)
            ?: return error(404, "Not found")
        val event = data.events.firstOrNull { it.id == match.groupValues[1].toInt() && canSee(caller, it) }
            ?: return error(404, "Unknown event")
        val kind = match.groupValues[2]
        val reference = match.groupValues[3]
        val limit = query["limit"]?.toInt() ?: 50
        val offset = query["offset"]?.toInt() ?: 0
        return when {
            method == "GET" && kind == "ticket_types" && reference == "" -> ticketTypes(event, limit, offset)
            method == "GET" && kind == "bookings" && reference == "" -> bookings(exchange, event, limit, offset)
            method == "POST" && kind == "bookings" && reference != "" -> updateBooking(event, reference, json(body))
            method == "GET" && kind == "bookings" && reference != "" -> fetchBooking(caller, reference)
            else -> error(404, "Not found")
        }
    }

    private fun signIn(body: JsonObject): Pair<Int, JsonElement> {
        val email = body.get("email")?.asString
        val password = body.get("password")?.asString
        val user = data.users.firstOrNull { it.email.equals(email, ignoreCase = true) && it.password == password }
            ?: return error(400, "The email or password is incorrect")
        val json = JsonObject()
        json.addProperty("id", user.id)
        json.addProperty("first_name", user.firstName)
        json.addProperty("last_name", user.lastName)
        json.addProperty("email", user.email)
        json.addProperty("auth_token", user.authToken)
        return 200 to json
    }

    private fun resetPassword(body: JsonObject): Pair<Int, JsonElement> {
        val email = body.get("email")?.asString
        val user = data.users.firstOrNull { it.email.equals(email, ignoreCase = true) }
            ?: return error(404, "No account uses this email address")
        val reset = ServerPasswordReset()
        reset.email = user.email
        reset.requestedAt = Instant.now().toString()
        data.passwordResets.add(reset)
        val json = JsonObject()
        json.addProperty("message", "A link to reset the password was sent to " + user.email)
        return 200 to json
    }

    private fun caller(authorization: String?): Caller? {
        val parts = authorization?.split(" ", limit = 2) ?: return null
        if (parts.size != 2) return null
        if (parts[0] == "Token") {
            val user = data.users.firstOrNull { it.authToken == parts[1] } ?: return null
            return Caller(user.salesAccountIds, null)
        }
        if (parts[0] == "EventToken") {
            val token = data.eventTokens.firstOrNull { it.token == parts[1] } ?: return null
            return Caller(listOf(token.salesAccountId), token.eventIds)
        }
        return null
    }

    private fun canSee(caller: Caller, event: ServerEvent): Boolean =
        event.salesAccountId in caller.accountIds && (caller.eventIds == null || event.id in caller.eventIds)

    private fun saleAccounts(caller: Caller): Pair<Int, JsonElement> {
        val list = JsonArray()
        data.salesAccounts.filter { it.id in caller.accountIds }.forEach { account ->
            val json = JsonObject()
            json.addProperty("id", account.id)
            json.addProperty("name", account.name)
            list.add(json)
        }
        return 200 to wrap(list)
    }

    private fun events(caller: Caller, accountId: Int?): Pair<Int, JsonElement> {
        if (accountId == null || accountId !in caller.accountIds) return error(404, "Unknown sales account")
        val list = JsonArray()
        data.events.filter { it.salesAccountId == accountId && canSee(caller, it) }.sortedBy { instant(it.opens) }.forEach { event ->
            val json = JsonObject()
            json.addProperty("id", event.id)
            json.addProperty("name", event.name)
            json.addProperty("open_time", instant(event.opens).epochSecond)
            json.addProperty("total_tickets", soldTickets(data.bookings.filter { it.eventId == event.id }))
            json.addProperty("timezone", event.timezone)
            json.add("venue", gson.toJsonTree(event.venue))
            list.add(json)
        }
        return 200 to wrap(list)
    }

    private fun ticketTypes(event: ServerEvent, limit: Int, offset: Int): Pair<Int, JsonElement> {
        val list = JsonArray()
        data.ticketTypes.filter { it.eventId == event.id }.drop(offset).take(limit).forEach { type ->
            val ofType = data.bookings.filter { it.eventId == event.id && it.ticketTypeId == type.id && it.state != 9 }
            val json = JsonObject()
            json.addProperty("id", type.id)
            json.addProperty("name", type.name)
            json.addProperty("group_name", type.groupName)
            json.addProperty("type", type.type)
            json.addProperty("last_entry", instant(type.lastEntry).epochSecond)
            json.addProperty("count", soldTickets(ofType))
            json.addProperty("peopleIn", ofType.sumOf { it.peopleIn })
            list.add(json)
        }
        return 200 to wrap(list)
    }

    /**
     * One page; "next" is the link to the following page while there is one, and the metadata
     * counts the tickets sold in this page, so the pages add up to the event's total.
     */
    private fun bookings(exchange: HttpExchange, event: ServerEvent, limit: Int, offset: Int): Pair<Int, JsonElement> {
        val all = data.bookings.filter { it.eventId == event.id }
        val page = all.drop(offset).take(limit)
        val list = JsonArray()
        page.forEach { list.add(bookingJson(it)) }
        val json = wrap(list)
        json.addProperty("next", if (offset + page.size < all.size) "http://" + exchange.requestHeaders.getFirst("Host") + "/api/v2/entry-manager/event/" + event.id + "/bookings?limit=" + limit + "&offset=" + (offset + page.size) else null)
        json.addProperty("count", all.size)
        val metadata = JsonObject()
        metadata.addProperty("sold_tickets", soldTickets(page))
        json.add("metadata", metadata)
        return 200 to json
    }

    /**
     * "online" true adds people_in to those already in; false sets the total (an offline upload).
     * A cancelled booking or more people than tickets is a 409 whose body carries the booking.
     */
    private fun updateBooking(event: ServerEvent, reference: String, body: JsonObject): Pair<Int, JsonElement> {
        val booking = data.bookings.firstOrNull { it.eventId == event.id && it.referenceId == reference }
            ?: return error(404, "Unknown booking")
        if (booking.state == 9) return conflict(409, "This booking was cancelled", booking)
        val peopleIn = (if (body.get("online")?.asBoolean == true) booking.peopleIn else 0) + (body.get("people_in")?.asInt ?: 0)
        if (peopleIn > booking.ticketCount) return conflict(502, "Only " + (booking.ticketCount - booking.peopleIn) + " more can enter on this booking", booking)
        booking.peopleIn = peopleIn
        body.get("entry_status")?.let { booking.entryStatus = it.asInt }
        body.get("time_in")?.let { booking.timeIn = Instant.ofEpochSecond(it.asLong).toString() }
        body.get("state")?.let { booking.state = it.asInt }
        return 200 to bookingJson(booking)
    }

    /**
     * Looks the reference up in every event the caller may see, so a booking of another event
     * comes back with its own event_id.
     */
    private fun fetchBooking(caller: Caller, reference: String): Pair<Int, JsonElement> {
        val booking = data.bookings.firstOrNull { booking -> booking.referenceId == reference && data.events.any { it.id == booking.eventId && canSee(caller, it) } }
            ?: return error(404, "Unknown booking")
        val json = JsonObject()
        json.addProperty("code", 200)
        json.add("booking", bookingJson(booking))
        return 200 to json
    }

    private fun bookingJson(booking: ServerBooking): JsonObject {
        val type = data.ticketTypes.firstOrNull { it.id == booking.ticketTypeId } ?: ServerTicketType()
        val json = JsonObject()
        json.addProperty("reference_id", booking.referenceId)
        json.addProperty("event_id", booking.eventId)
        json.addProperty("first_name", booking.firstName)
        json.addProperty("last_name", booking.lastName)
        json.addProperty("date_of_birth", booking.dateOfBirth)
        json.addProperty("ticket_count", booking.ticketCount)
        json.addProperty("people_in", booking.peopleIn)
        json.addProperty("entry_status", booking.entryStatus)
        json.addProperty("time_in", booking.timeIn?.let { instant(it).epochSecond })
        json.addProperty("state", booking.state)
        json.addProperty("ticket_type_id", booking.ticketTypeId)
        json.addProperty("ticket_type_name", type.name)
        json.addProperty("ticket_type_group_name", type.groupName)
        json.addProperty("ticket_type_type_id", type.type)
        json.addProperty("last_entry", if (type.lastEntry == "") 0L else instant(type.lastEntry).epochSecond)
        json.addProperty("price", type.price)
        json.addProperty("booking_fee", type.bookingFee * booking.ticketCount)
        json.addProperty("minimum_spend", type.minimumSpend)
        json.addProperty("currency", type.currency)
        return json
    }

    private fun soldTickets(bookings: List<ServerBooking>): Int = bookings.filter { it.state != 9 }.sumOf { it.ticketCount }

    private fun wrap(list: JsonArray): JsonObject {
        val json = JsonObject()
        json.add("data", list)
        return json
    }

    private fun error(code: Int, message: String): Pair<Int, JsonElement> {
        val json = JsonObject()
        json.addProperty("message", message)
        json.addProperty("code", code)
        return code to json
    }

    private fun conflict(code: Int, message: String, booking: ServerBooking): Pair<Int, JsonElement> {
        val json = error(code, message).second.asJsonObject
        json.add("booking", bookingJson(booking))
        return 409 to json
    }

    /**
     * Gzip-encoded (chunked, so with no length) when the request's Accept-Encoding names gzip;
     * never Brotli.
     */
    private fun send(exchange: HttpExchange, code: Int, body: JsonElement) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        if (exchange.requestHeaders["Accept-Encoding"].orEmpty().any { it.contains("gzip") }) {
            exchange.responseHeaders.set("Content-Encoding", "gzip")
            exchange.sendResponseHeaders(code, 0)
            GZIPOutputStream(exchange.responseBody).use { it.write(bytes) }
        } else {
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun json(body: String): JsonObject = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject

    private fun query(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun instant(iso: String): Instant = OffsetDateTime.parse(iso).toInstant()

    companion object {
        const val DATA_FILE = "stubs/server/data.json"
    }
}

/**
 * Runs the server on its own: arguments [port (default 8080)] [data file (default stubs/server/data.json)].
 */
fun main(args: Array<String>) {
    val server = TicketingServer(File(args.getOrElse(1) { TicketingServer.DATA_FILE }))
    val url = server.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Ticketing server stand-in at $url (run the app with -Dentry.api.url=$url)")
}
