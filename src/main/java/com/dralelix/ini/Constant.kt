/*
 * Holds the app's process-wide state and helpers in the single object Constant.App: shared
 * selections, the Ion network layer, the DataStore cache, roles, the session and UI helpers. A
 * read runs through fetchApplicationData. The type's cached rows go to whileFetching, then a POST
 * goes to server_url plus the type's path. The answer is parsed into AppData, a good answer
 * replaces the type's cached table, and doneFetching runs on the UI thread. keep records the
 * application context and the last activity on nearly every call, which showToast and showLoading
 * rely on.
 */
package com.dralelix.ini

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dralelix.R
import com.dralelix.actions.FetchEvents
import com.dralelix.actions.LocationUpdate
import com.dralelix.actions.RefreshEvent
import com.dralelix.helper.Alert
import com.dralelix.helper.Authenticate
import com.dralelix.helper.Communicator
import com.dralelix.helper.FileUpload
import com.dralelix.helper.OnFinishProcess
import com.dralelix.old.SessionManager
import com.google.gson.JsonParser
import com.jallebex.twirrylibrary.database.collectors.DataStore
import com.jallebex.twirrylibrary.database.collectors.InsertQuery
import com.jallebex.twirrylibrary.database.finalizers.Insert
import com.kaopiz.kprogresshud.KProgressHUD
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.builder.Builders
import java.text.DecimalFormat
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Constant itself has no members; everything lives in the nested object App, so callers write
 * Constant.App.
 */
class Constant {
    object App {
        // general_table codes: the active role and the class data
        const val ROLE_CODE = "000001"
        const val CLASS_DATA_CODE = "000004"
        /**
         * Table shared by the role row and the class-data row, told apart by their code column.
         */
        const val GENERAL_TABLE = "general_table"
        // saveData/getData rows {key, value}
        private const val DATA_TABLE = "data_table"
        // setLastRequestTime rows {table, time}
        private const val REQUEST_TABLE = "request_time"
        /**
         * The message of an AppData built from no answer or from text that isn't JSON.
         */
        private const val NO_ANSWER = "Could not reach the server"

        /**
         * The signed-in user's JSON; logoutUser resets it to an empty object.
         */
        var user = JSONObject()
        /**
         * Set by the screen that wants fixes; check isLocationUpdateInitialized before reading it,
         * as GPSTrack does.
         */
        lateinit var locationUpdate: LocationUpdate
        lateinit var notificationManager: NotificationManager
        var documentPath = ""
        // On, so the driver's tracking starts
        var trackMe = true
        // Set while the re-login prompt is open
        var shown = false
        var invalidAttempts = 0
        var otherInfoId = ""
        // The material whose suppliers SUPPLIERS fetches
        var serviceId = ""
        var withdrawAmount = ""

        /**
         * The order form's state. Buy fills it, ESTIMATE and SUBMIT_BUY send it as the body when
         * no params are given, and getAddresses reads its service id.
         */
        var selectedBuyData = JSONObject()

        /**
         * Names of the selected service and material that Buy shows; clearSelection empties both.
         */
        var productSelected = JSONObject()

        /**
         * JvmName renames the property's getter and setter so they don't clash on the JVM with the
         * getCommunicator and setCommunicator functions below, which have the same signatures.
         */
        @get:JvmName("communicatorGet")
        @set:JvmName("communicatorSet")
        lateinit var communicator: Communicator

        /**
         * The non-null assertion throws a NullPointerException if the accessor yields null.
         */
        fun getCommunicator(): Communicator = CommunicatorAccessor().get()!!

        fun setCommunicator(communicator: Communicator) {
            CommunicatorAccessor().set(communicator)
        }

        /**
         * True once communicator has been assigned by any route; reading it earlier throws.
         */
        fun isCommunicatorInitialized(): Boolean = ::communicator.isInitialized

        fun isLocationUpdateInitialized(): Boolean = ::locationUpdate.isInitialized

        /**
         * The two address lists getAddresses picks between, each replaced whole by its setter.
         */
        private var addresses = JSONArray()
        private var addressesTransport = JSONArray()

        // The application context (toasts) and the last activity handed to App (the loading HUD)
        private var appContext: Context? = null
        /**
         * screen is only ever an Activity. progress is the HUD created for progressScreen, which
         * lets showLoading notice when the current screen has changed.
         */
        private var screen: Context? = null
        private var progress: KProgressHUD? = null
        private var progressScreen: Context? = null

