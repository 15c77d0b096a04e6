package com.bratavan.prisma

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bratavan.scan.device.DeviceScanner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: starts the app in Robolectric as Android would, prints the visible
 * view tree with its texts and writes a picture of the screen to target/screen.png. It is not part
 * of the test run (its name matches none of surefire's test patterns).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {

    @Test
    fun start() {
        val activity = startMainActivity().get()
        // Twenty steps of 100 ms advance the main looper two seconds, so work posted during setup,
        // delayed callbacks included, runs before the tree is read.
        for (i in 0 until 20) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        printTree(activity.window.decorView, "")
        val root = activity.window.decorView
        // setup() has laid out the decor view, so its size is non-zero; createBitmap throws on a
        // zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Relative to the working directory of the run.
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
    }

    private fun printTree(view: View, indent: String) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
    }
}

/** Binds DeviceScanner when the activity asks for it, which Android does and Robolectric does not. */
fun startMainActivity() = RuntimeEnvironment.getApplication().let { app ->
    val service = Robolectric.buildService(DeviceScanner::class.java).create().get()
    // Registered before setup(), so a bind the activity makes while it is being created finds this
    // service.
    shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DeviceScanner::class.java), service.onBind(Intent(app, DeviceScanner::class.java)))
    Robolectric.buildActivity(MainActivity::class.java).setup()
}
