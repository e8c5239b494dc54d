/*
 * Gson target for the progress response; every field is nullable, so absent keys read as null.
 */
package xyz.valtemex.wordflows.wordflows.bean.progress

class ProgressWidgetBean(val code: Int? = null, val data: Data? = null) {
    class Data(
        val level: Double? = null,
        val wordsLearnedForToday: Int? = null,
        val learnTargetForToday: Int? = null,
        val daysLeft: Int? = null
    )
}
