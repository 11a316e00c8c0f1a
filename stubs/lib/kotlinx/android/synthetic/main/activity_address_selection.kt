// Stand-in for the kotlinx.android.synthetic.main.activity_address_selection views that the removed
// kotlin-android-extensions compiler plugin generated: one property per view of
// R.layout.activity_address_selection that AddressSelection uses, looked up by the id of the same name.
package kotlinx.android.synthetic.main.activity_address_selection

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dralelix.R

/**
 * Each access calls findViewById again, unlike the plugin's properties, which cache each view per
 * activity after its first lookup.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.refresh: SwipeRefreshLayout get() = findViewById(R.id.refresh)
val Activity.add_new: View get() = findViewById(R.id.add_new)
val Activity.loading_bar: View get() = findViewById(R.id.loading_bar)
val Activity.add_location_plus: View get() = findViewById(R.id.add_location_plus)
val Activity.location_text: TextView get() = findViewById(R.id.location_text)
val Activity.addresses_list: RecyclerView get() = findViewById(R.id.addresses_list)
val Activity.search_bar: SearchView get() = findViewById(R.id.search_bar)
