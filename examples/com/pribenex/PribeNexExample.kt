/*
 * Drives the SDK through an app on Robolectric. ExampleApplication starts the backend stub and
 * initializes PribeNex with a Firebase sign-in before any activity runs. The test reads the
 * status, watches statusChanges, and opens DeepLinkActivity with an activation link. It then waits
 * for the Compose overlay to show Close, clicks it, waits for the overlay to go away, and pauses
 * and resumes the activity. Robolectric runs the main looper only when idled, so idleUntil and
 * onMain pump it until the awaited condition or coroutine completes.
 */
package com.pribenex

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.time.Duration

/**
 * The app's part: starts the backend stand-in and initializes the SDK with a signed-in Firebase
 * user, whose session the SDK migrates.
 */
class ExampleApplication : Application() {
    /**
     * Held by the application so the test can stop it at the end.
     */
    val backend = BackendServer()
    val firebaseAuth = FirebaseAuth(FirebaseUser("firebase-id-token-of-ada"))

    override fun onCreate() {
        super.onCreate()
        // Started before initialize, so backend.baseUrl is ready when the SDK is configured with
        // it.
        backend.start()
        // Runs in Application.onCreate, so the SDK is set up before DeepLinkActivity hands over
        // its intent.
        PribeNex.initialize(
            this,
            AppId("ab-12-cd"),
            PribeNexEnvironment.DEVELOPMENT,
            auth = FirebaseAuthService(firebaseAuth),
            baseUrl = backend.baseUrl
        )
    }
}

/**
 * The activity that the deep link opens; it hands its intent to the SDK.
 */
class DeepLinkActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Example app" })
        // Called on every create, with the intent that carries the deep link.
        PribeNex.handle(this, intent)
    }
}

/**
 * Runs the main looper, advancing its clock, until done() holds.
 */
fun idleUntil(done: () -> Boolean) {
    // A wall-clock bound of 20 seconds; when it passes, check throws IllegalStateException with
    // "timed out".
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Each pass advances the looper clock by 50 ms, running tasks that are due. The short
        // sleep gives work on other threads time to progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

/**
 * Runs block on the main thread, as the app's code would, and waits for its result.
 */
fun <T> onMain(block: suspend () -> T): T {
    // MainScope dispatches to the main looper, so the block advances only while idleUntil pumps
    // the looper.
    val result = MainScope().async { block() }
    idleUntil { result.isCompleted }
    // The deferred is already complete here, so await returns at once with the result, or rethrows
    // the block's exception.
    return runBlocking { result.await() }
}

private fun semanticsNodes(activity: Activity): List<SemanticsNode> {
    // Depth-first: each view comes first, followed by all of its descendants.
    fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.children?.flatMap { views(it) } ?: emptySequence())
    fun nodes(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap { nodes(it) }
    // Only Compose host views implement ViewRootForTest. Each host's unmerged tree is walked, so
    // every node appears separately.
    return views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
        .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.toList()
}

/**
 * Returns an empty list for nodes that have no Text property.
 */
private fun texts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/**
 * The texts that the Compose views in the activity's window show.
 */
fun overlayTexts(activity: Activity): List<String> = semanticsNodes(activity).flatMap(::texts)

/**
 * Clicks the shown element that reads text.
 */
fun clickText(activity: Activity, text: String) {
    // first throws NoSuchElementException if no node shows the text. Reading OnClick or its action
    // fails if the node has no click action.
    semanticsNodes(activity).first { text in texts(it) }.config[SemanticsActions.OnClick].action!!.invoke()
}

/**
 * Run with: mvn -q test -Dtest=PribeNexExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class PribeNexExample {
    @Test
    fun run() {
        // The cast holds because @Config makes ExampleApplication the test's application.
        val app = RuntimeEnvironment.getApplication() as ExampleApplication
        println("status(false) -> ${onMain { PribeNex.status(false) }}")
        // Prints "signed out" when the Firebase user is null after the status call.
        println("Firebase user after migration: ${app.firebaseAuth.currentUser ?: "signed out"}")

        // Collection runs on the main looper, so emissions print only while the looper is idled.
        // The job is cancelled near the end.
        val watcher = MainScope().launch { PribeNex.statusChanges().collect { println("statusChanges() emits $it") } }
        println("status(true) -> ${onMain { PribeNex.status(true) }}")

        // The activation code travels as the code query parameter of the link.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://sdk-portal.example/activate?code=ABC-123"))
        // setup() runs create, so PribeNex.handle receives this intent.
        val controller = Robolectric.buildActivity(DeepLinkActivity::class.java, link).setup()
        val activity = controller.get()
        // ActivationViews shows Close for every outcome state but not while activating, so this
        // waits until activation has finished.
        idleUntil { overlayTexts(activity).contains("Close") }
        println("overlay shows: ${overlayTexts(activity)}")
        clickText(activity, "Close")
        // Waits until no Compose text remains in the window, meaning the overlay was taken down.
        idleUntil { overlayTexts(activity).isEmpty() }
        println("after Close the overlay is removed")

        println("the app goes to the background and comes back:")
        // The resume fires onActivityResumed, the callback LifecycleHandler acts on.
        controller.pause().resume()
        // Runs whatever the resume launched on the main looper, along with any status emissions.
        shadowOf(Looper.getMainLooper()).idle()
        watcher.cancel()
        app.backend.stop()
    }
}
