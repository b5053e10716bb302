/*
 * Hosts the Compose UI, passing it the shared graph and a destination taken from the launch or any
 * later intent. Resume, pause and every touch are forwarded to the graph so it can tell when the
 * app is visible and in use.
 */
package cn.pribedor.study

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import cn.pribedor.study.ui.StudyApp

class MainActivity : ComponentActivity() {
    /**
     * Observable state, so a destination from onNewIntent recomposes StudyApp; the callback given
     * to StudyApp clears it once used.
     */
    private val destination = mutableStateOf<String?>(null)
    private val graph get() = (application as StudyApplication).graph

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        destination.value = intent.getStringExtra("destination")
        setContent {
            StudyApp(
                graph,
                destination.value,
                { destination.value = null }
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        destination.value = intent.getStringExtra("destination")
    }

    /**
     * Foreground is set after super.onResume and cleared before super.onPause.
     */
    override fun onResume() { super.onResume(); graph.foreground(true) }
    override fun onPause() { graph.foreground(false); super.onPause() }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        graph.interaction()
        return super.dispatchTouchEvent(event)
    }

    fun orientation(wide: Boolean) {
        requestedOrientation = if (wide) ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
