/*
 * Holds one file with flags for whether it is selected and is an image.
 */
package com.quavilix.whatstatusdownloader.models

import java.io.File

data class FileModel(
        val file: File,
        var selected: Boolean,
        val isImage: Boolean

)
