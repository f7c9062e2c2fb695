// Stand-in for Firebase App Indexing (not served by any registry this project reaches): an Action
// holds its name and url, and starting or ending it goes to the Android log.
package com.google.firebase.appindexing

import android.util.Log

class Action(val name: String, val url: String)

class FirebaseUserActions private constructor() {

    fun start(action: Action) {
        Log.i("FirebaseUserActions", "start ${action.name} ${action.url}")
    }

    fun end(action: Action) {
        Log.i("FirebaseUserActions", "end ${action.name} ${action.url}")
    }

    companion object {
        fun getInstance() = FirebaseUserActions()
    }
}
