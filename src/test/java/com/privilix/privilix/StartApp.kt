package com.privilix.privilix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.privilix.privilix.api.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/**
 * The app's start command (README): under Robolectric, creates the Application from the manifest,
 * launches the launcher activity as a launcher does, lets the main looper run, follows each
 * activity that the shown one starts, prints each, and saves a screenshot of the last one to
 * target/screenshot.png. With -Dstart.phone it starts signed in (README). Not a test: Surefire runs
 * it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        // Frames come as the looper's clock moves, so the app's endless animations can't hold it.
        ShadowChoreographer.setPaused(true)
        // -Dstart.phone=<+7 phone of a stand-in user>: signed in first as on a fresh install (login,
        // SMS code, welcome, main), the app closed, then started again below with the credentials stored.
        System.getProperty("start.phone")?.takeIf { it.isNotEmpty() }?.let { phone ->
            Backend.awaitStandIn()
            Backend.signedInMain(phone)
            Backend.closeActivities()
            println("signed in as $phone; starting again")
        }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var last: Activity? = null
        var shown = 0
        while (intent != null && shown < 12) {
            val name = intent.component!!.className
            val type = Class.forName(name).asSubclass(Activity::class.java)
            last = Robolectric.buildActivity(type, intent).setup().get()
            println("activity shown: $name")
            shown++
            repeat(40) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(25)
            }
            intent = shadowOf(app).nextStartedActivity
        }
        last?.let { screenshot(it) }
    }

    private fun screenshot(activity: Activity) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot of ${activity.javaClass.name}: ${file.absolutePath}")
    }
}
