/*
 * Robolectric tests of the target widget: a full render with a served icon, a response without
 * wordTag, and the bare layout after each failed fetch.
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
class TargetWidgetTest {
    @get:Rule
    val host = WidgetHost()

    private fun json() = """{"code":200,"data":{"wordTag":{"name":"CET-4","iconUrl":"${host.serve("/icon.png", png(4, 4))}"},
        "acquiredCount":60,"learningCount":30,"wordsLeft":30,"totalWordCount":120,"daysLeft":9}}"""

    @Test
    fun showsTheWordTagTarget() {
        host.widgetData("wordTargetRequestUrl" to host.serve("/target", json()))
        val id = host.addWidget(TargetWidgetProvider::class.java, R.layout.target_widget_provider)
        // The wait ends on the icon image, the part the test treats as arriving last.
        val view = host.await(id) { it.hasImage(R.id.iv_Icon) }

        assertEquals("CET-4", view.text(R.id.tv_word_tag_name))
        assertEquals("已学会60", view.text(R.id.tv_acquiredCount))
        assertEquals("学习中30", view.text(R.id.tv_learningCount))
        assertEquals("剩余30", view.text(R.id.tv_wordsLeft))
        assertEquals("共120词语", view.text(R.id.tv_totalWordCount))
        assertEquals("完成目标预计剩余9天", view.text(R.id.tvDaysLeft))
        // The expected values match learningCount 30 and acquiredCount 60, each over
        // totalWordCount 120.
        assertEquals(25, view.find<ProgressBar>(R.id.ll_progress_learnCount).progress)
        assertEquals(50, view.find<ProgressBar>(R.id.ll_progress_selectedCount).progress)
        assertEquals("https://u.widget.example/universal/homeFeeds", view.click(R.id.ll_targetView).dataString)
    }

    @Test
    fun missingWordTagStillShowsTheCounts() {
        // The lazy .*? stops at the first "}," and wordTag holds no nested object, so only the
        // wordTag entry and its comma are removed.
        host.widgetData("wordTargetRequestUrl" to host.serve("/target", json().replace(Regex("\"wordTag\":\\{.*?},"), "")))
        val id = host.addWidget(TargetWidgetProvider::class.java, R.layout.target_widget_provider)
        val view = host.await(id) { it.text(R.id.tv_acquiredCount).isNotEmpty() }
        // With no tag the name stays empty, yet the counts are still expected.
        assertEquals("", view.text(R.id.tv_word_tag_name))
        assertEquals("共120词语", view.text(R.id.tv_totalWordCount))
    }

    @Test
    fun failedFetchPushesTheBareLayout() {
        for (url in host.failingUrls("/target", json())) {
            host.widgetData("wordTargetRequestUrl" to url)
            // Starting on jp_word, the wait for ll_targetView ends once the provider has pushed
            // its own layout, even after a failure.
            val id = host.addWidget(TargetWidgetProvider::class.java, R.layout.jp_word)
            val view = host.await(id) { it.findViewById<View>(R.id.ll_targetView) != null }
            assertEquals("", view.text(R.id.tv_word_tag_name))
        }
    }
}
