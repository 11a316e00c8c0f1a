/*
 * Immutable pairing of a string key with a File; as a data class it gets equality and copy.
 */
package com.dralelix.helper

import java.io.File

data class FileUpload(val fileKey: String, val file: File)