        /**
         * path is appended to server_url. rows, when set, names the key in the answer's data whose
         * value is cached in the table getTable gives; WALLET_TRANSACTIONS, for example, caches
         * data.transactions in "wallet_transactions". Types without rows are never cached by
         * cacheAnswer.
         */
        enum class Type(val path: String, val rows: String? = null) {
            PROFILE("profile", "user"),
            DELIVERIES("deliveries", "loadRequests"),
            SELLINGS("sellings", "loadRequests"),
            ORDERS("orders", "orders"),
            BALANCE("wallet/balance", "balance"),
            WALLET_TRANSACTIONS("wallet/transactions", "transactions"),
            ADDRESSES("addresses", "sites"),
            ADDRESSES_TRANSPORT("addresses/transport", "locations"),
            TYPES("materials/types", "materialTypes"),
            /**
             * SUB is never cached by cacheAnswer; fetchApplicationData routes it through
             * FetchCallback instead.
             */
            SUB("materials/list"),
            SUBMIT_ROLE("roles"),
            SUBMIT_SELL("sellings/register"),
            SUBMIT_BUY("orders/create"),
            ESTIMATE("orders/estimate"),
            SUPPLIERS("suppliers", "suppliers"),
            SACCOS("saccos", "saccos"),
            CANCEL_LOAD("sellings/cancel"),
            LOGIN("auth/login"),
            // Cache table of the material items only
            OTHER_PRODUCT_INFO("")
        }

        /**
         * Each code is compared with a role's "code" in the server's role lists; getRole maps a
         * code back and falls back to INDIVIDUAL_CLIENT for unknown ones.
         */
        enum class Roles(val code: String) {
            INDIVIDUAL_CLIENT("XIND"),
            CORPORATE_CLIENT("XCOR"),
            SUPPLIER("XSUP"),
            TRUCK_OWNER("XTON"),
            DRIVER("XDRI")
        }

        /**
         * The constant's name is sent as the HTTP verb, e.g. "POST".
         */
        enum class Method { GET, POST }

        /**
         * The server's answer {success, message, data}. No answer, or one that isn't JSON, is a
         * failed one; a failed one also carries its message in data.
         */
        class AppData(s: String?) {
            val data: JSONObject
            val message: String
            val isSuccessful: Boolean

            /**
             * An AppData for no answer at all: a failure carrying NO_ANSWER.
             */
            constructor() : this(null)

            /**
             * Worked cases: null gives a failure with NO_ANSWER, and "oops" fails to parse and
             * gives the same. {"success":true,"data":{"id":1}} gives a success with message "" and
             * that data. {"success":false,"message":"Bad"} gives a failure whose data becomes
             * {"message":"Bad"}.
             */
            init {
                var data = JSONObject()
                var message = NO_ANSWER
                var success = false
                if (s != null) {
                    try {
                        val answer = JSONObject(s)
                        // A missing success field counts as failure, and a missing message gives
                        // "".
                        success = answer.optBoolean("success", false)
                        message = answer.optString("message", "")
                        // A data field that is missing or isn't an object becomes an empty object.
                        data = answer.optJSONObject("data") ?: JSONObject()
                    } catch (e: JSONException) {
                        message = NO_ANSWER
                    }
                }
                if (!success && !data.has("message")) data.put("message", message)
                this.data = data
                this.message = message
                this.isSuccessful = success
            }
        }

        /**
         * appContext is always the application context, which outlives every screen. screen
         * changes only for activities, so a service context leaves the last activity in place.
         */
        private fun keep(context: Context) {
            appContext = context.applicationContext
            if (context is Activity) screen = context
        }

        // ---- Network

        fun connect(context: AppCompatActivity, method: Method, path: String): Builders.Any.B {
            keep(context)
            // Every request sends an Authorization header built from the handshake prefs: "Bearer
            // abc" for a stored token "abc", or "Bearer " followed by nothing when none is stored.
            // The URL is server_url plus path, e.g. plus "orders/estimate".
            val handshake = context.getSharedPreferences("handshake", Context.MODE_PRIVATE)
            val tokenType = handshake.getString("tokenType", "Bearer")
            val accessToken = handshake.getString("accessToken", "")
            return Ion.with(context)
                .load(method.name, context.getString(R.string.server_url) + path)
                .setHeader("Authorization", "$tokenType $accessToken")
                .onHeaders(ConnectHeadersCallback(context))
        }

