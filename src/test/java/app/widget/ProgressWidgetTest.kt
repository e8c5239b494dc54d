package app.widget

import android.view.View
import android.widget.ProgressBar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import tech.qqss.wordflows.R

@RunWith(RobolectricTestRunner::class)
class ProgressWidgetTest {
    private val host = WidgetHost()

    @After
    fun stop() = host.stop()

    @Test
    fun showsFetchedProgress() {
        val url = host.serve(
            "/progress",
            """{"code":200,"data":{"level":1.5,"wordsLearnedForToday":30,"learnTargetForToday":50,"daysLeft":12}}"""
        )
        host.widgetData("wordProgressRequestUrl" to url, "WF-Token" to "token-1")

        val id = host.addWidget(ProgressWidgetProvider::class.java, R.layout.progress_widget_provider)
        val view = host.await(id) { v -> v.takeIf { it.text(R.id.tv_learnTargetForToday).isNotEmpty() } }

        assertEquals("30/50", view.text(R.id.tv_learnTargetForToday))
        assertEquals("完成目标预计剩余12天", view.text(R.id.tv_daysLeft))
        assertEquals(60, view.find<ProgressBar>(R.id.progress_bar).progress)
        assertEquals(View.VISIBLE, view.find<View>(R.id.ll_level1).visibility)
        assertEquals(View.GONE, view.find<View>(R.id.ll_level0).visibility)
        assertEquals("token-1", host.headers["WF-TOKEN"])
    }
}
