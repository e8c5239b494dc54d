package app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView

import com.sun.net.httpserver.HttpServer

import es.antonborri.home_widget.HomeWidgetProvider

import java.net.InetSocketAddress

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the launcher and the app's Flutter side for a test: serves JSON on 127.0.0.1, writes widget data, adds widgets. */
class WidgetHost {
    val context: Context = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager = AppWidgetManager.getInstance(context)
    val headers = mutableMapOf<String, String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }

    /** Answers GET [path] with [body] and returns its URL. */
    fun serve(path: String, body: ByteArray): String {
        server.createContext(path) { exchange ->
            headers["WF-TOKEN"] = exchange.requestHeaders.getFirst("WF-TOKEN")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        return "http://127.0.0.1:${server.address.port}$path"
    }

    fun serve(path: String, json: String) = serve(path, json.toByteArray())

    fun widgetData(vararg pairs: Pair<String, String>) {
        val editor = context.getSharedPreferences(HomeWidgetProvider.PREFERENCES, Context.MODE_PRIVATE).edit()
        pairs.forEach { (key, value) -> editor.putString(key, value) }
        editor.commit()
    }

    fun addWidget(provider: Class<out AppWidgetProvider>, layout: Int): Int =
        shadowOf(manager).createWidget(provider, layout)

    fun view(id: Int): View = shadowOf(manager).getViewFor(id)

    /** Runs the main looper until [done] holds for the widget's view, for at most ten seconds. */
    fun <T> await(id: Int, done: (View) -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            done(view(id))?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("widget $id did not show the expected content")
    }

    fun stop() = server.stop(0)
}

fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

fun View.text(id: Int) = find<TextView>(id).text.toString()
