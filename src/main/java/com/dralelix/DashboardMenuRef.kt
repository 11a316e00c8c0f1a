/*
 * Exposes one Dashboard's menu property as a mutable property reference; get reads menu from that
 * receiver and set writes it back.
 */
package com.dralelix

import android.view.Menu
import kotlin.jvm.internal.MutablePropertyReference0Impl

class DashboardMenuRef(dashboard: Dashboard): MutablePropertyReference0Impl(dashboard, Dashboard::class.java, "menu", "getMenu()Landroid/view/Menu;", 0) {

    override fun get(): Any? {
        return (this.receiver as Dashboard).menu
    }

    override fun set(value: Any?) {
        (this.receiver as Dashboard).menu = value as Menu
    }
}
