/*
 * Short helpers: a brief toast from any Context, and showing a view or removing it from layout
 * with GONE.
 */
package com.quavilix.whatstatusdownloader.utils

import android.content.Context
import android.view.View
import android.widget.Toast

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}
