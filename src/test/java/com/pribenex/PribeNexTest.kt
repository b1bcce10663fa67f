/*
 * Tests the PribeNex SDK under Robolectric against a local stub backend and a stub Firebase
 * sign-in. Before each test, the SDK is initialized and the test waits until it records its first
 * session refresh. Each test then drives the public API, activities or stored preferences and
 * checks the SDK's stored state and reported statuses. The stored state checked is the tokens and
 * the refresh time.
 */
package com.pribenex

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PribeNexTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server on a fresh port
     * with its own issued tokens; stop closes it afterwards.
     */
    private val backend = BackendServer().start()
    /**
     * A signed-in user whose ID token is always firebase-token, which exchange-token accepts
     * because it is non-empty.
     */
    private val firebaseAuth = FirebaseAuth(FirebaseUser("firebase-token"))
    /**
     * These are the preferences the tests read to see the SDK's stored tokens and refresh time.
     */
    private val prefs = app.getSharedPreferences("com.pribenex.app.ab12cd", Context.MODE_PRIVATE)

    @Before
    fun initialize() {
        PribeNex.initialize(
            app, AppId("ab-12-cd"), PribeNexEnvironment.DEVELOPMENT,
            auth = FirebaseAuthService(firebaseAuth), baseUrl = backend.baseUrl
        )
        // The session has started once its first refresh is recorded.
        idleUntil { prefs.contains("session.lastRefreshTime") }
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun initializeMigratesTheSignedInUser() {
        // Initialization traded the Firebase token for backend tokens and then signed the Firebase
        // user out.
        assertNull(firebaseAuth.currentUser)
        assertNotNull(prefs.getString("auth.accessToken", null))
        // The stub backend always answers active false, which is reported as Inactive.
        assertEquals(EntitlementStatus.Inactive, onMain { PribeNex.status(false) })
    }

    @Test
    fun initializeAsksTheSignInForItsTokenOnce() {
        var tokenRequests = 0
        val signedInWithoutToken = object : AuthService {
            override fun getCurrentUser() = object : AuthUser {}
            override suspend fun getToken(): String? = null.also { tokenRequests++ }
            override suspend fun signOut() {}
        }
        // Clearing the stored tokens means the second initialize cannot reuse them and must ask
        // the sign-in.
        prefs.edit().clear().commit()
        PribeNex.initialize(app, AppId("ab-12-cd"), PribeNexEnvironment.DEVELOPMENT, auth = signedInWithoutToken, baseUrl = backend.baseUrl)
        idleUntil { prefs.contains("session.lastRefreshTime") }
        assertEquals(1, tokenRequests)
    }

    @Test
    fun activationLinkShowsTheOutcomeUntilClosed() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://sdk-portal.example/activate?code=ABC-123"))
        val activity = Robolectric.buildActivity(DeepLinkActivity::class.java, link).setup().get()
        // The stub backend refuses every activation code with 403, so the overlay ends on the
        // failure message.
        idleUntil { overlayTexts(activity).contains("Close") }
        assertEquals(listOf("The code could not be activated.", "Close"), overlayTexts(activity))
        clickText(activity, "Close")
        idleUntil { overlayTexts(activity).isEmpty() }
    }

    @Test
    fun statusRefreshesOnlyWhenAsked() {
        assertEquals(EntitlementStatus.Inactive, onMain { PribeNex.status(true) })
        backend.stop()
        // The failed refresh is Grace, which callers see as None; the stored status stays.
        assertEquals(EntitlementStatus.None, onMain { PribeNex.status(true) })
        assertEquals(EntitlementStatus.Inactive, onMain { PribeNex.status(false) })
    }

    @Test
    fun statusChangesFollowsARevokedSession() {
        val seen = mutableListOf<EntitlementStatus>()
        val watcher = MainScope().launch { PribeNex.statusChanges().collect { seen += it } }
        idleUntil { seen.isNotEmpty() }
        // The backend never issued this access token, so entitlement answers 401, and it answers
        // 410 to the unknown refresh token.
        prefs.edit().putString("auth.accessToken", jwt(60)).putString("auth.refreshToken", "unknown").commit()
        assertEquals(EntitlementStatus.None, onMain { PribeNex.status(true) })
        // Inactive is the value seen on subscribing; None follows once the session is revoked.
        assertEquals(listOf(EntitlementStatus.Inactive, EntitlementStatus.None), seen)
        assertNull(prefs.getString("auth.refreshToken", null))
        watcher.cancel()
    }

    @Test
    fun resumeRefreshesOnlyFiveMinutesAfterTheLastRefresh() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val fourMinutesAgo = System.currentTimeMillis() - 4 * 60_000
        prefs.edit().putLong("session.lastRefreshTime", fourMinutesAgo).commit()
        controller.pause().resume()
        // Both looper time and real time pass, so a refresh running off the main thread would have
        // had time to record itself.
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        }
        assertEquals(fourMinutesAgo, prefs.getLong("session.lastRefreshTime", 0))

        prefs.edit().putLong("session.lastRefreshTime", System.currentTimeMillis() - 5 * 60_000).commit()
        controller.pause().resume()
        // The seeded time is about a minute before fourMinutesAgo, so a value past fourMinutesAgo
        // plus 60 000 ms can only come from a new refresh.
        idleUntil { prefs.getLong("session.lastRefreshTime", 0) > fourMinutesAgo + 60_000 }
        assertTrue(prefs.getLong("session.lastRefreshTime", 0) > System.currentTimeMillis() - 10_000)
    }
}
