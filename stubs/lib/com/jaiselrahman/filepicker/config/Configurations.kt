// Stand-in for com.jaiselrahman.filepicker.config.Configurations (FilePicker by jaiselrahman): what
// FilePickerActivity offers, handed to it as the "CONFIGS" extra. The stand-in picker lists the files of
// the app's pictures folder and a tap picks one, so it keeps only the suffixes and the zero-size rule;
// the other setters are accepted (it needs no permission, shows every matching file, has no camera and
// always answers one file).
package com.jaiselrahman.filepicker.config

import android.os.Parcel
import android.os.Parcelable

class Configurations private constructor(
    internal val suffixes: Array<String>,
    internal val skipZeroSizeFiles: Boolean
) : Parcelable {

    class Builder {
        private var suffixes: Array<String> = emptyArray()
        private var skipZeroSizeFiles = false

        fun setCheckPermission(checkPermission: Boolean): Builder = this

        fun setShowImages(showImages: Boolean): Builder = this

        fun setSuffixes(vararg suffixes: String): Builder {
            this.suffixes = arrayOf(*suffixes)
            return this
        }

        fun enableImageCapture(imageCapture: Boolean): Builder = this

        fun setMaxSelection(maxSelection: Int): Builder = this

        fun setSkipZeroSizeFiles(skipZeroSizeFiles: Boolean): Builder {
            this.skipZeroSizeFiles = skipZeroSizeFiles
            return this
        }

        fun build(): Configurations = Configurations(suffixes, skipZeroSizeFiles)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringArray(suffixes)
        dest.writeInt(if (skipZeroSizeFiles) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Configurations> {
            override fun createFromParcel(source: Parcel): Configurations =
                Configurations(source.createStringArray() ?: emptyArray(), source.readInt() == 1)

            override fun newArray(size: Int): Array<Configurations?> = arrayOfNulls(size)
        }
    }
}
