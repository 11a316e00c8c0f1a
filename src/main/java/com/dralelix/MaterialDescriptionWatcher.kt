/*
 * Copies the field's text into the materialDescription entry of the shared selectedBuyData after
 * each edit, overwriting the previous value.
 */
package com.dralelix

import android.text.Editable
import android.text.TextWatcher

import com.dralelix.ini.Constant

class MaterialDescriptionWatcher : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        Constant.App.selectedBuyData.put("materialDescription", s.toString())
    }

    /**
     * Nothing is recorded before or during an edit.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
