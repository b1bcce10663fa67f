package com.pribenex

/**
 * A user signed in to the app's AuthService.
 */
interface AuthUser
