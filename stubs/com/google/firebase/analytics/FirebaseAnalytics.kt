// Stand-in for Firebase Analytics (not served by any registry this project reaches): each event and
// its parameters go to the Android log instead of an analytics server.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    @Suppress("DEPRECATION")
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name ${params?.keySet()?.joinToString { "$it=${params.get(it)}" }}")
    }

    companion object {
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
