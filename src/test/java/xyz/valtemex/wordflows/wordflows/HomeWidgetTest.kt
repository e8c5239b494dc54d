/*
 * Robolectric tests of the app's HomeWidgetProvider. They cover its default and data-driven
 * renders with their click intents, and the periodic WorkManager job it schedules, runs, keeps on
 * a second enable and cancels on disable.
 */
package xyz.valtemex.wordflows.wordflows

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View

import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper

import app.widget.WidgetHost
import app.widget.click
import app.widget.find
import app.widget.hasImage
import app.widget.png
import app.widget.text

import java.io.File
import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import tech.qqss.wordflows.R

@RunWith(RobolectricTestRunner::class)
class HomeWidgetTest {
    @get:Rule
    val host = WidgetHost()

    private fun addWidget() = host.addWidget(HomeWidgetProvider::class.java, R.layout.home_widget_layout)

    @Test
    fun showsMessageTitleAndClicks() {
        // No widget data is written yet, so this is the render with defaults.
        var view = host.view(addWidget())
        assertEquals("No Message Set", view.text(R.id.widget_message))
        assertEquals(View.VISIBLE, view.find<View>(R.id.widget_title).visibility)
        assertEquals(View.GONE, view.find<View>(R.id.widget_img).visibility)
        // The title click is expected to send a homeWidget URI, and the container click to start
        // MainActivity.
        assertEquals("homeWidget://titleClicked", view.click(R.id.widget_title).dataString)
        val opened = view.click(R.id.widget_container)
        assertEquals(MainActivity::class.java.name, opened.component?.className)

        // The image is read from the file path stored under dashIcon.
        val icon = File(host.context.filesDir, "dash.png").apply { writeBytes(png(4, 4)) }
        host.widgetData("message" to "Hi", "dashIcon" to icon.path)
        // A new widget is added because data is read only when onUpdate runs.
        view = host.view(addWidget())
        assertEquals("Hi", view.text(R.id.widget_message))
        assertEquals(View.GONE, view.find<View>(R.id.widget_title).visibility)
        assertTrue(view.hasImage(R.id.widget_img))
        assertEquals("homeWidget://message?message=Hi", view.click(R.id.widget_message).dataString)
    }

    @Test
    fun periodicWorkRefreshesTheWidget() {
        // The test WorkManager must exist before addWidget, since the work is expected to be
        // queued by then.
        WorkManagerTestInitHelper.initializeTestWorkManager(host.context)
        val workManager = WorkManager.getInstance(host.context)
        val id = addWidget()
        val work = workManager.getWorkInfosForUniqueWork("HomeWidgetProvider").get().single()
        // Fifteen minutes is also the shortest period WorkManager allows.
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)

        host.widgetData("message" to "refreshed")
        // Robolectric also hands an explicit broadcast to every receiver whose filter matches; Android
        // hands it to the named provider alone.
        shadowOf(host.context as Application).registeredReceivers.map { it.broadcastReceiver }
            .filter { it !is HomeWidgetProvider }.forEach(host.context::unregisterReceiver)
        // The test driver marks the constraints and period delay as met, which runs the job once;
        // its update must bring the new message.
        val driver = WorkManagerTestInitHelper.getTestDriver(host.context)!!
        driver.setAllConstraintsMet(work.id)
        driver.setPeriodDelayMet(work.id)
        host.await(id) { it.text(R.id.widget_message) == "refreshed" }

        val provider = HomeWidgetProvider()
        provider.onEnabled(host.context)
        // An unchanged id shows that a repeat enable keeps the queued work instead of replacing
        // it.
        assertEquals(work.id, workManager.getWorkInfosForUniqueWork("HomeWidgetProvider").get().single().id)
        // AppWidgetProvider.onReceive routes this action to onDisabled. Cancelled work stays
        // queryable with state CANCELLED.
        provider.onReceive(host.context, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        val state = workManager.getWorkInfosForUniqueWork("HomeWidgetProvider").get().single().state
        assertEquals(WorkInfo.State.CANCELLED, state)
    }
}
