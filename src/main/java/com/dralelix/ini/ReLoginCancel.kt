/*
 * Cancel handler that clears shown, so ConnectHeadersCallback can prompt for re-login again on a
 * later 401.
 */
package com.dralelix.ini

import com.dralelix.helper.AlertCancel
import com.dralelix.ini.Constant.App.shown

class ReLoginCancel : AlertCancel {
    override fun onCanceled() {
        shown = false
    }
}