        /**
         * Reads the whole answer as text and leaves the rest to ProcessInfoCallback with onFinish.
         */
        fun processInfo(request: Builders.Any.F, onFinish: OnFinishProcess) {
            request.asString().setCallback(ProcessInfoCallback(onFinish))
        }

        /**
         * Ion's JSON body takes a Gson JsonObject, so the org.json object is converted through its
         * text.
         */
        private fun json(data: JSONObject) = JsonParser().parse(data.toString()).asJsonObject

        /**
         * whileFetching gets the rows cached for the type at once, doneFetching the answer on the
         * UI thread. Every good answer is cached (the type's rows replaced), whatever refresh and
         * cached say: later reads (setSelection, profileIsAvailable, the offline cache) need the
         * rows, and the submits with refresh = false must still be sent.
         */
        fun fetchApplicationData(
            type: Type,
            events: FetchEvents,
            context: AppCompatActivity,
            refresh: Boolean = true,
            params: JSONObject? = null,
            cached: Boolean = true
        ) {
            keep(context)
            // The cached rows reach whileFetching before the request is even built.
            events.whileFetching(
                if (type == Type.SUB && params != null) {
                    // A SUB fetch's cache is its material type's materials
                    val rows = Ref.ObjectRef<JSONArray?>()
                    // Only SUB with params reads a filtered cache: params {"id":"2"} yields the
                    // materials whose serviceType is "2".
                    dataStore(context).read().where("serviceType", params.optString("id"))
                        .fromTable(getTable(type)).asJSONArray().execute(DbDataRead(rows))
                    rows.element ?: JSONArray()
                } else getDbData(context, type)
            )

            // params always wins. Otherwise SUPPLIERS sends {"serviceId": serviceId}, SUBMIT_BUY
            // and ESTIMATE send selectedBuyData, and every other type sends {}.
            val body = params ?: when (type) {
                Type.SUPPLIERS -> JSONObject().put("serviceId", serviceId)
                Type.SUBMIT_BUY, Type.ESTIMATE -> selectedBuyData
                else -> JSONObject()
            }
            // Every type is sent as a POST, reads included.
            val request = connect(context, Method.POST, type.path).setJsonObjectBody(json(body))

            if (type == Type.SUB) {
                // The stamp's insert raises the flag that lets FetchCallback fetch each material.
                val fetch = Ref.BooleanRef()
                setLastRequestTime(context, getTable(type), DataTypeInsert(fetch))
                request.asString().setCallback(FetchCallback(events, fetch, context, type))
            } else {
                // A good answer is cached before doneFetching is queued on the UI thread; a failed
                // one leaves the cache as it was.
                processInfo(request, object : OnFinishProcess {
                    override fun result(appData: AppData) {
                        if (appData.isSuccessful) cacheAnswer(context, type, appData.data)
                        context.runOnUiThread { events.doneFetching(appData.isSuccessful, appData) }
                    }
                })
            }
        }

        /**
         * The answer's rows replace the type's cached rows: a list as it is, an object (the user)
         * or a value (the balance) as one row.
         */
        private fun cacheAnswer(context: AppCompatActivity, type: Type, data: JSONObject) {
            // Examples: PROFILE answering {"user":{...}} caches that object as one row, BALANCE
            // answering {"balance":1200} caches [{"balance":1200}], and a list is cached row for
            // row. A type without rows, or an answer lacking the key, returns before anything is
            // emptied, so the old rows stay.
            val key = type.rows ?: return
            val rows = when (val value = data.opt(key)) {
                null -> return
                is JSONArray -> value
                is JSONObject -> JSONArray().put(value)
                else -> JSONArray().put(JSONObject().put(key, value))
            }
            // replace = true empties the table first; SetLastRequestTimeInsert is handed to the
            // insert's execute.
            cacheData(rows, context, type, true)
                .intoTable(getTable(type))
                .execute(SetLastRequestTimeInsert(context, type))
        }

        /**
         * Posts data as JSON; refresh is only the form Track calls it with.
         */
        fun pushDataToServer(
            context: AppCompatActivity,
            path: String,
            data: JSONObject,
            events: FetchEvents,
            refresh: Boolean = false
        ) {
            keep(context)
            // Pushes have no cache, so whileFetching always gets an empty array, and their answers
            // are never cached.
            events.whileFetching(JSONArray())
            // The JSON body goes out through PushDataCallback rather than processInfo.
            connect(context, Method.POST, path).setJsonObjectBody(json(data))
                .asString().setCallback(PushDataCallback(events))
        }

