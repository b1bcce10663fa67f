package com.pribenex

import com.google.firebase.auth.FirebaseUser

class FirebaseAuthUser(
    val user: FirebaseUser
) : AuthUser
