/*
 * Collects a truck's details in a form and sends them, with a logbook picture, to the server's
 * trucks endpoint. The tonnage popup writes a label into input_5 and stores the chosen key, 1 to
 * 6, in that field's tag. The date picker fills input_7, and the file picker's result sets
 * pictureFile and shows it in the picture view. addTruck needs both the tag and pictureFile,
 * builds the JSON and uploads it with the picture. On success it appends the returned truck to the
 * stored truck-owner role before closing the screen.
 */
package com.dralelix

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.widget.DatePicker
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jaiselrahman.filepicker.activity.FilePickerActivity
import com.jaiselrahman.filepicker.config.Configurations
import com.jaiselrahman.filepicker.model.MediaFile
import com.dralelix.actions.FetchEvents
import com.dralelix.helper.FileUpload
import com.dralelix.helper.Progress
import com.dralelix.ini.Constant
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

class AddTruck : AppCompatActivity() {
    /**
     * Ties the file picker's result to onActivityResult, and results with any other request code
     * are ignored there.
     */
    private val FILE_REQUEST_CODE = 5608
    /**
     * Set only when the picker returns an image file, and addTruck tests isInitialized to tell
     * whether one was chosen.
     */
    lateinit var pictureFile: File
    /**
     * Maps menu ids, kept as strings, to labels; it is filled in initialize and read only when the
     * tonnage popup is built.
     */
    val tonnage = HashMap<String, String>();

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_truck)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initialize()
    }

    private fun initialize() {
        // Keys must stay numeric because the popup turns each one into an item id with toInt, and
        // the click handler matches those ids.
        tonnage["1"] = "8 Tonnes"
        tonnage["2"] = "10 Tonnes"
        tonnage["3"] = "12 Tonnes"
        tonnage["4"] = "16 Tonnes"
        tonnage["5"] = "18 Tonnes"
        tonnage["6"] = "20 Tonnes"

        // The picker allows one non-empty file with the listed suffixes, plus camera capture; a
        // PDF can be chosen, but onActivityResult keeps only image mime types.
        findViewById<FloatingActionButton>(R.id.input_6).setOnClickListener{
            val intent = Intent(this, FilePickerActivity::class.java)
            intent.putExtra(
                "CONFIGS", Configurations.Builder()
                    .setCheckPermission(true)
                    .setShowImages(true)
                    .setSuffixes("PDF", "PNG", "GIF", "JPEG", "JPG")
                    .enableImageCapture(true)
                    .setMaxSelection(1)
                    .setSkipZeroSizeFiles(true)
                    .build()
            )
            startActivityForResult(intent, FILE_REQUEST_CODE)
        }

        findViewById<CardView>(R.id.login_btn).setOnClickListener{
            addTruck()
        }

        findViewById<TextInputLayout>(R.id.select_picture).setEndIconOnClickListener {
            val calender = Calendar.getInstance()
            // The dialog opens on the current year, month and day.
            val datePickerDialog = DatePickerDialog(
                this, object: DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        val cal = Calendar.getInstance()
                        // Zeroing the time first leaves the milliseconds at zero, because set
                        // changes only the fields from year down to seconds.
                        cal.timeInMillis = 0
                        cal.set(year, month, dayOfMonth, 0, 0, 0)
                        val chosenDate = cal.time
                        val formattedString = DateFormat.format("yyyy-MM-dd hh:mm:ss a", chosenDate)
                        // The picker's month is zero-based, so one is added: a month index of 2 is
                        // written as 3.
                        findViewById<TextInputEditText>(R.id.input_7).setText(getString(R.string.date,year ,month+1 , dayOfMonth))
                    }
                }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DATE))
            datePickerDialog.show()
        }

        findViewById<TextInputLayout>(R.id.tonnage_drop_down).setEndIconOnClickListener {
            val menu = PopupMenu(this, it)
            for(item in tonnage.entries) {
                // The key becomes the item id, so "3" gives item 3 with the label "12 Tonnes".
                menu.menu.add(Menu.NONE, item.key.toInt(), Menu.NONE, item.value)
            }
            menu.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener{
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    findViewById<TextInputEditText>(R.id.input_5).setText(
                        when(item!!.itemId){
                            1 -> {
                                findViewById<TextInputEditText>(R.id.input_5).tag = 1
                                "8 Tonnes"
                            }
                            2 -> {
                                findViewById<TextInputEditText>(R.id.input_5).tag = 2
                                "10 Tonnes"
                            }
                            3 -> {
                                findViewById<TextInputEditText>(R.id.input_5).tag = 3
                                "12 Tonnes"
                            }
                            4 -> {
                                findViewById<TextInputEditText>(R.id.input_5).tag = 4
                                "16 Tonnes"
                            }
                            5 -> {
                                findViewById<TextInputEditText>(R.id.input_5).tag = 5
                                "18 Tonnes"
                            }
                            6 -> {
                                findViewById<TextInputEditText>(R.id.input_5).tag = 6
                                "20 Tonnes"
                            }
                            else -> "0 Tonnes"
                        })
                    // Returning true marks the click as handled.
                    return true
                }
            })
            menu.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in onCreate closes the screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for this request code that carry data are read, so a picker closed without
        // data skips the whole block.
        if (requestCode == FILE_REQUEST_CODE && data != null) {
            val fileList = data.getParcelableArrayListExtra<MediaFile>(
                "MEDIA_FILES"
            )
            for(file in fileList!!) {
                val mimeType:String = file.getMimeType()
                // Each image overwrites pictureFile, so if several came back, the last one would
                // be kept.
                if(mimeType.startsWith("image/")) {
                    pictureFile = File(file.getPath())
                    Glide.with(this)
                        .load(pictureFile)
                        .into(findViewById<AppCompatImageView>(R.id.picture))
                }
            }
        }
    }

    private fun addTruck() {
        // The dialog is only created here; whileFetching shows it and doneFetching dismisses it.
        val progress = Progress(this, "", "Please wait ...")
        // A tonnage from the menu and a picked picture are needed before anything is sent
        if (findViewById<TextInputEditText>(R.id.input_5).tag == null) {
            Constant.App.showToast("Select the tonnage")
            return
        }
        if (!::pictureFile.isInitialized) {
            Constant.App.showToast("Select the logbook picture")
            return
        }
        val truckJSON = JSONObject()
        truckJSON.put("registration_number", findViewById<TextInputEditText>(R.id.input_0).text)
        truckJSON.put("make_model", findViewById<TextInputEditText>(R.id.input_1).text)
        truckJSON.put("body_type", findViewById<TextInputEditText>(R.id.input_2).text)
        truckJSON.put("floor_area", findViewById<TextInputEditText>(R.id.input_3).text)
        truckJSON.put("max_volume", findViewById<TextInputEditText>(R.id.input_4).text)
        // The tag holds the picked key, from 1 to 6.
        truckJSON.put("tonnage", findViewById<TextInputEditText>(R.id.input_5).tag as Int)
        truckJSON.put("expiry_date", findViewById<TextInputEditText>(R.id.input_7).text)
        truckJSON.put("permit_number", findViewById<TextInputEditText>(R.id.input_8).text)
        val uploads = ArrayList<FileUpload>()
        // The picked picture is uploaded as "logbook_file".
        uploads.add(FileUpload("logbook_file", pictureFile))
        // This overload sends the JSON together with the upload list, while AcceptOrder uses the
        // form without files.
        Constant.App.pushDataToServer(this, "trucks", truckJSON, uploads, object:FetchEvents{
            override fun whileFetching(oldCache: JSONArray) {
                progress.persistable(true)
                progress.showDialog()
            }

            override fun doneFetching(newData: Boolean, appData: Constant.App.AppData) {
                progress.dismissDialog()
                if(newData) {
                    //add truck data to roles truck data
                    val savedData = Constant.App.getAppData(this@AddTruck)
                    // Scans the stored roles for the first one whose code matches the truck-owner
                    // code, appends the server's "truck" object to that role's details.trucks, and
                    // then stops.
                    for(i in 0 until savedData.getJSONArray("roles").length()) {
                        if(savedData.getJSONArray("roles").getJSONObject(i).getString("code")
                            == Constant.App.roleCode(Constant.App.Roles.TRUCK_OWNER))
                        {
                            savedData.getJSONArray("roles").getJSONObject(i).getJSONObject("details")
                                .getJSONArray("trucks").put(appData.data.getJSONObject("truck"))
                            break
                        }
                    }
                    // The data is written back whether or not a role matched, and with no match it
                    // is saved unchanged.
                    Constant.App.saveClassData(this@AddTruck, savedData)
                    finish()
                    Constant.App.showToast("Truck added successfully")

                } else {
                    // On failure the screen stays open with the form still filled, so the user can
                    // send it again.
                    Constant.App.showError(this@AddTruck, appData)
                }
            }

        })
    }
}
