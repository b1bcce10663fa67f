/*
 * Acts as the single entry point of the SDK: initialize wires the API client, storage-backed auth,
 * entitlement, migration and session managers, registers lifecycle callbacks and launches the
 * app-start session work. Public calls (handle, status, statusChanges) suspend on initDeferred, so
 * they run only after that start-up coroutine finishes. Activation deep links open a Compose
 * overlay over the current activity, and the overlay closes itself through dismissOverlay. All UI
 * and start-up work runs on mainScope.
 */
package com.pribenex

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import com.pribenex.activation.ActivationViewModel
import com.pribenex.activation.DefaultActivationManager
import com.pribenex.activation.views.ActivationFlow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

object PribeNex {

    /**
     * handle accepts an intent only when its URI host matches HOST, its first path segment equals
     * PATH, and it carries a CODE_KEY query parameter.
     */
    private const val STORAGE_PREFIX = "com.pribenex.app."
    private const val HOST = "sdk-portal.example"
    private const val PATH = "activate"
    private const val CODE_KEY = "code"

    private lateinit var api: Api
    private lateinit var appId: AppId

    private lateinit var authManager: AuthManager
    private lateinit var entitlementManager: EntitlementManager
    private lateinit var migrationManager: MigrationManager
    private lateinit var sessionManager: SessionManager

    /**
     * Tracks the last overlay added, so dismissOverlay can detach it from its parent.
     */
    private var composeView: ComposeView? = null

    private var logger: Logger? = null

    private lateinit var auth: AuthService
    private lateinit var lifecycleHandler: LifecycleHandler

    /**
     * Read inside the overlay's composition, so changing it recomposes ActivationFlow with the new
     * visibility.
     */
    private val visibilityState: MutableState<Boolean> = mutableStateOf(false)
    private val mainScope = MainScope()
    // Completed once migration and app start have run; public calls wait on it.
    private val initDeferred = CompletableDeferred<Unit>()

    /**
     * The default sharedPreferences argument calls storageNamespace, which throws
     * IllegalArgumentException when appId is empty.
     */
    fun initialize(
        application: Application,
        appId: AppId,
        environment: PribeNexEnvironment,
        sharedPreferences: SharedPreferences = application.getSharedPreferences(storageNamespace(appId), Context.MODE_PRIVATE),
        auth: AuthService,
        // Overrides the environment's backend, e.g. with a server on this machine.
        baseUrl: String? = null
    ) {
        this.auth = auth
        this.appId = appId
        
        // A non-null baseUrl replaces the environment's URL entirely.
        val baseURL = baseUrl ?: when (environment) {
            PribeNexEnvironment.DEVELOPMENT -> "https://dev.sdk-portal.example/api/v1"
            PribeNexEnvironment.PRODUCTION -> "https://sdk-portal.example/api/v1"
        }
        
        // Only DEVELOPMENT gets a logger, and every manager below receives this nullable value.
        logger = when (environment) {
            PribeNexEnvironment.DEVELOPMENT -> DefaultLogger()
            PribeNexEnvironment.PRODUCTION -> null
        }

        // Construction order follows the dependencies: authManager needs api, entitlementManager
        // needs authManager, migrationManager needs both, and sessionManager needs
        // entitlementManager and migrationManager.
        api = DefaultApi(baseURL)
        val authStorage: AuthStorage = DefaultAuthStorage(sharedPreferences)
        authManager = DefaultAuthManager(logger, api, authStorage)
        val entitlementStorage: EntitlementStorage = DefaultEntitlementStorage(sharedPreferences)
        entitlementManager = DefaultEntitlementManager(logger, entitlementStorage, authManager, api)
        
        val buildInfo = DeviceInfo.fromBuild(application)
        val packageName = application.packageName
        migrationManager = DefaultMigrationManager(logger, appId, packageName, buildInfo, authManager, auth, entitlementManager)
        
        val sessionStorage: SessionStorage = DefaultSessionStorage(sharedPreferences)
        sessionManager = DefaultSessionManager(logger, sessionStorage, entitlementManager, migrationManager)

        lifecycleHandler = LifecycleHandler(mainScope, sessionManager)
        application.registerActivityLifecycleCallbacks(lifecycleHandler)

        // Session start migrates first, under the session lock, and only after it does
        // initDeferred complete and release waiting calls.
        mainScope.launch {
            sessionManager.onAppStart()
            initDeferred.complete(Unit)
        }
    }

    fun handle(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_VIEW) return
        intent.data ?: return

        // The overlay is attached to an activity window, so any other Context is ignored.
        if (context !is Activity) return
        val uri = intent.data ?: return
        if (uri.host != HOST) return

        val pathSegments = uri.pathSegments
        // Example: a link on HOST whose path starts with "activate" and has code=42 passes every
        // check, and "42" becomes the activation code.
        if (pathSegments.size < 1 || pathSegments[0] != PATH) return

        val code = uri.getQueryParameter(CODE_KEY) ?: return

        mainScope.launch {
            // Waiting here ensures appId, authManager and entitlementManager are assigned before
            // the view model is built.
            initDeferred.await()
            val vm = ActivationViewModel(
                DefaultActivationManager(
                    logger,
                    appId,
                    authManager,
                    entitlementManager
                ),
                code
            )
            showOverlay(context, vm)
        }
    }

    private fun showOverlay(context: Activity, viewModel: ActivationViewModel) {
        mainScope.launch {
            // The ComposeView is added on top of the activity's decor view, so it covers the whole
            // window.
            val root = context.window.decorView as ViewGroup
            val view = ComposeView(context).apply {
                setContent {
                    ActivationFlow(viewModel, visibilityState.value) { dismissOverlay() }
                }
            }
            root.addView(view)
            composeView = view
            visibilityState.value = true
        }
    }

    private fun dismissOverlay() {
        mainScope.launch {
            visibilityState.value = false
            // The safe cast skips removal when the view is no longer attached, and the field is
            // then cleared.
            composeView?.let { (it.parent as? ViewGroup)?.removeView(it) }
            composeView = null
        }
    }

    /**
     * With refresh = false the entitlement manager decides whether to reuse stored state.
     */
    suspend fun status(refresh: Boolean = false): EntitlementStatus {
        initDeferred.await()
        val result = entitlementManager.entitlements(refresh)
        // Only a Status result passes through, and Grace and None both report
        // EntitlementStatus.None.
        return when (result) {
            is EntitlementResult.Status -> result.status
            is EntitlementResult.Grace, is EntitlementResult.None -> EntitlementStatus.None
        }
    }

    fun statusChanges(): Flow<EntitlementStatus> =
        flow {
            initDeferred.await()
            emitAll(entitlementManager.watchStatus())
        }

    internal fun storageKey(domain: String, named: String): String {
        // Both parts must be non-empty, otherwise require throws IllegalArgumentException. For
        // example, "auth" and "token" give "auth.token".
        require(domain.isNotEmpty()) { "domain is required." }
        require(named.isNotEmpty()) { "named is required." }
        return "$domain.$named"
    }

    /**
     * Dashes are stripped, so "ab-12-cd" gives "com.pribenex.app.ab12cd".
     */
    private fun storageNamespace(appId: AppId): String {
        require(!appId.isEmpty()) { "appId is required." }
        return STORAGE_PREFIX + appId.string.replace("-", "")
    }
}
