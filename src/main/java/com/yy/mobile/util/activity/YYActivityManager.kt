/*
 * Keeps the Application and the foreground activity in one enum instance that registers itself for
 * lifecycle callbacks. Reading application before init throws, as it is lateinit; afterwards a
 * resume sets currentActivity and a pause clears it.
 */
package com.yy.mobile.util.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Knows the Application and the resumed activity once the app's start hands it the Application.
 */
enum class YYActivityManager : Application.ActivityLifecycleCallbacks {
    INSTANCE;

    lateinit var application: Application
        private set

    var currentActivity: Activity? = null
        private set

    fun init(app: Application) {
        application = app
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // Compared by identity, so a pause arriving after another activity resumed leaves the
        // newer one in place.
        if (currentActivity === activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
