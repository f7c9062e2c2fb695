// Stand-in for Google sign-in's Auth entry point (the sign-in service is not rebuilt): reads the
// result of the sign-in screen, see signin/GoogleSignIn.kt.
package com.google.android.gms.auth.api

import android.accounts.AccountManager
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInResult

object Auth {
    object GoogleSignInApi {
        /** Succeeds when the sign-in screen's answer names an account, which is then kept. */
        fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult {
            val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            return GoogleSignInResult(name?.let { GoogleSignIn.keep(it) })
        }
    }
}
