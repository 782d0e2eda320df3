package com.meldato.app.ocio

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.meldato.app.MainActivity
import com.meldato.app.MsnApp
import com.meldato.app.R

/**
 * Ventana del sistema sobre otras apps con el vivo de Ocio. Un toque vuelve a la app en la
 * pestaña Ocio; la cruz lo cierra.
 */
class OcioOverlayService : Service() {
    private var window: View? = null
    private var playerView: PlayerView? = null

    override fun onBind(intent: Intent?): IBinder? = null

    // Not restarted after the process dies: the stream is gone with it.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_NOT_STICKY

    override fun onCreate() {
        super.onCreate()
        running = true
        val ocio = (application as MsnApp).ocio
        val root = LayoutInflater.from(this).inflate(R.layout.ocio_overlay_player, null)
        playerView = root.findViewWithTag<PlayerView>("player").apply {
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            player = ocio.player
        }
        root.setOnClickListener {
            ocio.requestExpand()
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        }
        // dismiss() also stops this service.
        root.findViewWithTag<View>("close").setOnClickListener { ocio.dismiss() }
        // 200 x 113 dp (16:9) at the same spot as the in-app mini player.
        val dp = resources.displayMetrics.density
        val params = WindowManager.LayoutParams(
            (200 * dp).toInt(), (113 * dp).toInt(),
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = (16 * dp).toInt()
            y = (140 * dp).toInt()
        }
        getSystemService(WindowManager::class.java)!!.addView(root, params)
        window = root
    }

    override fun onDestroy() {
        // Releases the video surface so the app's own view can take the player back.
        playerView?.player = null
        window?.let { getSystemService(WindowManager::class.java)!!.removeView(it) }
        running = false
        super.onDestroy()
    }

    companion object {
        /** True from creation to destruction of the service. */
        @Volatile
        var running = false
            private set

        fun start(context: Context) {
            context.startService(Intent(context, OcioOverlayService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, OcioOverlayService::class.java))
        }
    }
}
