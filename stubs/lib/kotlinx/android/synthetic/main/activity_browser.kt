// Stand-in for the kotlinx.android.synthetic.main.activity_browser views that the removed
// kotlin-android-extensions compiler plugin generated: one property per view of R.layout.activity_browser
// that Browser uses, looked up by the id of the same name.
package kotlinx.android.synthetic.main.activity_browser

import android.app.Activity
import android.webkit.WebView
import com.dralelix.R

/**
 * Looks the WebView up on every access, where the plugin's property caches it per activity.
 */
val Activity.loader: WebView get() = findViewById(R.id.loader)
