// Stand-in for Firebase App Indexing's action builders (see ../FirebaseUserActions.kt).
package com.google.firebase.appindexing.builders

import com.google.firebase.appindexing.Action

object Actions {
    fun newView(name: String, url: String) = Action(name, url)
}
