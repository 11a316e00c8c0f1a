// Stand-in for com.jaiselrahman.filepicker.activity.FilePickerActivity (FilePicker by jaiselrahman): lists
// the files in the app's pictures folder (getExternalFilesDir(Environment.DIRECTORY_PICTURES)) whose suffix
// is one of the "CONFIGS" Configurations' suffixes; a tap on one answers RESULT_OK with it as the only
// element of the "MEDIA_FILES" ArrayList<MediaFile>. Back answers RESULT_CANCELED with no data.
package com.jaiselrahman.filepicker.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.jaiselrahman.filepicker.config.Configurations
import com.jaiselrahman.filepicker.model.MediaFile
import java.io.File

class FilePickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val configs = intent.getParcelableExtra<Configurations>("CONFIGS")
        val suffixes = configs?.suffixes.orEmpty().map { it.lowercase() }
        val folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val files = folder?.listFiles().orEmpty()
            .filter { it.isFile }
            .filter { suffixes.isEmpty() || it.extension.lowercase() in suffixes }
            .filter { configs?.skipZeroSizeFiles != true || it.length() > 0 }
            .sortedBy { it.name }

        val padding = (16 * resources.displayMetrics.density).toInt()
        val heading = TextView(this).apply {
            text = if (files.isEmpty()) "No files in $folder" else "Pick a file"
            setPadding(padding, padding, padding, padding)
        }
        val list = ListView(this).apply {
            adapter = ArrayAdapter(this@FilePickerActivity, android.R.layout.simple_list_item_1, files.map { it.name })
            setOnItemClickListener { _, _, position, _ -> pick(files[position]) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(heading)
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    private fun pick(file: File) {
        val result = Intent()
        result.putParcelableArrayListExtra("MEDIA_FILES", arrayListOf(MediaFile(file.path, mimeTypeOf(file))))
        setResult(RESULT_OK, result)
        finish()
    }

    /**
     * The real picker reads the MIME type from the media store; here it comes from the file suffix
     * and falls back to application/octet-stream.
     */
    private fun mimeTypeOf(file: File): String {
        val suffix = file.extension.lowercase()
        return when (suffix) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "pdf" -> "application/pdf"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix) ?: "application/octet-stream"
        }
    }
}
