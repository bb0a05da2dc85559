package com.alvidex.gateway

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.alvidex.gateway.engine.GatewayStatus
import com.alvidex.gateway.ui.MainViewModel
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app the way a phone would, in Robolectric, beside the stand-ins
 * (mvn -Pstart test [-Dstart.seconds=N]). Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class AppLauncher {

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() {
            Harness.standIns()
            println("server stand-in: ${Harness.server.url}")
        }
    }

    @Test
    fun start() {
        Harness.startProviders()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A missing or non-numeric start.seconds gives 10 seconds.
        val seconds = System.getProperty("start.seconds")?.toLongOrNull() ?: 10
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // The phone's clock runs with real time; started services are created as the system would.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Runs after each idle so a service the app has just started is created within the
            // same 100 ms step.
            Harness.runServices()
            Thread.sleep(100)
        }
        // NATIVE graphics mode is what lets the view tree draw real pixels into this bitmap.
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png").absoluteFile
        // target/ may not exist yet on a clean checkout.
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val screen = ViewModelProvider(activity)[MainViewModel::class.java].screen.value
        println("screen shown: $screen (picture: $png)")
        println("gateway state: ${GatewayStatus.state.value}")
        val log = GatewayStatus.log.value
        println("gateway log (${log.size} line(s)):")
        // Printed in the reverse of the stored order.
        log.reversed().forEach { println("  ${it.kind}: ${it.text}") }
    }
}
