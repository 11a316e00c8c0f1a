/*
 * On click, starts service selection, and the picked service reaches SupplyCommunicator; supplies
 * is a shared reference later replaced.
 */
package com.dralelix

import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class SupplyClickListener(val dashboard: Dashboard, val supplies: Ref.ObjectRef<JSONArray>):
    View.OnClickListener{


    override fun onClick(view: View) {
        dashboard.selectService(view, SupplyCommunicator(this))
    }
}
