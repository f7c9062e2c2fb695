// Stand-in for Crashlytics (not served by any registry this project reaches): caught exceptions go
// to the Android log instead of a crash-report server.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    fun logException(throwable: Throwable) {
        Log.e("Crashlytics", "logException", throwable)
    }
}
