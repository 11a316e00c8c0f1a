// Stand-in for the kotlinx.android.synthetic.main.activity_signup views that the removed
// kotlin-android-extensions compiler plugin generated: one property per view of R.layout.activity_signup
// that Signup uses, looked up by the id of the same name.
package kotlinx.android.synthetic.main.activity_signup

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dralelix.R

/**
 * Each access calls findViewById again, unlike the plugin's properties, which cache each view per
 * activity after its first lookup.
 */
val Activity.go_login_text: TextView get() = findViewById(R.id.go_login_text)
val Activity.sign_up_btn: View get() = findViewById(R.id.sign_up_btn)
val Activity.visible: View get() = findViewById(R.id.visible)
val Activity.invisible: View get() = findViewById(R.id.invisible)
val Activity.visible_c: View get() = findViewById(R.id.visible_c)
val Activity.invisible_c: View get() = findViewById(R.id.invisible_c)
val Activity.input_0: EditText get() = findViewById(R.id.input_0)
val Activity.input_1: EditText get() = findViewById(R.id.input_1)
val Activity.input_2: EditText get() = findViewById(R.id.input_2)
val Activity.input_3: EditText get() = findViewById(R.id.input_3)
val Activity.input_4: EditText get() = findViewById(R.id.input_4)
val Activity.input_5: EditText get() = findViewById(R.id.input_5)
val Activity.input_6: EditText get() = findViewById(R.id.input_6)
val Activity.input_7: EditText get() = findViewById(R.id.input_7)
val Activity.progressBar: View get() = findViewById(R.id.progressBar)
val Activity.login_text: TextView get() = findViewById(R.id.login_text)
