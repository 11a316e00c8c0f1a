/*
 * Ion callback that wraps the raw response string in AppData for the finish handler, and leaves
 * the exception argument unused.
 */
package com.dralelix.ini

import com.koushikdutta.async.future.FutureCallback
import com.dralelix.helper.OnFinishProcess
import com.dralelix.ini.Constant.App.AppData

class ProcessInfoCallback(private val onFinishProcess: OnFinishProcess) :
    FutureCallback<String?> {
    override fun onCompleted(e: Exception?, s: String?) {
        onFinishProcess.result(AppData(s))
    }
}
