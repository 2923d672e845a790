/*
 * Runs one launcher-style start under Robolectric with native graphics, so the main screen can be
 * drawn into a real bitmap. LaunchActivity is built, and the main looper is advanced so it can
 * start the next screen. The intent it started is used to build MainActivity, and the looper is
 * advanced again. The laid-out view tree is then printed as text and written out as a PNG. Nothing
 * is asserted: the console lines and the image file are the whole output.
 */
package com.telrinor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (see README): runs the app under Robolectric as the launcher does, LaunchActivity
 * then MainActivity, prints the texts the main screen shows and saves a picture of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // Two seconds of looper time let LaunchActivity's delayed hand-off run; if nothing has
        // started by then, next is null and the printed line shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(launch.get()).nextStartedActivity
        println("LaunchActivity started: ${next?.component?.className}")
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val root = main.window.decorView
        // Measured and laid out by hand at a fixed 1080x1920, since nothing attaches the decor
        // view to a real window here; without this pass the views keep zero size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        printTexts(root, "")
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run, and mkdirs creates
        // target/screens when it is missing.
        val file = File("target/screens/main.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Main screen saved to ${file.absolutePath}")
    }

    /**
     * Walks the tree depth first and prints each visible TextView that has text. A hidden group is
     * skipped along with all of its children, and indent is passed down unchanged, so every line
     * prints flat.
     */
    private fun printTexts(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("$indent${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
    }
}