        /**
         * Posts data as multipart, the files under their keys.
         */
        fun pushDataToServer(
            context: AppCompatActivity,
            path: String,
            data: JSONObject,
            files: ArrayList<FileUpload>,
            events: FetchEvents
        ) {
            keep(context)
            events.whileFetching(JSONArray())
            var request = connect(context, Method.POST, path).setMultipartContentType("multipart/form-data")
            // Each value is sent as its toString text, e.g. 5 as "5" and a nested object as its
            // JSON; the files follow under their own keys.
            for (key in data.keys()) request = request.setMultipartParameter(key, data.get(key).toString())
            for (file in files) request = request.setMultipartFile(file.fileKey, file.file)
            processInfo(request, PushDataResult(events))
        }

        // ---- Local store

        fun dataStore(context: Context): DataStore {
            // A fresh DataStore on every call, and the context is kept here as at every entry
            // point.
            keep(context)
            return DataStore(context)
        }

        /**
         * Type.ADDRESSES_TRANSPORT, for example, uses the table "addresses_transport".
         */
        fun getTable(type: Type): String = type.name.lowercase()

        /**
         * Reads the class-data row of GENERAL_TABLE; with none stored the result is an empty
         * object, not null.
         */
        fun getAppData(context: Context): JSONObject {
            val appData = Ref.ObjectRef<JSONObject?>()
            dataStore(context).read().where("code", CLASS_DATA_CODE).fromTable(GENERAL_TABLE)
                .asJSONArray().execute(AppDataRead(appData))
            return appData.element ?: JSONObject()
        }

        fun saveClassData(context: Context, data: JSONObject) {
            val store = dataStore(context)
            // The existing class-data row is read first, and ClassDataRead gets both the store and
            // the new data.
            store.read().where("code", CLASS_DATA_CODE).fromTable(GENERAL_TABLE)
                .asJSONArray().execute(ClassDataRead(store, data))
        }

        /**
         * With no role row stored, the user counts as an individual client.
         */
        fun activeRole(context: Context): Roles {
            val role = Ref.ObjectRef<Roles?>()
            dataStore(context).read().where("code", ROLE_CODE).fromTable(GENERAL_TABLE)
                .asJSONArray().execute(ActiveRoleRead(role))
            return role.element ?: Roles.INDIVIDUAL_CLIENT
        }

        /**
         * Stores the active role, and the class data with its summary redone for that role.
         */
        fun setRole(context: Context, code: String, classData: JSONObject) {
            // The old role row is deleted, and RoleDelete is given the new code.
            dataStore(context).delete().where("code", ROLE_CODE).fromTable(GENERAL_TABLE)
                .execute(RoleDelete(code, context))
            // The truck list is taken from the truck-owner entry of roles, if there is one. A
            // later duplicate entry overrides an earlier one, and a missing details or trucks
            // field gives no trucks.
            var vehicles = JSONArray()
            val roles = classData.optJSONArray("roles") ?: JSONArray()
            for (i in 0 until roles.length()) {
                val role = roles.getJSONObject(i)
                if (role.optString("code") == Roles.TRUCK_OWNER.code) {
                    vehicles = role.optJSONObject("details")?.optJSONArray("trucks") ?: JSONArray()
                }
            }
            // The summary counts the cached ORDERS and DELIVERIES rows, so it is only as current
            // as that cache.
            classData.put(
                "summary",
                getSummary(context, getDbData(context, Type.ORDERS), getDbData(context, Type.DELIVERIES), vehicles)
            )
            saveClassData(context, classData)
        }

        fun saveData(context: Context, key: String, value: String) {
            val store = dataStore(context)
            // Deleting the key's row before inserting replaces its value instead of adding a
            // second row.
            store.delete().where("key", key).fromTable(DATA_TABLE).execute(DataDelete())
            store.insert(JSONObject().put("key", key).put("value", value)).intoTable(DATA_TABLE)
                .execute(DataInsert())
        }

        /**
         * Adds one row to the type's cached rows.
         */
        fun saveData(context: Context, type: Type, data: JSONObject) {
            // Appends without emptying the table, unlike cacheData with replace.
            dataStore(context).insert(data).intoTable(getTable(type)).execute(DataInsert())
        }

