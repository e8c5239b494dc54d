/*
 * Robolectric tests of the progress widget. One test runs a full fetch and render against
 * WidgetHost's local server. Another renders edited JSON directly to check the badge bounds, the
 * 99+ cap and the minimum bar. A third checks the error text after each failing fetch.
 */
package app.widget

import android.view.View
import android.widget.ProgressBar

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import tech.qqss.wordflows.R

@RunWith(RobolectricTestRunner::class)
class ProgressWidgetTest {
    @get:Rule
    val host = WidgetHost()

    private val json = """{"code":200,"data":{"level":1.5,"wordsLearnedForToday":30,"learnTargetForToday":50,"daysLeft":12}}"""

    @Test
    fun showsFetchedProgress() {
        host.widgetData("wordProgressRequestUrl" to host.serve("/progress", json), "WF-Token" to "token-1")

        val id = host.addWidget(ProgressWidgetProvider::class.java, R.layout.progress_widget_provider)
        // The fetch finishes on its own coroutine, so the test polls until the count text is set.
        val view = host.await(id) { it.text(R.id.tv_learnTargetForToday).isNotEmpty() }

        assertEquals("30/50", view.text(R.id.tv_learnTargetForToday))
        assertEquals("完成目标预计剩余12天", view.text(R.id.tv_daysLeft))
        assertEquals(60, view.find<ProgressBar>(R.id.progress_bar).progress)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), levels(view))
        assertEquals("https://u.wordapp.example/universal/homeFeeds", view.click(R.id.llProgressView).dataString)
        // The token is written under preference key WF-Token and must arrive as header WF-TOKEN.
        assertEquals("token-1", host.headers["WF-TOKEN"])
    }

    private fun levels(view: View) = listOf(R.id.ll_level0, R.id.ll_level1, R.id.ll_level2).map { view.find<View>(it).visibility }

    @Test
    fun levelBadgeCountsAndBar() {
        val id = host.addWidget(ProgressWidgetProvider::class.java, R.layout.progress_widget_provider)
        // Each level maps to the index of the badge that must be visible. "null" writes a JSON
        // null, which the renderer treats as 1.0.
        val badges = mapOf("0.5" to 0, "2.4" to 1, "2.5" to 2, "null" to 1)
        for ((level, shown) in badges) {
            renderProgressWidgetFromJson(host.context, host.manager, id, json.replace("1.5", level))
            assertEquals(level, View.VISIBLE, levels(host.view(id))[shown])
            assertEquals(level, 2, levels(host.view(id)).count { it == View.GONE })
        }

        // Only wordsLearnedForToday holds 30 in the JSON, so this makes 150 learned of 50.
        renderProgressWidgetFromJson(host.context, host.manager, id, json.replace("30", "150"))
        assertEquals("99+/50", host.view(id).text(R.id.tv_learnTargetForToday))

        // 0 of 50 gives progress 0, which the renderer raises to 1.
        renderProgressWidgetFromJson(host.context, host.manager, id, json.replace("30", "0"))
        assertEquals(1, host.view(id).find<ProgressBar>(R.id.progress_bar).progress)
    }

    @Test
    fun failedFetchShowsTheError() {
        for (url in host.failingUrls("/progress", json)) {
            host.widgetData("wordProgressRequestUrl" to url)
            // Widget data is read when onUpdate runs, so each URL gets a newly added widget.
            val id = host.addWidget(ProgressWidgetProvider::class.java, R.layout.progress_widget_provider)
            host.await(id) { it.text(R.id.tvWordsStr) == "解析JSON失败" }
        }
    }
}
