/*
 * Runs as a single JUnit method so the app can be started and pictured without a device. The
 * launch intent comes from the package manager, and its class name becomes an Activity class by
 * reflection. The drawn decor view is turned into the image.
 */
package com.example.myrunning

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the host's part of starting the app (README). Robolectric launches the manifest's
 * launcher activity, found through the package manager, and its screen is written to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The !! makes the run fail at once if the manifest names no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        // setup() takes the activity through create, start, resume and first layout, so the decor
        // view has a size before it is drawn.
        val activity = Robolectric.buildActivity(activityClass, Intent(launch)).setup().get()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory of the run. PNG is lossless, so the
        // quality value of 100 has no effect.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${launch.component!!.className} 화면: target/start.png")
    }
}
