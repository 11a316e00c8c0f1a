/*
 * Callback for a closed Alert; the empty default makes overriding optional.
 */
package com.dralelix.helper

interface AlertCancel {
    fun onCanceled() {}
}
