// Stand-in for Firebase Authentication (not served by any registry here), a plain sign-in that
// only holds the user it was made with: only the members that FirebaseAuthService calls.
package com.google.firebase.auth

class FirebaseAuth(currentUser: FirebaseUser? = null) {
    var currentUser: FirebaseUser? = currentUser
        private set

    fun signOut() {
        currentUser = null
    }
}
