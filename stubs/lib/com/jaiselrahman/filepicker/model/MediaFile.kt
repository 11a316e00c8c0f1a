// Stand-in for com.jaiselrahman.filepicker.model.MediaFile (FilePicker by jaiselrahman): a picked file, its
// path and MIME type, answered in the "MEDIA_FILES" extra. Both call forms the app uses exist: the
// properties (mediaFile.path) and the getter calls (file.getPath()).
package com.jaiselrahman.filepicker.model

import android.os.Parcel
import android.os.Parcelable

class MediaFile internal constructor(private val filePath: String, private val fileMimeType: String) : Parcelable {
    val path: String
        @JvmName("path") get() = filePath
    val mimeType: String
        @JvmName("mimeType") get() = fileMimeType

    fun getPath(): String = filePath

    fun getMimeType(): String = fileMimeType

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(filePath)
        dest.writeString(fileMimeType)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaFile> {
            override fun createFromParcel(source: Parcel): MediaFile =
                MediaFile(source.readString() ?: "", source.readString() ?: "")

            override fun newArray(size: Int): Array<MediaFile?> = arrayOfNulls(size)
        }
    }
}
