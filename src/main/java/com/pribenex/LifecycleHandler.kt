/*
 * On every activity resume, launches sessionManager.onAppResume in the given scope; the other
 * lifecycle callbacks do nothing.
 */
package com.pribenex

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Refreshes the session whenever an activity of the app resumes.
 */
internal class LifecycleHandler(
    private val scope: CoroutineScope,
    private val sessionManager: SessionManager
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityResumed(activity: Activity) {
        // launch returns immediately, so the resume callback never waits for the session work.
        // Failures go to the scope's exception handling.
        scope.launch { sessionManager.onAppResume() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
