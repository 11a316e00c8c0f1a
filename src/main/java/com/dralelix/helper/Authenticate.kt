/*
 * Callback that is handed a Constant.App.AppData through onAuthenticated.
 */
package com.dralelix.helper

import com.dralelix.ini.Constant

interface Authenticate {
    fun onAuthenticated(appData: Constant.App.AppData)
}
