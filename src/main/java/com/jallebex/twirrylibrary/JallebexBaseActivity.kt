/*
 * Base activity for the app's screens, with three jobs: carrying a JSON payload between screens,
 * optionally making Home close the screen, and loading remote images. goTo and passedData form a
 * pair. goTo writes the JSON as text under the "data" extra, and the started screen's passedData
 * parses it back on first use. A screen started without that extra reads an empty object instead
 * of failing.
 */
package com.jallebex.twirrylibrary

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.koushikdutta.ion.Ion

import org.json.JSONObject

/**
 * homeAsUp shows the action bar's Up arrow (when there is an action bar) and finishes on Home.
 */
open class JallebexBaseActivity(private val homeAsUp: Boolean = false) : AppCompatActivity() {

    /**
     * The JSON passed in the "data" extra, or an empty object.
     */
    val passedData: JSONObject by lazy { JSONObject(intent.getStringExtra("data") ?: "{}") }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Done after the subclass's onCreate, so its own toolbar is already set.
        if (homeAsUp) {
            // The safe call skips this when the theme gives no action bar, so homeAsUp then has no
            // visible effect, though Home handling below still applies.
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (homeAsUp && item.itemId == android.R.id.home) {
            finish()
            return true
        }
        // Any other item, or Home when homeAsUp is false, gets AppCompatActivity's usual handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens screen with data as its "data" extra; finish closes this screen too.
     */
    fun goTo(screen: Class<*>, finish: Boolean = false, data: JSONObject = JSONObject()) {
        // An Intent extra carries the JSON as a String, so the receiving screen must parse it;
        // passedData does this.
        startActivity(Intent(this, screen).putExtra("data", data.toString()))
        if (finish) {
            finish()
        }
    }

    /**
     * Loads the image at url into view in the background; the view is changed only when loading
     * succeeds.
     */
    fun loadImage(view: ImageView, url: String) {
        // Ion runs the request off the UI thread and calls back later, so view may be set well
        // after this method has returned.
        Ion.with(this)
                .load(url)
                .asBitmap()
                .setCallback { e, result ->
                    if (e == null) {
                        view.setImageBitmap(result)
                    }
                }
    }
}
