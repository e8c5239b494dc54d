/*
 * Gson target for the review response: a code, the days left, a feed with its video cover and the
 * word to review, all nullable.
 */
package xyz.valtemex.wordflows.wordflows.bean.review

class ReviewWidgetBean(val code: Int? = null, val data: Data? = null) {
    class Data(val remainingDays: Int? = null, val feed: Feed? = null, val words: Words? = null)

    class Feed(val id: String? = null, val video: Video? = null)

    class Video(val coverUrl: String? = null)

    class Words(
        val word: String? = null,
        val phonetic: String? = null,
        val pronunciation: String? = null,
        val learnCount: Int? = null
    )
}
