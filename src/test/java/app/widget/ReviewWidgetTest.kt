/*
 * Robolectric tests of the review widget, served a JSON word and a PNG cover. They check the
 * default layout, the per-character reading layout under the Japanese label, the bare layout after
 * failed fetches, and splitKanaReading on its own.
 */
package app.widget

import android.view.View
import android.view.ViewGroup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import tech.qqss.wordflows.R

@RunWith(RobolectricTestRunner::class)
class ReviewWidgetTest {
    @get:Rule
    val host = WidgetHost()

    /**
     * The feed id is the number 7, read back in the links as feedId=7. Call this once per test,
     * since HttpServer rejects registering /cover.png twice.
     */
    private fun json(word: String, phonetic: String) = """{"code":200,"data":{"remainingDays":5,
        "feed":{"id":7,"video":{"coverUrl":"${host.serve("/cover.png", png(6, 4))}"}},
        "words":{"word":"$word","phonetic":"$phonetic","pronunciation":"taberu","learnCount":3}}}"""

    private fun addWidget(json: String): View {
        host.widgetData("wordReviewRequestUrl" to host.serve("/review", json))
        val id = host.addWidget(ReviewWidgetProvider::class.java, R.layout.review_widget)
        // Text and cover image arrive separately, so the wait needs both.
        return host.await(id) { it.text(R.id.tvLearnCount).isNotEmpty() && it.hasImage(R.id.icBgImage) }
    }

    @Test
    fun showsTheWordToReview() {
        val view = addWidget(json("apple", "ˈæpəl"))

        assertEquals("apple", view.text(R.id.tvWordsStr))
        // Outside the Japanese label, the reading sits in brackets in tvPhonetic and the per-piece
        // reading view is hidden.
        assertEquals(View.GONE, view.find<View>(R.id.tvWordsPhonetic).visibility)
        assertEquals("[ˈæpəl]", view.text(R.id.tvPhonetic))
        assertEquals("3次学习", view.text(R.id.tvLearnCount))
        assertEquals("完成目标预计剩余5天", view.text(R.id.tvDaysLeft))
        assertEquals("根据艾宾浩斯遗忘曲线，今天我们一定要复习一下这个单词哦", view.text(R.id.tvTips))
        assertEquals("https://app.example/universal/homeFeeds?feedId=7", view.click(R.id.flView).dataString)
    }

    @Test
    fun japaneseBuildShowsReadingAboveEachPiece() {
        // The test expects this label to be what getApplicationLabel reports, which selects the
        // Japanese path.
        host.context.applicationInfo.nonLocalizedLabel = "刷刷日语"
        val view = addWidget(json("食べる", "たべる"))

        assertEquals("taberu", view.text(R.id.tvPhonetic))
        val pieces = view.find<ViewGroup>(R.id.llWorldList)
        val shown = (0 until pieces.childCount).map { pieces.getChildAt(it) }
            .map { listOf(it.text(R.id.tvWordsStr), it.text(R.id.tvWordsPhonetic)) }
        // 食べる read as たべる splits into the kanji 食 over た, followed by kana pieces with no reading.
        assertEquals(listOf(listOf("食", "た"), listOf("べ", ""), listOf("る", "")), shown)
        assertEquals("根据艾宾浩斯遗忘曲线，今天我们一定要复习一下这个词汇哦", view.text(R.id.tvTips))
        assertEquals("https://jp.app.example/universal/homeFeeds?feedId=7", view.click(R.id.flView).dataString)
    }

    @Test
    fun failedFetchPushesTheBareLayout() {
        for (url in host.failingUrls("/review", json("apple", "ˈæpəl"))) {
            host.widgetData("wordReviewRequestUrl" to url)
            // Starting on jp_word, the wait for flView ends only once the provider has pushed its
            // own layout.
            val id = host.addWidget(ReviewWidgetProvider::class.java, R.layout.jp_word)
            val view = host.await(id) { it.findViewById<View>(R.id.flView) != null }
            assertEquals("", view.text(R.id.tvLearnCount))
            assertFalse(view.hasImage(R.id.icBgImage))
        }
    }

    @Test
    fun splitsKanaReading() {
        // Kana shared by the word and its reading are split off as pieces with an empty reading. A
        // kanji run keeps the rest, and 日本 stays whole.
        assertEquals(listOf(listOf("お", ""), listOf("茶", "ちゃ")), splitKanaReading("お茶", "おちゃ"))
        assertEquals(listOf(listOf("水", "みず")), splitKanaReading("水", "みず"))
        assertEquals(listOf(listOf("すし", "")), splitKanaReading("すし", "すし"))
        assertEquals(listOf(listOf("日本", "にほん")), splitKanaReading("日本", "にほん"))
    }
}
