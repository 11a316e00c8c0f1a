/*
 * Callback that is handed a Constant.App.AppData through result.
 */
package com.dralelix.helper

import com.dralelix.ini.Constant

interface OnFinishProcess {
    fun result(appData: Constant.App.AppData)
}
