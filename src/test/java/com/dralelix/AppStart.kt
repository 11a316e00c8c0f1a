/*
 * Walks through up to five screens, starting from Splash. Each screen after the first is built
 * from the intent the one before it started, and the walk ends when no new screen is started in
 * time. For every step it lists the texts of shown views and writes a PNG numbered by step under
 * target/screens.
 */
package com.dralelix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: launches the launcher activity with the backend stand-in running, follows the screens the
 * app opens, and for each prints the activity and its visible texts and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : JobTestBase() {
    @Test
    fun start() {
        // mkdirs also makes missing parent folders; file names begin with the step number, so they
        // sort in the order the screens were shown.
        val folder = File("target/screens").apply { mkdirs() }
        var screen: Activity = Robolectric.buildActivity(Splash::class.java).setup().get()
        for (n in 1..5) {
            // The condition is already true, so this step does no waiting of its own.
            waitUntil("the screen to settle", 3000) { true }
            show(n, screen, folder)
            var next: android.content.Intent? = null
            try {
                // The intent is stored inside the condition, so the one seen when the wait ends is
                // kept for the next step.
                waitUntil("the next screen", 5000) { next = shadowOf(screen).nextStartedActivity; next != null }
            } catch (e: AssertionError) {
                break
            }
            val intent = next!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, intent).setup().get()
        }
    }

    private fun show(n: Int, screen: Activity, folder: File) {
        val root = screen.window.decorView
        println("== ${screen.javaClass.simpleName}")
        texts(root).forEach { println("   $it") }
        // A window that was never laid out has width and height 0, so a 480 by 800 bitmap is used
        // instead.
        val width = if (root.width > 0) root.width else 480
        val height = if (root.height > 0) root.height else 800
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(folder, "$n-${screen.javaClass.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: $file")
    }

    private fun texts(view: View): List<String> = when {
        // Hidden views are skipped with all their children; an empty text view gives its hint, and
        // blank results are dropped.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString().ifEmpty { view.hint?.toString() ?: "" }).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
