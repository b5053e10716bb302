package cn.pribedor.study

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not part of the normal test run): `mvn -q test -Dtest=Launcher`. Starts the stand-in
 * server, lets Robolectric create StudyApplication from the manifest and launch MainActivity from
 * the launcher intent, waits until StudyGraph is ready and writes what the app shows to
 * target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class Launcher {
    @Test
    fun start() {
        val address = TestHost.address
        val application = ApplicationProvider.getApplicationContext<StudyApplication>()
        TestHost.setUp()
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).onActivity { activity ->
            val deadline = System.currentTimeMillis() + 60_000
            while (!application.graph.ready.value && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Start screen: $file")
            println("Stand-in server: $address (accounts in stubs/resources/cn/pribedor/study/stubs/accounts.json)")
        }
    }
}
