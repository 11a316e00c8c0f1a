/*
 * Callback that Alert runs when its positive or negative button is clicked.
 */
package com.dralelix.helper

interface AlertClick {
    fun onClicked()
}