        /**
         * A missing key gives "{}".
         */
        fun getData(context: Context, key: String): String {
            val row = Ref.ObjectRef<JSONObject?>()
            dataStore(context).read().where("key", key).fromTable(DATA_TABLE)
                .asJSONArray().execute(DataRead(row))
            // A row without "value" gives "{}" as well.
            return row.element?.optString("value", "{}") ?: "{}"
        }

        /**
         * Sets each key of data in the type's rows whose whereKey is whereValue.
         */
        fun updateData(context: Context, type: Type, data: JSONObject, whereKey: String, whereValue: String) {
            val update = dataStore(context).update()
            // Each key of data becomes one column assignment, applied only to the rows matching
            // whereKey.
            for (key in data.keys()) update.set(key, data.getString(key))
            update.where(whereKey, whereValue).inTable(getTable(type)).execute(DataUpdate())
        }

        fun getDbData(context: Context, type: Type): JSONArray {
            val rows = Ref.ObjectRef<JSONArray?>()
            // Every row of the type's table; an empty or unread table gives an empty array.
            dataStore(context).readAll().fromTable(getTable(type)).asJSONArray()
                .execute(DbDataRead(rows))
            return rows.element ?: JSONArray()
        }

        /**
         * The type's rows whose column contains the query; an empty query gives them all.
         */
        fun searchDbData(context: Context, type: Type, query: String = "", column: String = "name"): JSONArray {
            val rows = Ref.ObjectRef<JSONArray?>()
            // A non-empty query filters with like on the given column, which defaults to name.
            val read = if (query.isEmpty()) dataStore(context).readAll()
            else dataStore(context).read().like(column, query)
            read.fromTable(getTable(type)).asJSONArray().execute(SearchDbDataRead(rows))
            return rows.element ?: JSONArray()
        }

        /**
         * The insert of data, for the caller's table. With replace the type's cached rows (and
         * those of also) are emptied first.
         */
        fun cacheData(data: JSONArray, context: Context, type: Type, replace: Boolean, also: Type? = null): InsertQuery {
            // Emptying runs at once, before the caller picks a table and executes the insert; the
            // returned query is not yet tied to a table.
            emptyIf(replace, context, type, also)
            return dataStore(context).insert(data)
        }

        fun cacheData(data: JSONObject, context: Context, type: Type, replace: Boolean): InsertQuery {
            emptyIf(replace, context, type, null)
            return dataStore(context).insert(data)
        }

        private fun emptyIf(replace: Boolean, context: Context, type: Type, also: Type?) {
            if (!replace) return
            // also lets a caller empty a second type's table in the same step.
            dataStore(context).delete().fromTable(getTable(type)).execute(EmptyFromDelete())
            if (also != null) dataStore(context).delete().fromTable(getTable(also)).execute(EmptyFromDelete())
        }

        /**
         * Stamps when the table was last fetched.
         */
        fun setLastRequestTime(context: Context, table: String, done: Insert = DataInsert()) {
            val store = dataStore(context)
            // One row per table name: the old stamp is deleted, then the current time in epoch
            // milliseconds is stored as text.
            store.delete().where("table", table).fromTable(REQUEST_TABLE).execute(DataDelete())
            store.insert(JSONObject().put("table", table).put("time", System.currentTimeMillis().toString()))
                .intoTable(REQUEST_TABLE).execute(done)
        }

        fun setAddresses(addresses: JSONArray) {
            this.addresses = addresses
        }

        fun setAddressesTransport(addresses: JSONArray) {
            addressesTransport = addresses
        }

        // The Transport service ("3") lists the transport locations instead of the delivery sites
        fun getAddresses(): JSONArray =
            if (selectedBuyData.optString("selectedServiceId") == "3") addressesTransport else addresses

