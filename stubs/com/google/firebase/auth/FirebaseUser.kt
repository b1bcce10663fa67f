// Stand-in for Firebase Authentication (not served by any registry here), a plain sign-in that
// only holds the user it was made with: only the members that FirebaseAuthService calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * A signed-in user whose ID token is the one given at sign-in; a refresh gives the same token.
 */
class FirebaseUser(private val idToken: String) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))
}
