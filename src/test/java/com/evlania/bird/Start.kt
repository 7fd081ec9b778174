/*
 * Launches MainActivity under Robolectric with native graphics and saves a PNG of its window.
 * setup() takes the activity through create, start and resume, and the idle lets queued work and
 * timed animations run. The decor view is then drawn into a bitmap of its own size.
 */
package com.evlania.bird

import android.graphics.Bitmap
import android.graphics.Canvas
import com.evlania.bird.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start under Robolectric, the app's host here: BirdApplication comes up from the manifest,
 * MainActivity is launched to resumed, and what its window shows is written to target/start.png.
 * Run it with `mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Three seconds of main-looper time let posted tasks and timed animations finish before
        // the capture.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start.png").absoluteFile
        // PNG is lossless and ignores the quality value; use closes the stream once the image is
        // written.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
