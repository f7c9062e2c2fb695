// Stand-in for Google sign-in (a sign-in service, not rebuilt). The signed-in account's name is
// kept in this stand-in's own SharedPreferences; the sign-in screen is the host's part: it answers
// signInIntent with an Intent carrying AccountManager.KEY_ACCOUNT_NAME. GoogleSignInAccount,
// GoogleSignInOptions and Task are the real ones from play-services-base.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    private const val ACCOUNT = "accountName"
    private var store: SharedPreferences? = null

    private fun store(context: Context): SharedPreferences =
            context.getSharedPreferences("google-sign-in-stand-in", Context.MODE_PRIVATE).also { store = it }

    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(store(activity))

    fun getLastSignedInAccount(context: Context) = account(store(context))

    internal fun account(store: SharedPreferences): GoogleSignInAccount? =
            store.getString(ACCOUNT, null)?.let { GoogleSignInAccount.fromAccount(Account(it, "com.google")) }

    internal fun keep(name: String): GoogleSignInAccount? {
        store!!.edit().putString(ACCOUNT, name).apply()
        return account(store!!)
    }

    internal fun forget(store: SharedPreferences) {
        store.edit().remove(ACCOUNT).apply()
    }
}

class GoogleSignInClient internal constructor(private val store: SharedPreferences) {

    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")

    fun silentSignIn(): Task<GoogleSignInAccount> = GoogleSignIn.account(store)?.let { Tasks.forResult(it) }
            ?: Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))

    fun signOut(): Task<Void?> {
        GoogleSignIn.forget(store)
        return Tasks.forResult(null)
    }
}

class GoogleSignInResult(val signInAccount: GoogleSignInAccount?) {
    val isSuccess: Boolean
        get() = signInAccount != null
}
