/*
 * Renders views under Robolectric's native graphics at xhdpi and drives touch events on them.
 * drawn gives any view an exact 100×100 pixel size and draws it into a fresh ARGB bitmap, so tests
 * can sample single pixels. One test checks that the headphone ring and a round cover draw before
 * any data is set. The other presses a CommonScaleContainer and checks its scale once the press
 * ends.
 */
package com.evlania.bird.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import com.evlania.bird.R
import com.evlania.scale_module.CommonScaleContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Views drawn and touched in the states their callers can leave them in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class ViewsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun drawn(v: View): Bitmap {
        // EXACTLY specs force the size regardless of layout params; both numbers are pixels, not
        // dp.
        v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 100, 100)
        return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    }

    @Test
    fun viewsDrawBeforeTheirDataAndWithoutAnImageSize() {
        // The headphone ring as inflated, before a level is set: only its background circle.
        val child = LayoutInflater.from(app).inflate(R.layout.view_new_headphone_child, null)
        val ring = child.findViewById<HeadPhoneProgressView>(R.id.hppv_new_headphone_progress)
        assertTrue(drawn(ring).getPixel(50, 8) != Color.TRANSPARENT)

        // A cover with no size of its own fills the view.
        val cover = RoundImageView(app).apply { setImageDrawable(ColorDrawable(Color.RED)) }
        // A ColorDrawable reports no intrinsic size, so the centre pixel is exactly red only if
        // the cover stretches it over the view.
        assertTrue(drawn(cover).getPixel(50, 50) == Color.RED)
    }

    @Test
    fun scaleContainerBuiltInCodeTakesAPress() {
        val container = CommonScaleContainer(app)
        val t = SystemClock.uptimeMillis()
        container.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Advancing the main looper clock 200 ms runs any posted or delayed work before the next
        // event.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // Both events share downTime t, so the up closes the same gesture 200 ms later.
        container.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 5f, 5f, 0))
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(1f, container.scaleX)
    }
}
