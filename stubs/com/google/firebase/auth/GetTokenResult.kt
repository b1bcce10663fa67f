// Stand-in for Firebase Authentication (not served by any registry here), a plain sign-in that
// only holds the user it was made with: only the members that FirebaseAuthService calls.
package com.google.firebase.auth

class GetTokenResult(val token: String?)