        /**
         * classData.selection from the cached types, materials (SUB, tagged serviceType) and
         * material items: every material id gets an entry in details, classes and units.
         */
        fun setSelection(types: JSONArray, context: Context): JSONObject {
            // Example: types [{"id":"1","name":"Sand"}] with a cached SUB row
            // {"id":"9","name":"River sand","serviceType":"1"} and no items give services
            // [{"id":"1","name":"Sand"}], materials {"1":[{"id":"9","name":"River sand"}]}, and
            // details, classes and units each {"9":[]}. getString throws for a type without id or
            // name.
            val services = JSONArray()
            // serviceId -> materialId -> {id, name}; a material cached twice is listed once
            val materials = LinkedHashMap<String, LinkedHashMap<String, JSONObject>>()
            for (i in 0 until types.length()) {
                val type = types.getJSONObject(i)
                services.put(JSONObject().put("id", type.getString("id")).put("name", type.getString("name")))
                materials[type.getString("id")] = LinkedHashMap()
            }
            val details = JSONObject()
            val classes = JSONObject()
            val units = JSONObject()
            val sub = getDbData(context, Type.SUB)
            for (i in 0 until sub.length()) {
                val material = sub.getJSONObject(i)
                val id = material.getString("id")
                // getOrPut keeps a material whose serviceType isn't among the types, grouping it
                // under that serviceType, or under "" when it has none.
                materials.getOrPut(material.optString("serviceType")) { LinkedHashMap() }[id] =
                    JSONObject().put("id", id).put("name", material.optString("name"))
                details.put(id, JSONArray())
                classes.put(id, JSONArray())
                units.put(id, JSONArray())
            }
            val items = getDbData(context, Type.OTHER_PRODUCT_INFO)
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val id = item.getString("id")
                // An item's lists replace the empty defaults, and an item missing a list gets [].
                // An item whose id has no cached material still adds entries.
                details.put(id, item.optJSONArray("details") ?: JSONArray())
                classes.put(id, item.optJSONArray("classes") ?: JSONArray())
                units.put(id, item.optJSONArray("units") ?: JSONArray())
            }
            val materialLists = JSONObject()
            // The LinkedHashMaps keep each service's materials in cache order.
            for ((serviceId, list) in materials) materialLists.put(serviceId, JSONArray(list.values))
            return JSONObject()
                .put("services", services)
                .put("materials", materialLists)
                .put("details", details)
                .put("classes", classes)
                .put("units", units)
        }

        /**
         * {label, figure} for the active role: orders for clients and suppliers, deliveries for a
         * driver, trucks for a truck owner.
         */
        fun getSummary(context: Context, orders: JSONArray, deliveries: JSONArray, vehicles: JSONArray): JSONObject {
            val summary = JSONObject()
            when (activeRole(context)) {
                // The figure is the count as text; three deliveries, for example, give "3".
                Roles.DRIVER -> summary.put("label", "Deliveries").put("figure", deliveries.length().toString())
                Roles.TRUCK_OWNER -> summary.put("label", "Trucks").put("figure", vehicles.length().toString())
                else -> summary.put("label", "Orders").put("figure", orders.length().toString())
            }
            return summary
        }

        /**
         * The first n entries: limitTo(2, [a,b,c]) gives [a,b], and an n of 0 or below, or an
         * empty array, gives [].
         */
        fun limitTo(n: Int, array: JSONArray): JSONArray {
            val limited = JSONArray()
            for (i in 0 until minOf(n, array.length())) limited.put(array.get(i))
            return limited
        }

        /**
         * Builds a new array and leaves the input unchanged; an index outside 0 until length gives
         * a full copy.
         */
        fun removedObjectAt(array: JSONArray, index: Int): JSONArray {
            val rest = JSONArray()
            for (i in 0 until array.length()) if (i != index) rest.put(array.get(i))
            return rest
        }

        // ---- Roles

        fun getRole(code: String): Roles =
            Roles.values().firstOrNull { it.code == code } ?: Roles.INDIVIDUAL_CLIENT

        fun roleCode(role: Roles): String = role.code

        /**
         * TRUCK_OWNER, for example, gives "truck owner".
         */
        fun roleName(role: Roles): String = role.name.lowercase().replace("_", " ")

        /**
         * True when any entry's "code" equals code; each entry must be a JSON object or
         * getJSONObject throws.
         */
        fun hasRole(code: String, roles: JSONArray): Boolean {
            for (i in 0 until roles.length()) {
                if (roles.getJSONObject(i).optString("code") == code) return true
            }
            return false
        }

        fun isTheActiveRole(code: String, role: Roles): Boolean = role.code == code

