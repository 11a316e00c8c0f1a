/*
 * Reads and writes the shared communicator in Constant.App, and set throws NullPointerException on
 * a null argument because of the !! operator.
 */
package com.dralelix.ini

import com.dralelix.helper.Communicator
import com.dralelix.ini.Constant.App.communicator

class CommunicatorAccessor {
    fun get(): Communicator? {
        return communicator
    }

    fun set(communicator: Communicator?) {
        Constant.App.communicator = communicator!!
    }
}
