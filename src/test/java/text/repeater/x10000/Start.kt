/*
 * launch() plays the host's part: it asks the package manager for the launch intent, loads the
 * class the intent names and sets that activity up. Start uses launch() with native graphics to
 * draw the visible window into a bitmap and save it as a PNG.
 */
package text.repeater.x10000

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** Does the host's part, as Android does: starts the activity that the manifest names as launcher. */
fun launch(): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    // The !! throws if the manifest names no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(intent.component!!.className) as Class<Activity>
    // setup() takes the activity through create, start and resume.
    return Robolectric.buildActivity(activity, intent).setup()
}

/** The app's start (not part of the default test run): launches it and saves the screen as target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val screen = launch().visible().get().window.decorView
        // The bitmap matches the decor view's laid-out size, at 4 bytes per pixel.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/start.png").absoluteFile
        // use closes the stream once the PNG is written, even if compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