        /**
         * The load*Data reloads: PROFILE (and the role's lists) through the ini events, which call
         * re.doneRefreshing(oldData) once every fetch is back.
         */
        fun loadIndividualData(refresh: Boolean, context: AppCompatActivity, re: RefreshEvent, oldData: JSONObject) {
            // end and fetched start at 0, and the same pair goes to both listeners of this reload;
            // refresh is passed through to each fetch.
            val end = Ref.IntRef()
            val fetched = Ref.IntRef()
            re.startedRefreshing()
            fetchApplicationData(Type.PROFILE, DefaultDataFetch(IndividualRefreshEvent(end, fetched, oldData, re), oldData, context), context, refresh)
            fetchApplicationData(Type.ORDERS, IndividualFetchEvents(end, fetched, oldData, context, re), context, refresh)
        }

        fun loadDriverData(refresh: Boolean, context: AppCompatActivity, re: RefreshEvent, oldData: JSONObject) {
            // Three fetches here share one pair of counters.
            val end = Ref.IntRef()
            val fetched = Ref.IntRef()
            re.startedRefreshing()
            fetchApplicationData(Type.PROFILE, DefaultDataFetch(DriverRefreshEvent(end, fetched, oldData, re), oldData, context), context, refresh)
            fetchApplicationData(Type.DELIVERIES, DriverFetchEvents(end, fetched, oldData, context, re), context, refresh)
            fetchApplicationData(Type.SELLINGS, DriverSellingFetchEvents(end, fetched, oldData, re), context, refresh)
        }

        fun loadSupplierData(refresh: Boolean, context: AppCompatActivity, re: RefreshEvent, oldData: JSONObject) {
            // Only the profile is fetched for a supplier, with a fresh pair of counters.
            re.startedRefreshing()
            fetchApplicationData(Type.PROFILE, DefaultDataFetch(SupplierRefreshEvent(Ref.IntRef(), Ref.IntRef(), oldData, re), oldData, context), context, refresh)
        }

        fun loadTransporterData(refresh: Boolean, context: AppCompatActivity, re: RefreshEvent, oldData: JSONObject) {
            // Same as for a supplier: a single PROFILE fetch with fresh counters.
            re.startedRefreshing()
            fetchApplicationData(Type.PROFILE, DefaultDataFetch(TransporterRefreshEvent(Ref.IntRef(), Ref.IntRef(), oldData, re), oldData, context), context, refresh)
        }

        /**
         * A corporate client is reloaded like an individual one, on the stored class data.
         */
        fun loadCorporateData(refresh: Boolean, context: AppCompatActivity, re: RefreshEvent) {
            // Unlike the other loads, the old data is read from the store here rather than passed
            // in.
            val oldData = getAppData(context)
            re.startedRefreshing()
            fetchApplicationData(Type.PROFILE, DefaultDataFetch(IndividualRefreshEvent(Ref.IntRef(), Ref.IntRef(), oldData, re), oldData, context), context, refresh)
        }

        // ---- Session

        fun userIsNotLoggedIn(context: Context): Boolean {
            keep(context)
            val handshake = context.getSharedPreferences("handshake", Context.MODE_PRIVATE)
            // Signed in only when both marks agree; a SessionManager login with oauth.loggedin
            // false still counts as not logged in.
            return !(SessionManager(context).isLoggedIn && handshake.getBoolean("oauth.loggedin", false))
        }

        /**
         * True once a PROFILE answer has been cached.
         */
        fun profileIsAvailable(context: Context): Boolean = getDbData(context, Type.PROFILE).length() > 0

        /**
         * Clears the session, the handshake prefs and every stored table.
         */
        fun logoutUser(context: Context) {
            SessionManager(context).logoutUser()
            context.getSharedPreferences("handshake", Context.MODE_PRIVATE).edit().clear().apply()
            val store = dataStore(context)
            // Every Type's table is emptied, whether it was ever filled or not, and then the fixed
            // tables.
            for (type in Type.values()) store.delete().fromTable(getTable(type)).execute(EmptyFromDelete())
            for (table in listOf(GENERAL_TABLE, DATA_TABLE, REQUEST_TABLE, "paused_supplies", "rejectedOrders")) {
                store.delete().fromTable(table).execute(EmptyFromDelete())
            }
            user = JSONObject()
        }

        /**
         * The password prompt a 401 opens; ReLoginCancel clears shown when it closes.
         */
        fun AppCompatActivity.reLogin() {
            // reLogin is an extension declared inside App, so it can be called on an activity only
            // where App's members are in scope. shown is set before the dialog exists, and the
            // dialog is built on the UI thread, so a network callback may call this.
            shown = true
            val activity = this
            runOnUiThread {
                val alert = Alert(activity)
                alert.setTitle("Session expired")
                val view = alert.setView(R.layout.popup_password)
                alert.setPositiveBtn("Login", ReLoginClick(activity, view, alert))
                alert.setNegativeBtn("Cancel", ReLoginDismiss(alert))
                alert.onCanceled(ReLoginCancel())
                alert.showAlertDialogue()
            }
        }

