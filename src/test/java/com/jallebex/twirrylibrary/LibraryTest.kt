/*
 * Pins down, under Robolectric, how the Jallebex list builder and the DataStore behave. Each list
 * test calls host() for an activity with a SearchView above a RecyclerView. It then builds a list
 * through the chain setContext, load, setSingleLayout, dataMapTextView, intoRecyclerView, an
 * optional addSearch and getEvents, and calls laidOut() so the rows exist as children for text()
 * and getChildAt. Events records what each click hands back, which shows that the tag is the row's
 * own JSONObject. The store test reads each finalizer's result right after execute, so it relies
 * on the callbacks having run before execute returns.
 */
package com.jallebex.twirrylibrary

import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import com.jallebex.twirrylibrary.database.collectors.DataStore
import com.jallebex.twirrylibrary.database.finalizers.Delete
import com.jallebex.twirrylibrary.database.finalizers.Insert
import com.jallebex.twirrylibrary.database.finalizers.Read
import com.jallebex.twirrylibrary.database.finalizers.Update
import com.jallebex.twirrylibrary.recyclerview.data.RecyclerView
import com.jallebex.twirrylibrary.recyclerview.doers.Adapter
import com.jallebex.twirrylibrary.recyclerview.doers.JallebexRecyclerView
import com.jallebex.twirrylibrary.recyclerview.finalizers.Event
import com.jallebex.twirrylibrary.recyclerview.objects.RecyclerViewDataMaps
import com.jallebex.twirrylibrary.recyclerview.objects.TextIntDataMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules of the app's own list builder (Jallebex) and local store (DataStore) that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    /** Records what the list hands its events: the view's tag and the position. */
    private class Events : Event {
        /**
         * Each click adds one (tag, position) pair, so single() below also asserts that exactly
         * one click arrived.
         */
        val clicks = mutableListOf<Pair<Any?, Int>>()
        val longClicks = mutableListOf<Pair<Any?, Int>>()
        override fun onClick(view: View, adapterPosition: Int) { clicks.add(Pair(view.tag, adapterPosition)) }
        override fun onLongClick(view: View, adapterPosition: Int) { longClicks.add(Pair(view.tag, adapterPosition)) }
        override fun onBindItem(view: View, position: Int) {}
    }

    private lateinit var activity: AppCompatActivity
    private lateinit var list: androidx.recyclerview.widget.RecyclerView
    private lateinit var search: SearchView

    /** A plain app-themed activity holding a search view above a list. */
    private fun host() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        activity = controller.get()
        // The theme is set after get() but before setup() runs onCreate, so the activity and the
        // views built from it use the app's theme.
        activity.setTheme(R.style.AppTheme)
        controller.setup()
        search = SearchView(activity)
        list = androidx.recyclerview.widget.RecyclerView(activity)
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(list)
        })
    }

    private fun laidOut(view: androidx.recyclerview.widget.RecyclerView = list): androidx.recyclerview.widget.RecyclerView {
        // Idling the main looper first runs any work the adapter or search posted. The fixed 1000
        // by 2000 layout then creates the rows that fit as children for getChildAt.
        shadowOf(Looper.getMainLooper()).idle()
        view.measure(0, 0)
        view.layout(0, 0, 1000, 2000)
        return view
    }

    private fun text(row: Int, id: Int, view: androidx.recyclerview.widget.RecyclerView = list): CharSequence =
        view.getChildAt(row).findViewById<TextView>(id).text

    private fun addresses() = JSONArray()
        .put(JSONObject().put("name", "Home").put("area", "Nairobi West").put("user", JSONObject().put("city", "Nairobi")))
        .put(JSONObject().put("name", "Site").put("area", "Mombasa").put("user", JSONObject().put("city", "Kisumu")))
        .put(JSONObject().put("name", "Nairo Yard").put("area", "Thika").put("user", JSONObject().put("city", "Thika")))

    @Test
    fun textKeysLiteralsPathsAppendsAndTheShowLimit() {
        host()
        // Two mappings share the area view. "{In }" puts the literal text between the braces, and
        // the leading + makes "+user=>city" append the nested user's city instead of replacing it.
        // So row 0 reads "In " + "Nairobi" = "In Nairobi". The limit of 2 cuts the three loaded
        // rows to two.
        Jallebex.setContext(activity).load(addresses()).setSingleLayout(R.layout.unit_address)
            .dataMapTextView(R.id.name, "name")
            .dataMapTextView(R.id.area, "{In }")
            .dataMapTextView(R.id.area, "+user=>city")
            .intoRecyclerView(list, 2).getEvents(Events())
        laidOut()
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(2, list.childCount)
        assertEquals("Home", text(0, R.id.name).toString())
        assertEquals("In Nairobi", text(0, R.id.area).toString())
        assertEquals("In Kisumu", text(1, R.id.area).toString())

        // a limit above the row count shows every row; a key missing from a row leaves its view empty
        val rows = addresses().put(JSONObject().put("area", "Ruiru"))
        // A new chain on the same RecyclerView replaces the earlier list, so four rows now show,
        // not two.
        Jallebex.setContext(activity).load(rows).setSingleLayout(R.layout.unit_address)
            .dataMapTextView(R.id.name, "name").dataMapTextView(R.id.area, "area")
            .intoRecyclerView(list, 15).getEvents(Events())
        laidOut()
        assertEquals(4, list.childCount)
        assertEquals("", text(3, R.id.name).toString())
        assertEquals("Ruiru", text(3, R.id.area).toString())
    }

    @Test
    fun clicksHandTheRowJsonAsTheTag() {
        host()
        val rows = addresses()
        val events = Events()
        // Passing true makes the whole row clickable. The tag is the very JSONObject from rows
        // (assertSame), not a copy, and the adapter position comes beside it.
        Jallebex.setContext(activity).load(rows).setSingleLayout(R.layout.unit_address, true)
            .dataMapTextView(R.id.name, "name")
            .intoRecyclerView(list).getEvents(events)
        laidOut()
        list.getChildAt(1).performClick()
        assertSame(rows.getJSONObject(1), events.clicks.single().first)
        assertEquals(1, events.clicks.single().second)
        // A long click returns true, so it is consumed, and it reaches onLongClick only: the click
        // count stays at one.
        assertTrue(list.getChildAt(2).performLongClick())
        assertSame(rows.getJSONObject(2), events.longClicks.single().first)
        assertEquals(1, events.clicks.size)

        // a row that is not clickable as a whole still gives a clickable text view the row's JSON
        val second = Events()
        Jallebex.setContext(activity).load(rows).setSingleLayout(R.layout.unit_address)
            .dataMapTextView(R.id.name, "name", true)
            .intoRecyclerView(list).getEvents(second)
        laidOut()
        assertFalse(list.getChildAt(0).hasOnClickListeners())
        list.getChildAt(0).findViewById<View>(R.id.name).performClick()
        assertSame(rows.getJSONObject(0), second.clicks.single().first)
    }

    @Test
    fun aNestedListShowsEachRowsArray() {
        host()
        // The library's own RecyclerView data object is set up by hand. The inner one has no rows
        // of its own, since each outer row supplies them.
        val inner = RecyclerView(activity).apply {
            unit_layout = R.layout.unit_driver_track
            isUnit_layout_clickable = true
            textIntDataMapList.add(TextIntDataMap(R.id.otp, "otp"))
            event = Events()
        }
        val deliveries = JSONArray().put(JSONObject().put("otp", "1111")).put(JSONObject().put("otp", "2222"))
        val outer = RecyclerView(activity).apply {
            unit_layout = R.layout.unit_track_delivery
            textIntDataMapList.add(TextIntDataMap(R.id.type, "material_type"))
            // The path "order=>deliveries" picks the array out of each outer row, and the inner
            // setup renders it into that row's driverList view.
            recyclerViewDataMapsList.add(RecyclerViewDataMaps(R.id.driverList, "order=>deliveries", JallebexRecyclerView(inner)))
            jsonArray = JSONArray().put(JSONObject().put("material_type", "Sand")
                .put("order", JSONObject().put("deliveries", deliveries)))
            event = Events()
        }
        // Without the builder chain, the layout manager is set by hand before the adapter; without
        // it the RecyclerView would lay out no rows.
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = Adapter(outer)
        laidOut()
        assertEquals("Sand", text(0, R.id.type).toString())
        val nested = laidOut(list.getChildAt(0).findViewById(R.id.driverList))
        assertEquals(2, nested.adapter!!.itemCount)
        assertEquals("2222", text(1, R.id.otp, nested).toString())
        nested.getChildAt(1).performClick()
        // The inner list's clicks go to the inner Events and carry the delivery object itself, not
        // the outer row.
        assertSame(deliveries.getJSONObject(1), (inner.event as Events).clicks.single().first)
    }

    @Test
    fun searchNarrowsTheRowsAndHighlightsTheQuery() {
        host()
        val events = Events()
        Jallebex.setContext(activity).load(addresses()).setSingleLayout(R.layout.unit_address, true)
            .dataMapTextView(R.id.name, "name").dataMapTextView(R.id.area, "area")
            .intoRecyclerView(list).addSearch(search, "name|area", "#0000ff").getEvents(events)
        // With submit false the filter still runs, so narrowing follows the query text alone.
        // "nai" matches without regard to case: Home matches through its area, Nairobi West, and
        // Nairo Yard through its name, while Site matches neither key.
        search.setQuery("nai", false)
        laidOut()
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Home", text(0, R.id.name).toString())
        assertEquals("Nairo Yard", text(1, R.id.name).toString())
        val area = text(0, R.id.area) as Spanned
        val spans = area.getSpans(0, area.length, ForegroundColorSpan::class.java)
            .map { area.getSpanStart(it) to area.getSpanEnd(it) to it.foregroundColor }
        // Only the matched part is coloured: characters 0 to 3 of "Nairobi West", as a single
        // span.
        assertEquals(listOf((0 to 3) to 0xff0000ff.toInt()), spans)
        // a click on a narrowed row hands that row, not the one at the same place in the full list
        list.getChildAt(1).performClick()
        // In the full list, position 1 is Site.
        assertEquals("Nairo Yard", (events.clicks.single().first as JSONObject).getString("name"))

        // An empty query restores all three rows in load order, so Site is back at position 1.
        search.setQuery("", false)
        laidOut()
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("Site", text(1, R.id.name).toString())
    }

    /** Runs one store query and returns what its finalizer was handed. */
    private fun read(store: DataStore, key: String? = null, value: String = ""): JSONArray {
        // rows!! below fails unless the finalizer ran before execute returned, and the assert
        // inside makes any reported exception fail the test.
        var rows: JSONArray? = null
        val query = if (key == null) store.readAll() else store.read().where(key, value)
        query.fromTable("supplies").asJSONArray().execute(object : Read {
            override fun onComplete(e: Exception?, found: JSONArray) { assertEquals(null, e); rows = found }
        })
        return rows!!
    }

    @Test
    fun theStoreInsertsReadsByKeyUpdatesAndDeletesRows() {
        val context = RuntimeEnvironment.getApplication()
        val store = DataStore(context)
        // A read of the empty table gives [] with no error.
        assertEquals("[]", read(store).toString())
        val inserted = mutableListOf<Long>()
        var count = -1L
        // An array insert calls onInsert once per row and onComplete with the row count, 2. A
        // single object gives 1.
        store.insert(JSONArray().put(JSONObject().put("code", "a").put("status", "active"))
            .put(JSONObject().put("code", "b").put("status", "active")))
            .intoTable("supplies").execute(object : Insert {
                override fun onInsert(e: Exception?, insertedRowId: Long) { inserted.add(insertedRowId) }
                override fun onComplete(e: Exception?, rows: Long) { count = rows }
            })
        assertEquals(2, inserted.size)
        assertEquals(2L, count)
        store.insert(JSONObject().put("code", "c").put("status", "active")).intoTable("supplies")
            .execute(object : Insert {
                override fun onInsert(e: Exception?, insertedRowId: Long) {}
                override fun onComplete(e: Exception?, rows: Long) { count = rows }
            })
        assertEquals(1L, count)
        assertEquals(listOf("b"), codes(read(store, "code", "b")))

        var updated = -1L
        // Only row a matches, so one row is updated, and a later read by status finds just a.
        store.update().set("status", "paused").where("code", "a").inTable("supplies").execute(object : Update {
            override fun onComplete(e: Exception?, updatedRows: Long) { updated = updatedRows }
        })
        assertEquals(1L, updated)
        assertEquals(listOf("a"), codes(read(store, "status", "paused")))

        var deleted = -1L
        store.delete().where("code", "b").fromTable("supplies").execute(object : Delete {
            override fun onComplete(e: Exception?, deletedRows: Long) { deleted = deletedRows }
        })
        assertEquals(1L, deleted)

        // a new store on the same context finds the rows as they were left, in insert order
        val reopened = DataStore(context)
        assertEquals(listOf("a", "c"), codes(read(reopened)))
        assertEquals("paused", read(reopened, "code", "a").getJSONObject(0).getString("status"))

        // A delete with no where clause removes every remaining row, a and c, so the count is 2.
        reopened.delete().fromTable("supplies").execute(object : Delete {
            override fun onComplete(e: Exception?, deletedRows: Long) { deleted = deletedRows }
        })
        assertEquals(2L, deleted)
        assertEquals(0, read(DataStore(context)).length())
    }

    private fun codes(rows: JSONArray) = (0 until rows.length()).map { rows.getJSONObject(it).getString("code") }
}
