/*
 * A JUnit rule for the widget tests that owns an HTTP server on a free loopback port and drives
 * widgets through Robolectric's AppWidgetManager shadow. A test serves a response, stores its URL,
 * adds a widget (whose creation runs onUpdate), then awaits the result.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.sun.net.httpserver.HttpServer

import es.antonborri.home_widget.HomeWidgetProvider

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the launcher and the app's Flutter side for a test: serves answers on 127.0.0.1, writes widget data, adds widgets. */
class WidgetHost : ExternalResource() {
    val context: Context = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager = AppWidgetManager.getInstance(context)
    /**
     * Keeps only the WF-TOKEN of the latest request to any served path, or null if that request
     * had none.
     */
    val headers = mutableMapOf<String, String?>()
    /**
     * Port 0 lets the system pick a free port. The server starts with the rule and stops in after.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }

    override fun after() = server.stop(0)

    /** Answers GET [path] with [body] and returns its URL. */
    fun serve(path: String, body: ByteArray): String {
        // Contexts match by longest path prefix, so /progress/bad stays apart from /progress.
        // Registering one path twice throws.
        server.createContext(path) { exchange ->
            headers["WF-TOKEN"] = exchange.requestHeaders.getFirst("WF-TOKEN")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        return "http://127.0.0.1:${server.address.port}$path"
    }

    fun serve(path: String, json: String) = serve(path, json.toByteArray())

    /** The URLs of the three failed fetches: none, bad JSON, and [json] with a code other than 200. */
    fun failingUrls(path: String, json: String) =
        listOf("", serve("$path/bad", "{not json"), serve("$path/500", json.replace("\"code\":200", "\"code\":500")))

    fun widgetData(vararg pairs: Pair<String, String>) {
        // commit writes at once, so the data is there when addWidget runs onUpdate.
        val editor = context.getSharedPreferences(HomeWidgetProvider.PREFERENCES, Context.MODE_PRIVATE).edit()
        pairs.forEach { (key, value) -> editor.putString(key, value) }
        editor.commit()
    }

    fun addWidget(provider: Class<out AppWidgetProvider>, layout: Int): Int =
        shadowOf(manager).createWidget(provider, layout)

    fun view(id: Int): View = shadowOf(manager).getViewFor(id)

    /** Runs the main looper until [done] holds for the widget's view, for at most ten seconds. */
    fun await(id: Int, done: (View) -> Boolean): View {
        repeat(200) {
            // Robolectric runs posted main-thread work only when the looper is idled, and the
            // sleep gives the fetch threads time. 200 rounds of 50 ms make the ten seconds.
            shadowOf(Looper.getMainLooper()).idle()
            if (done(view(id))) return view(id)
            Thread.sleep(50)
        }
        throw AssertionError("widget $id did not show the expected content")
    }
}

fun png(width: Int, height: Int): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

fun View.text(id: Int) = find<TextView>(id).text.toString()

fun View.hasImage(id: Int) = find<ImageView>(id).drawable != null

/** Clicks [id] and returns the intent that the click started or sent. */
fun View.click(id: Int): android.content.Intent {
    find<View>(id).performClick()
    val application = shadowOf(RuntimeEnvironment.getApplication())
    // nextStartedActivity removes the start it returns, so clicks in a row each see their own.
    // With neither a start nor a broadcast, last throws.
    return application.nextStartedActivity ?: application.broadcastIntents.last()
}