        /**
         * Asks for the password; authenticate hears a successful AppData, or a failed one with its
         * message on a wrong password or Cancel.
         */
        fun authenticateUser(authenticate: Authenticate, activity: AppCompatActivity) {
            keep(activity)
            // Both outcomes are pre-built as JSON in AppData's shape, and the Cancel button's
            // listener gets a third, failed "Cancelled" one.
            val success = envelope(true, "Authenticated")
            val error = envelope(false, "Invalid password")
            val alert = Alert(activity)
            alert.setTitle("Enter your password")
            val view = alert.setView(R.layout.popup_password)
            // Not cancelable, so only the two buttons close the prompt.
            alert.setCancelable(false)
            alert.setPositiveBtn("Proceed", AuthenticateClick(view, activity, alert, authenticate, success, error))
            alert.setNegativeBtn("Cancel", AuthenticateSuccessClick(authenticate, envelope(false, "Cancelled"), alert))
            alert.showAlertDialogue()
        }

        /**
         * envelope(false, "Cancelled"), for example, gives
         * {"success":false,"message":"Cancelled","data":{"message":"Cancelled"}}, which AppData
         * reads back as a failure.
         */
        private fun envelope(success: Boolean, message: String): String =
            JSONObject().put("success", success).put("message", message)
                .put("data", JSONObject().put("message", message)).toString()

        // ---- UI helpers

        fun showToast(message: String) {
            // Nothing shows until some call has kept a context. Off the main thread the toast is
            // posted to the main thread, so network callbacks may call this.
            val context = appContext ?: return
            val show = Runnable { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
            if (Looper.myLooper() == Looper.getMainLooper()) show.run()
            else Handler(Looper.getMainLooper()).post(show)
        }

        fun initProgress(context: Context) {
            keep(context)
            // The HUD belongs to this context; showLoading rebuilds it when a different activity
            // becomes current.
            progressScreen = context
            progress = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
        }

        /**
         * Shows the HUD on the last activity App saw, so screens that never called initProgress
         * get one too.
         */
        fun showLoading(message: String, cancellable: Boolean = false) {
            val current = screen
            // Example: initProgress ran on Buy, then Login was kept as screen, so the next call
            // builds a new HUD on Login. With no context kept at all, it returns without showing
            // anything.
            if (progress == null || (current != null && current !== progressScreen)) {
                initProgress(current ?: appContext ?: return)
            }
            progress?.setLabel(message)?.setCancellable(cancellable)?.show()
        }

        fun endLoading() {
            // Dismisses the HUD that App currently holds, if there is one.
            progress?.dismiss()
        }

        /**
         * Returns its own HUD, already shown, which App doesn't track, so the caller must dismiss
         * it; endLoading won't.
         */
        fun load(context: Context, message: String): KProgressHUD {
            keep(context)
            return KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(message)
                .setCancellable(false)
                .show()
        }

        fun showError(context: AppCompatActivity, appData: AppData) {
            keep(context)
            // The alert shows appData.message with a single OK button.
            val alert = Alert(context)
            alert.setTitle("Error")
            alert.setMessage(appData.message)
            alert.setPositiveBtn("OK", ErrorDismiss(alert))
            alert.showAlertDialogue()
        }

        /**
         * "12500" -> "KES 12,500.00"; text that isn't a number ("Call ...") is kept as it is.
         */
        fun asMoney(amount: String): String {
            // Commas are stripped first, so "1,250" gives "KES 1,250.00" and "12.5" gives "KES
            // 12.50"; text that isn't a number gets no prefix.
            return try {
                "KES " + DecimalFormat("#,##0.00").format(amount.replace(",", "").trim().toDouble())
            } catch (e: NumberFormatException) {
                amount
            }
        }

        /**
         * "gps" is the fine location permission; anything else is taken as a permission name.
         */
        fun isPermissionGranted(context: Context, what: String): Boolean {
            val permission = if (what == "gps") Manifest.permission.ACCESS_FINE_LOCATION else what
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * True when either the GPS or the network provider is on.
         */
        fun isLocationEnabled(context: Context): Boolean {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }
}
