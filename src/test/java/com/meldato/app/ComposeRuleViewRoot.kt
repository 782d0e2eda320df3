package com.meldato.app

import android.os.Looper
import android.view.ViewRootImpl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Robolectric's ViewRootImpl with one allowance for the compose test rule (robolectric.properties
 * names it). The rule runs the screens' effects on an unconfined test dispatcher, so an effect that a
 * network call or a flow set on the repository's IO thread wakes goes on on that thread, and the
 * snapshot changes it sends there can reach a window the main thread is attaching. On a device those
 * effects run on the main thread. Only view work under the rule's continuation is let through; any
 * other call from a wrong thread fails as it would on a device.
 */
@Implements(value = ViewRootImpl::class, isInAndroidSdk = false)
class ComposeRuleViewRoot : ShadowViewRootImpl() {
    @Implementation
    protected fun checkThread() {
        val underRule = Looper.myLooper() != Looper.getMainLooper() &&
            Thread.currentThread().stackTrace.any { it.className.startsWith(RULE_CONTINUATION) }
        if (!underRule) reflector(Real::class.java, realObject).checkThread()
    }

    @ForType(ViewRootImpl::class)
    interface Real {
        @Direct
        fun checkThread()
    }

    private companion object {
        const val RULE_CONTINUATION = "androidx.compose.ui.test.ApplyingContinuationInterceptor"
    }
}
