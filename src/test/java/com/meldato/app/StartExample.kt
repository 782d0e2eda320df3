/*
 * Native graphics mode lets the decor view draw real pixels, and the qualifiers fix a 360 by 640
 * dp screen at xhdpi's factor of two, so the image comes out at 720 by 1280 pixels.
 */
package com.meldato.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * The README's start (`mvn test -Dtest=StartExample`): the stub server, then the app under Robolectric
 * until its first screen shows, saved as target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExample {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Called only to get the shared stub server running before the activity starts.
        StubServer.shared()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // Children under the root mean the first screen has been composed; waitForIdle then lets
        // pending recompositions settle before drawing.
        compose.waitUntil(10_000) { compose.onRoot().fetchSemanticsNode().children.isNotEmpty() }
        compose.waitForIdle()
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        File("target").mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
