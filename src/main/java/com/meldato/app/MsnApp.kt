package com.meldato.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.meldato.app.audio.MsnSounds
import com.meldato.app.data.MessengerRepository
import com.meldato.app.ocio.OcioPlayback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** La app: repositorio, sonidos y reproductor de Ocio compartidos por pantallas y servicios. */
class MsnApp : Application() {
    /** Work that outlives a screen (push token, Ocio reconnects); a failure does not cancel the rest. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Created on first use, from the server settings.
    val repo by lazy { MessengerRepository(this, getString(R.string.server_url), getString(R.string.server_key)) }
    val sounds by lazy { MsnSounds(this) }
    val ocio by lazy { OcioPlayback(this, appScope) }

    // Activities between onStart and onStop; read from the push service's thread.
    @Volatile private var started = 0

    /** True while some activity of the app is visible. */
    val inForeground: Boolean get() = started > 0

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { started++ }
            override fun onActivityStopped(activity: Activity) { started-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
