// Stands in for the app's backend (the real one can't be had here): an HTTP server on 127.0.0.1 that
// answers every path the app calls under /api/, in the app's envelope {success, message, data}, with
// accounts, trucks, supplies, loads, orders and wallets kept in memory and the catalogue (material
// types and materials, addresses, suppliers, saccos) read from stubs/server/catalogue.json
// (system property backend.catalogue overrides the path). It uses Android's org.json, so main() needs
// android-all on the class path (the test class path has it).
// The payment provider's page can't be had either: its stand-in is the pay page under /api/pay/, which
// answers unpaid; only a test's own call to Backend.payTopUp pays a pending top-up.
package com.dralelix.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object Backend {
    private class Fail(message: String, val code: Int = 200) : Exception(message)

    private class Account(var fname: String, var lname: String, var phone: String, var email: String, val password: String) {
        val roles = LinkedHashMap<String, JSONObject>() // role code -> what its form sent
        val supplies = ArrayList<JSONObject>()
        val transactions = ArrayList<JSONObject>()
        val documents = HashMap<String, ByteArray>()
        var balance = 0.0
        val fullName get() = "$fname $lname".trim()
    }

    private class Truck(val id: String, val owner: Account, val fields: JSONObject, val logbook: ByteArray) {
        var driver: Account? = null
    }

    private class Selling(val id: String, val driver: Account, val row: JSONObject) {
        var order: Order? = null
    }

    private class TopUp(val account: Account, val amount: Double, val phone: String) {
        var paid = false
    }

    private class Order(val id: String, val client: Account, val row: JSONObject, val otp: String) {
        var statusId = 1
        val loads = ArrayList<Selling>()
    }

    private const val KEY = "com.dralelix.backend.server"
    private val ROLE_NAMES = mapOf("XIND" to "Individual Client", "XCOR" to "Corporate Client",
        "XSUP" to "Supplier", "XTON" to "Truck Owner", "XDRI" to "Driver")
    private val LOAD_STATUS = mapOf(1 to "Load registered", 2 to "Cancelled", 3 to "Delivering", 4 to "Delivered")
    private val ORDER_STATUS = mapOf(1 to "Pending", 2 to "Accepted", 3 to "Delivered")
    private val TONNES = listOf(8, 10, 12, 16, 18, 20) // AddTruck's tonnage 1..6

    private val lock = Any()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var catalogue = JSONObject()
    private val accounts = ArrayList<Account>()
    private val tokens = HashMap<String, Account>()
    private val trucks = ArrayList<Truck>()
    private val sellings = ArrayList<Selling>() // newest first
    private val orders = ArrayList<Order>() // newest first
    private val topUps = HashMap<String, TopUp>() // payment id -> top-up
    private var lastId = 0

    @Synchronized
    fun start(port: Int = 8765) {
        // Each Robolectric sandbox loads its own copy of this object; the copy started last serves.
        val running = System.getProperties()[KEY]
        if (server != null && running === server) return
        (running as? HttpServer)?.stop(0)
        reset()
        val s = bind(port)
        s.createContext("/api/") { handle(it) }
        s.start()
        server = s
        System.getProperties()[KEY] = s
    }

    // Another run on this machine may still hold the port: wait for it to end (ten minutes at most).
    private fun bind(port: Int): HttpServer {
        val until = System.currentTimeMillis() + 600_000
        while (true) {
            try {
                return HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > until) throw e
                Thread.sleep(200)
            }
        }
    }

    @Synchronized
    fun stop() {
        server?.let { it.stop(0); System.getProperties().remove(KEY, it) }
        server = null
    }

    fun reset() = synchronized(lock) {
        accounts.clear(); tokens.clear(); trucks.clear(); sellings.clear(); orders.clear(); topUps.clear()
        lastId = 0
        catalogue = JSONObject(File(System.getProperty("backend.catalogue") ?: "stubs/server/catalogue.json").readText())
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/").trimEnd('/')
        var code = 200
        var type = "application/json; charset=utf-8"
        val answer = synchronized(lock) {
            try {
                if (path.startsWith("pay/")) {
                    type = "text/html; charset=utf-8"
                    topUps[path.removePrefix("pay/")]?.let(::payPage) ?: run { code = 404; "<p>Unknown payment</p>" }
                } else {
                    val files = HashMap<String, ByteArray>()
                    val body = readBody(ex, files)
                    when (path) {
                        "auth/signup" -> signup(body)
                        "auth/login" -> login(body)
                        else -> route(path, body, files, tokens[ex.requestHeaders.getFirst("Authorization")
                            ?.substringAfter(' ')] ?: throw Fail("Unauthenticated", 401))
                    }
                }
            } catch (e: Fail) {
                code = e.code
                envelope(false, e.message!!, JSONObject())
            } catch (e: Exception) {
                code = 500
                envelope(false, e.toString(), JSONObject())
            }
        }
        val bytes = answer.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** JSON body, or multipart/form-data: fields into the JSON object, file parts into [files]. */
    private fun readBody(ex: HttpExchange, files: MutableMap<String, ByteArray>): JSONObject {
        val bytes = ex.requestBody.readBytes()
        val contentType = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (!contentType.contains("multipart/form-data"))
            return if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes, Charsets.UTF_8))
        val body = JSONObject()
        val boundary = contentType.substringAfter("boundary=").substringBefore(';').trim('"')
        for (part in String(bytes, Charsets.ISO_8859_1).split("--$boundary")) {
            val at = part.indexOf("\r\n\r\n")
            if (at < 0) continue
            val head = part.substring(0, at)
            val content = part.substring(at + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            if (head.contains("filename=")) files[name] = content else body.put(name, String(content, Charsets.UTF_8))
        }
        return body
    }

    private fun route(path: String, b: JSONObject, files: Map<String, ByteArray>, me: Account): String {
        val p = path.split("/")
        return when {
            path == "profile" -> ok("Profile", "user" to user(me))
            path == "updateProfile" -> updateProfile(me, b)
            path == "roles" -> addRole(me, b)
            path == "" -> addCorporate(me, b, files)
            path == "trucks" -> addTruck(me, b, files)
            path == "trucks/link-driver" -> linkSelf(me, b)
            path == "trucks/unlink-driver" -> {
                val t = trucks.find { it.driver === me } ?: throw Fail("You are not linked to any truck")
                t.driver = null
                ok("Unlinked from ${t.fields.getString("registration_number")}")
            }
            p.size == 3 && p[0] == "trucks" -> {
                val t = trucks.find { it.id == p[1] && it.owner === me } ?: throw Fail("Truck not found")
                when (p[2]) {
                    "delete" -> { trucks.remove(t); ok("Truck deleted") }
                    "link-driver" -> linkDriver(t, b)
                    "unlink-driver" -> { t.driver = null; ok("Driver unlinked", "truck" to truckRow(t)) }
                    else -> throw Fail("Not found", 404)
                }
            }
            path == "suppliers/materials" -> {
                if (!me.roles.containsKey("XSUP")) throw Fail("Add the supplier role first")
                me.supplies.addAll(supplyRows(b.optJSONArray("materials") ?: JSONArray()))
                ok("Supplies saved", "materials" to JSONArray(me.supplies))
            }
            p.size == 4 && path.startsWith("suppliers/materials/") && p[3] == "delete" -> {
                if (!me.supplies.removeAll { it.getString("id") == p[2] }) throw Fail("Supply not found")
                ok("Supply deleted", "materials" to JSONArray(me.supplies))
            }
            path == "suppliers" -> {
                val material = b.optString("serviceId") // a material id: the suppliers that sell it
                ok("Suppliers", "suppliers" to JSONArray(each(catalogue.getJSONArray("suppliers")).filter { s ->
                    val sold = s.getJSONArray("materials")
                    material.isBlank() || (0 until sold.length()).any { sold.getString(it) == material }
                }.map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("location", it.getString("location")) }))
            }
            path == "sellings" -> ok("Loads", "loadRequests" to JSONArray(sellings.filter { it.driver === me }.map { it.row }))
            path == "deliveries" -> ok("Deliveries", "loadRequests" to JSONArray(sellings.filter { it.driver === me && it.order != null }.map { it.row }))
            path == "sellings/register" -> registerLoad(me, b)
            path == "sellings/cancel" -> {
                val s = mySelling(me, b.optString("id"))
                if (s.row.getInt("status_id") != 1) throw Fail("Only a registered load can be cancelled")
                setStatus(s, 2)
                ok("Load cancelled", "status_id" to 2, "loadRequest" to s.row)
            }
            path == "orders" || path == "orders/deliveries" ->
                ok("Orders", "orders" to JSONArray(orders.filter { it.client === me }.map(::orderRow)))
            path == "orders/estimate" -> ok("Estimate", "estimate" to (cost(b)?.let { String.format(Locale.US, "%,.2f", it) } ?: "Call for a quote"))
            path == "orders/create" -> createOrder(me, b)
            p.size == 3 && p[0] == "orders" && p[2] == "deliver" -> deliver(me, p[1])
            p.size == 3 && p[0] == "orders" && p[2] == "complete" -> {
                val s = mySelling(me, p[1])
                val o = s.order
                if (o == null || s.row.getInt("status_id") != 3) throw Fail("This load is not being delivered")
                if (b.optString("otp").trim() != o.otp) throw Fail("Invalid OTP")
                s.row.put("questionnaire", b.optString("questionnaire"))
                setStatus(s, 4)
                if (o.loads.all { it.row.getInt("status_id") == 4 }) o.statusId = 3
                ok("Delivery completed", "status_id" to 4, "loadRequest" to s.row)
            }
            path == "wallet/balance" -> ok("Balance", "balance" to money(me.balance))
            path == "wallet/transactions" -> ok("Transactions", "transactions" to JSONArray(me.transactions))
            path == "wallet/load" -> {
                val amount = amount(b)
                if (b.optString("phoneNumber").isBlank()) throw Fail("The phone number is required")
                val id = newId()
                topUps[id] = TopUp(me, amount, b.optString("phoneNumber"))
                ok("Complete the payment of ${money(amount)}", "top_up" to JSONObject().put("amount", money(amount))
                    .put("url", "http://127.0.0.1:${server!!.address.port}/api/pay/$id"))
            }
            path == "wallet/withdraw" -> {
                val amount = amount(b)
                if (amount > me.balance) throw Fail("Insufficient balance: you have ${money(me.balance)}")
                move(me, -amount, "Withdrawal")
                ok("Withdrawal successful", "balance" to money(me.balance))
            }
            path == "addresses" -> ok("Sites", "sites" to catalogue.getJSONArray("sites"))
            path == "addresses/transport" -> ok("Locations", "locations" to catalogue.getJSONArray("locations"))
            path == "saccos" -> ok("Saccos", "saccos" to catalogue.getJSONArray("saccos"))
            path == "materials/types" -> ok("Material types", "materialTypes" to JSONArray(each(catalogue.getJSONArray("materialTypes")).map(::idName)))
            path == "materials/list" -> {
                val t = each(catalogue.getJSONArray("materialTypes")).find { it.getString("id") == b.optString("id") }
                    ?: throw Fail("Unknown material type ${b.optString("id")}")
                ok("Materials", "materials" to JSONArray(each(t.getJSONArray("materials")).map(::idName)),
                    "materialType" to JSONArray().put(idName(t)))
            }
            p.size == 2 && p[0] == "materials" -> {
                val m = material(p[1]).second
                ok("Material", "materialItem" to idName(m).put("details", m.getJSONArray("details"))
                    .put("classes", m.getJSONArray("classes")).put("units", m.getJSONArray("units")))
            }
            else -> throw Fail("Not found", 404)
        }
    }

    private fun signup(b: JSONObject): String {
        need(b, "fname", "lname", "id_no", "email", "phone", "password", "password_confirmation")
        if (b.optString("password") != b.optString("password_confirmation")) throw Fail("The password confirmation does not match")
        checkUnique(null, b.optString("email"), b.optString("phone"))
        val a = Account(b.optString("fname").trim(), b.optString("lname").trim(), b.optString("phone").trim(),
            b.optString("email").trim(), b.optString("password"))
        a.roles["XIND"] = JSONObject()
        accounts.add(a)
        return ok("Account created successfully", "user" to user(a))
    }

    private fun login(b: JSONObject): String {
        if (b.optString("grant_type") != "password") throw Fail("Unsupported grant type")
        val name = b.optString("username").trim()
        val a = accounts.find { (it.email.equals(name, true) || samePhone(it.phone, name)) && it.password == b.optString("password") }
            ?: throw Fail("Invalid username or password")
        val token = token()
        tokens[token] = a
        return ok("Logged in", "token_type" to "Bearer", "access_token" to token, "refresh_token" to token())
    }

    private fun updateProfile(me: Account, b: JSONObject): String {
        need(b, "name", "mobile", "email")
        checkUnique(me, b.optString("email"), b.optString("mobile"))
        val name = b.optString("name").trim()
        me.fname = name.substringBefore(' ')
        me.lname = name.substringAfter(' ', "").trim()
        me.phone = b.optString("mobile").trim()
        me.email = b.optString("email").trim()
        return ok("Profile updated", "user" to user(me))
    }

    private fun addRole(me: Account, b: JSONObject): String {
        val code = b.optString("role_id")
        val fields = mapOf("XDRI" to arrayOf("competence_number", "truck_registration", "sacco_number"),
            "XSUP" to arrayOf("name", "kra_pin"), "XTON" to arrayOf("sacco_member_number", "sacco", "kra_pin"))[code]
            ?: throw Fail("Unknown role $code")
        need(b, *fields)
        if (me.roles.containsKey(code)) throw Fail("You already have the ${ROLE_NAMES[code]} role")
        if (code == "XDRI" && each(catalogue.getJSONArray("saccos")).none { it.getString("id") == b.optString("sacco_number") })
            throw Fail("Select a sacco")
        if (code == "XSUP") me.supplies.addAll(supplyRows(b.optJSONArray("materials") ?: JSONArray()))
        me.roles[code] = JSONObject().apply { fields.forEach { put(it, b.optString(it).trim()) } }
        return ok("Role added successfully")
    }

    private fun addCorporate(me: Account, b: JSONObject, files: Map<String, ByteArray>): String {
        need(b, "input1", "input2", "input3", "input4", "input5")
        val certificate = files["certificate_file"] ?: throw Fail("Attach the certificate of incorporation")
        if (me.roles.containsKey("XCOR")) throw Fail("You already have the Corporate Client role")
        me.documents["certificate_file"] = certificate
        me.roles["XCOR"] = JSONObject().put("first_name", b.optString("input1")).put("last_name", b.optString("input2"))
            .put("client_name", b.optString("input3")).put("kra_pin", b.optString("input4")).put("id_number", b.optString("input5"))
        return ok("Role added successfully")
    }

    private fun addTruck(me: Account, b: JSONObject, files: Map<String, ByteArray>): String {
        if (!me.roles.containsKey("XTON")) throw Fail("Add the truck owner role first")
        need(b, "registration_number", "make_model")
        val tonnes = TONNES.getOrNull((b.optString("tonnage").toIntOrNull() ?: 0) - 1) ?: throw Fail("Select the tonnage")
        val logbook = files["logbook_file"] ?: throw Fail("Attach the logbook")
        val registration = b.optString("registration_number").trim()
        if (trucks.any { plate(it.fields.getString("registration_number")) == plate(registration) })
            throw Fail("A truck with registration $registration already exists")
        val fields = JSONObject()
        for (k in listOf("registration_number", "make_model", "body_type", "floor_area", "max_volume", "expiry_date", "permit_number"))
            fields.put(k, b.optString(k).trim())
        fields.put("tonnage", JSONObject().put("id", b.optString("tonnage")).put("value", "$tonnes Tonnes"))
        val t = Truck(newId(), me, fields, logbook)
        trucks.add(t)
        return ok("Truck added successfully", "truck" to truckRow(t))
    }

    private fun linkDriver(t: Truck, b: JSONObject): String {
        val phone = b.optString("driver_phone")
        val driver = accounts.find { samePhone(it.phone, phone) } ?: throw Fail("No driver with phone number $phone")
        trucks.filter { it.driver === driver }.forEach { it.driver = null }
        t.driver = driver
        return ok("Driver linked", "truck" to truckRow(t))
    }

    private fun linkSelf(me: Account, b: JSONObject): String {
        if (!me.roles.containsKey("XDRI")) throw Fail("Add the driver role first")
        need(b, "registration_number")
        val registration = b.optString("registration_number")
        val t = trucks.find { plate(it.fields.getString("registration_number")) == plate(registration) }
            ?: throw Fail("No truck with registration $registration")
        if (t.driver != null && t.driver !== me) throw Fail("Truck $registration already has a driver")
        trucks.filter { it.driver === me }.forEach { it.driver = null }
        t.driver = me
        return ok("Truck linked", "truck" to truckRow(t))
    }

    private fun registerLoad(me: Account, b: JSONObject): String {
        if (!me.roles.containsKey("XDRI")) throw Fail("Add the driver role first")
        if (sellings.any { it.driver === me && it.row.getInt("status_id") in listOf(1, 3) }) throw Fail("You already have an active load")
        val (type, m) = material(b.optString("material_item"))
        quantity(b.optString("material_quantity"))
        val supplierId = b.optString("supplier_id").ifBlank { "0" }
        val supplier = if (supplierId == "0") "Self" else each(catalogue.getJSONArray("suppliers"))
            .find { it.getString("id") == supplierId }?.getString("name") ?: throw Fail("Unknown supplier $supplierId")
        val s = Selling(newId(), me, JSONObject())
        s.row.put("id", s.id).put("material_type", type.getString("name")).put("material_item", m.getString("name"))
            .put("material_detail", option(m, "details", b.optString("material_detail"))?.getString("name") ?: "")
            .put("material_class", option(m, "classes", b.optString("material_class"))?.getString("name") ?: "")
            .put("material_unit", option(m, "units", b.optString("material_unit"))?.getString("name") ?: "")
            .put("material_quantity", b.optString("material_quantity").trim()).put("supplier", supplier)
            .put("driver_location", b.optString("driver_location")).put("date", now()).put("extras", JSONObject())
        setStatus(s, 1)
        sellings.add(0, s)
        return ok("Load registered", "loadRequest" to s.row)
    }

    private fun createOrder(me: Account, b: JSONObject): String {
        val total = cost(b) ?: throw Fail("Call for a quote")
        // Buy's address keys: the site is clientLocation; for transport ("3") it is the drop-off.
        val key = if (b.optString("selectedServiceId") == "3") "clientDropOff" else "clientLocation"
        val site = b.optString(key).trim()
        if (!Regex("-?\\d+(\\.\\d+)?,-?\\d+(\\.\\d+)?").matches(site)) throw Fail("Select the delivery address")
        val known = (each(catalogue.getJSONArray("sites")) + each(catalogue.getJSONArray("locations"))).find { it.getString("id") == site }
        val (type, m) = material(b.optString("selectedMaterialId"))
        val o = Order(newId(), me, JSONObject(), String.format(Locale.US, "%04d", random.nextInt(10000)))
        o.row.put("id", o.id).put("order_id", o.id).put("date", now())
            .put("material_type", type.getString("name")).put("material_item", m.getString("name"))
            .put("material_detail", option(m, "details", b.optString("selectedDetailId"))?.getString("name") ?: "")
            .put("material_class", option(m, "classes", b.optString("selectedClassesId"))?.getString("name") ?: "")
            .put("material_unit", option(m, "units", b.optString("selectedUnitId"))?.getString("name") ?: "")
            .put("material_quantity", b.optString("enteredUnitFigure").trim()).put("quote", money(total))
            .put("description", b.optString("materialDescription")).put("site_location", site)
            .put("site_name", b.optString(key + "Name").ifBlank { known?.getString("name") ?: "" })
            .put("site_area", b.optString(key + "Area").ifBlank { known?.getString("area") ?: "" })
        orders.add(0, o)
        return ok("Order created successfully", "order" to orderRow(o))
    }

    private fun deliver(me: Account, orderId: String): String {
        val o = orders.find { it.id == orderId } ?: throw Fail("Order not found")
        if (o.statusId == 3) throw Fail("This order has already been delivered")
        val s = sellings.find { it.driver === me && it.row.getInt("status_id") == 1 }
            ?: throw Fail("Register a load before accepting an order")
        s.order = o
        o.loads.add(s)
        o.statusId = 2
        setStatus(s, 3)
        s.row.put("quote", o.row.getString("quote")).put("extras", JSONObject().put("order_id", o.id)
            .put("order_estimate", o.row.getString("quote")).put("client_name", o.client.fullName)
            .put("site_area", o.row.getString("site_area")).put("site_name", o.row.getString("site_name"))
            .put("client_phone", o.client.phone).put("site_location", o.row.getString("site_location")))
        return ok("Order accepted", "loadRequest" to s.row)
    }

    private fun user(a: Account) = JSONObject().put("fname", a.fname).put("lname", a.lname).put("phone", a.phone)
        .put("email", a.email).put("roles", JSONArray(a.roles.map { (code, form) ->
            val details = JSONObject(form.toString())
            when (code) {
                "XSUP" -> details.put("materials", JSONArray(a.supplies))
                "XTON" -> details.put("trucks", JSONArray(trucks.filter { it.owner === a }.map(::truckRow)))
                "XDRI" -> details.put("truck", trucks.find { it.driver === a }?.let(::truckRow) ?: JSONObject())
            }
            JSONObject().put("code", code).put("name", ROLE_NAMES[code]).put("status", "Active").put("details", details)
        }))

    private fun truckRow(t: Truck): JSONObject = JSONObject(t.fields.toString()).put("id", t.id).put("status", "Active")
        .put("driver", t.driver?.let { JSONObject().put("fname", it.fname).put("name", it.fullName).put("phone", it.phone) } ?: JSONObject())

    private fun orderRow(o: Order): JSONObject = JSONObject(o.row.toString()).put("order_status_id", o.statusId)
        .put("order_status", ORDER_STATUS[o.statusId]).put("status", ORDER_STATUS[o.statusId])
        .put("deliveries", JSONArray(o.loads.map { s ->
            JSONObject().put("otp", o.otp).put("load_id", s.id).put("driver_name", s.driver.fullName)
                .put("load_status", if (s.row.getInt("status_id") == 4) "Delivered" else "Accepted")
                .put("driver_phone", s.driver.phone).put("load_quantity", s.row.getString("material_quantity"))
                .put("truck_registration_number", trucks.find { it.driver === s.driver }?.fields?.getString("registration_number") ?: "")
                .put("cid", "${o.id}_${s.id}")
        }))

    /** Supply rows for {material_item_id, material_detail_id, material_class_id, material_location}; all checked first. */
    private fun supplyRows(list: JSONArray): List<JSONObject> = each(list).map { s ->
        val (type, m) = material(s.optString("material_item_id"))
        need(s, "material_location")
        JSONObject().put("id", newId()).put("item", m.getString("name"))
            .put("detail", option(m, "details", s.optString("material_detail_id"))?.getString("name") ?: "")
            .put("location", s.optString("material_location").trim()).put("type", type.getString("name"))
            .put("type_id", m.getString("id")).put("detail_id", s.optString("material_detail_id"))
            .put("class_id", s.optString("material_class_id").also { option(m, "classes", it) })
    }

    /** Price per unit (the class's, else the detail's, else the material's) times the quantity; null without a price. */
    private fun cost(b: JSONObject): Double? {
        val m = material(b.optString("selectedMaterialId")).second
        val quantity = quantity(b.optString("enteredUnitFigure"))
        val priced = listOfNotNull(option(m, "classes", b.optString("selectedClassesId")),
            option(m, "details", b.optString("selectedDetailId")), m).firstOrNull { it.has("price") }
        return priced?.let { it.getDouble("price") * quantity }
    }

    private fun material(id: String): Pair<JSONObject, JSONObject> {
        for (t in each(catalogue.getJSONArray("materialTypes")))
            for (m in each(t.getJSONArray("materials"))) if (m.getString("id") == id) return t to m
        throw Fail("Unknown material $id")
    }

    private fun option(m: JSONObject, list: String, id: String): JSONObject? =
        if (id.isBlank()) null else each(m.getJSONArray(list)).find { it.getString("id") == id }
            ?: throw Fail("Unknown ${list.dropLast(if (list == "classes") 2 else 1)} $id")

    private fun mySelling(me: Account, id: String) = sellings.find { it.id == id && it.driver === me } ?: throw Fail("Load not found")

    private fun setStatus(s: Selling, id: Int) {
        s.row.put("status_id", id).put("status", LOAD_STATUS[id])
    }

    private fun move(a: Account, amount: Double, description: String) {
        a.balance += amount
        a.transactions.add(0, JSONObject().put("description", description).put("amount", money(amount)).put("date", now()))
    }

    /** Pays the pending top-up whose pay page ends in [id]: for a test's own use, never reached over HTTP. */
    fun payTopUp(id: String) = synchronized(lock) {
        val t = topUps[id]?.takeIf { !it.paid } ?: error("No pending top-up $id")
        t.paid = true
        move(t.account, t.amount, "Deposit from ${t.phone}")
    }

    private fun payPage(t: TopUp): String =
        "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Wallet top-up</title></head>" +
            "<body><h3>Wallet top-up</h3><p>Amount: KES ${money(t.amount)}</p><p>Status: ${if (t.paid) "paid" else "unpaid"}</p>" +
            "<button id=\"pay\" onclick=\"Dralelix.completeTransaction('${if (t.paid) "success" else "unpaid"}')\">" +
            "Pay KES ${money(t.amount)}</button></body></html>"

    private fun checkUnique(me: Account?, email: String, phone: String) {
        if (accounts.any { it !== me && it.email.equals(email.trim(), true) }) throw Fail("The email has already been taken")
        if (accounts.any { it !== me && samePhone(it.phone, phone) }) throw Fail("The phone has already been taken")
    }

    private fun need(b: JSONObject, vararg keys: String) = keys.forEach {
        if (b.optString(it).isBlank()) throw Fail("The ${it.replace('_', ' ')} field is required")
    }

    private fun samePhone(a: String, b: String): Boolean {
        val x = a.filter(Char::isDigit)
        val y = b.filter(Char::isDigit)
        return x.length >= 9 && y.length >= 9 && x.takeLast(9) == y.takeLast(9)
    }

    private fun quantity(s: String) = s.trim().toDoubleOrNull()?.takeIf { it > 0 } ?: throw Fail("Enter a valid quantity")
    private fun amount(b: JSONObject) = b.optString("amount").trim().toDoubleOrNull()?.takeIf { it > 0 } ?: throw Fail("Enter a valid amount")
    private fun plate(s: String) = s.replace(" ", "").uppercase()
    private fun money(v: Double) = String.format(Locale.US, "%.2f", v)
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
    private fun newId() = (++lastId).toString()
    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun idName(o: JSONObject) = JSONObject().put("id", o.getString("id")).put("name", o.getString("name"))
    private fun each(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    private fun ok(message: String, vararg data: Pair<String, Any>) =
        envelope(true, message, JSONObject().apply { data.forEach { put(it.first, it.second) } })

    private fun envelope(success: Boolean, message: String, data: JSONObject): String =
        JSONObject().put("success", success).put("message", message)
            .put("data", if (success) data else data.put("message", message)).toString()
}

fun main() {
    Backend.start()
    println("Backend listening on http://127.0.0.1:8765/api/")
    Thread.currentThread().join()
}
