/*
 * Forwards debug and info messages unchanged to android.util.Log under the caller's tag.
 */
package com.zentetro.vpnsecurity.matrixvpn.util

import android.util.Log

object Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }
}
