/*
 * Renders every widget from real data without a device. run loads the properties into the widget
 * preferences, adds one widget per provider, idles the main looper for a fixed time, then prints
 * each view tree; show walks the tree depth first.
 */
package app.widget

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import java.io.File
import java.util.Properties

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import tech.qqss.wordflows.R

import xyz.valtemex.wordflows.wordflows.HomeWidgetProvider

/**
 * Not a test: the README's start command. Does the launcher's and the Flutter side's part: writes the widget
 * data from the properties file named by -Dwidgets, adds one widget of each provider and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetsRun {
    @get:Rule
    val host = WidgetHost()

    @Test
    fun run() {
        // File.reader decodes UTF-8, so the file may hold Chinese text unescaped. Without
        // -Dwidgets, File(null) throws.
        val data = Properties().apply { File(System.getProperty("widgets")).reader().use { load(it) } }
        host.widgetData(*data.stringPropertyNames().map { it to data.getProperty(it) }.toTypedArray())
        // mapOf keeps insertion order, so the widgets print in the order listed.
        val ids = mapOf(
            ProgressWidgetProvider::class.java to R.layout.progress_widget_provider,
            ReviewWidgetProvider::class.java to R.layout.review_widget,
            TargetWidgetProvider::class.java to R.layout.target_widget_provider,
            HomeWidgetProvider::class.java to R.layout.home_widget_layout
        ).map { (provider, layout) -> provider.simpleName to host.addWidget(provider, layout) }
        // The fetches and images arrive on their own threads; five seconds bound the wait.
        repeat(50) {
            // The wait is fixed and checks nothing, so a fetch slower than that prints the layout
            // as first inflated.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        for ((name, id) in ids) {
            println("== $name")
            show(host.view(id))
        }
    }

    private fun show(view: View) {
        // Views without an id print nothing, but their children are still walked.
        val name = if (view.id == View.NO_ID) null else host.context.resources.getResourceEntryName(view.id)
        when {
            name == null -> {}
            // Visibility is tested before type, so a hidden view prints hidden and, by the check
            // below, its children are skipped.
            view.visibility == View.GONE -> println("$name: hidden")
            view is TextView -> println("$name: ${view.text}")
            view is ProgressBar -> println("$name: ${view.progress} of ${view.max}")
            view is ImageView -> println("$name: " + if (view.drawable == null) "no image" else "image")
        }
        if (view is ViewGroup && view.visibility != View.GONE) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
