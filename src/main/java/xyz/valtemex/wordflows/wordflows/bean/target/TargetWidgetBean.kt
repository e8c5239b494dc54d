/*
 * Gson target for the target response: a word tag with name and icon, counts by learning state,
 * the total and the days left.
 */
package xyz.valtemex.wordflows.wordflows.bean.target

class TargetWidgetBean(val code: Int? = null, val data: Data? = null) {
    class Data(
        val wordTag: WordTag? = null,
        val acquiredCount: Int? = null,
        val learningCount: Int? = null,
        val wordsLeft: Int? = null,
        val totalWordCount: Int? = null,
        val daysLeft: Int? = null
    )
}

class WordTag(val name: String? = null, val iconUrl: String? = null)
