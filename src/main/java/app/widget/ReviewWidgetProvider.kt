/*
 * Shows one word due for review in a home-screen widget. A request URL and headers are read from
 * SharedPreferences, and the JSON response is fetched off the main thread. The response is parsed
 * with Gson and turned into RemoteViews for one widget id. onUpdate starts this path for every id:
 * a coroutine runs fetchData on IO, then buildWidgetViews on Main. In the Japanese build the word
 * is split into surface/reading segments by splitKanaReading; other builds show the word and a
 * bracketed phonetic.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.AppWidgetTarget
import com.google.gson.Gson

import es.antonborri.home_widget.HomeWidgetProvider

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tech.qqss.wordflows.R

import xyz.valtemex.wordflows.wordflows.bean.review.ReviewWidgetBean

/**
 * Returns the raw body without rendering, so a caller can later hand it to
 * renderReviewWidgetFromJson; an empty string means nothing was read.
 */
suspend fun fetchReviewWidgetData(sharedPreferences: SharedPreferences): String {
    return fetchData(sharedPreferences)
}
/**
 * Returns at once; the fetch and widget update run later in a coroutine.
 */
fun refreshReviewWidget(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    sharedPreferences: SharedPreferences
) {
    fetchDataAndRefreshUI(context, appWidgetManager, appWidgetId,sharedPreferences)
}

/**
 * Renders an already fetched string with no network access; empty or malformed input yields the
 * blank layout.
 */
fun renderReviewWidgetFromJson(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    responseData: String
) {
   buildWidgetViews(context, appWidgetManager, appWidgetId, responseData)
}
/**
 * The URL and the Content-Type, WF-TOKEN and User-Agent headers come from the preferences, each
 * defaulting to an empty string when unset.
 */
private suspend fun fetchData(sharedPreferences: SharedPreferences): String {
    return withContext(Dispatchers.IO) {
        // 使用 HttpURLConnection 发起网络请求
        val responseData = StringBuilder()
        var connection: HttpURLConnection? = null
        var reader: BufferedReader? = null
        try {
            val url = URL(sharedPreferences.getString("wordReviewRequestUrl", ""))
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Content-Type", sharedPreferences.getString("content-type", ""))
            connection.setRequestProperty("WF-TOKEN", sharedPreferences.getString("WF-Token", ""))
            connection.setRequestProperty("User-Agent", sharedPreferences.getString("user-agent", ""))
            reader = BufferedReader(InputStreamReader(connection.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                responseData.append(line)
            }
        } catch (e: IOException) {
            // Any IOException, including an empty or malformed URL or an error status that makes
            // inputStream throw, is only printed; whatever was appended so far, often nothing, is
            // still returned.
            e.printStackTrace()
        } finally {
            connection?.disconnect()
            reader?.close()
        }
        responseData.toString()
    }
}
private fun fetchDataAndRefreshUI(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    sharedPreferences: SharedPreferences,
) {
    // Each call starts a new scope on Default; fetchData switches to IO itself.
    CoroutineScope(Dispatchers.Default).launch {
        // 进行网络请求的操作

        // 这里是你的网络请求操作
        val result = fetchData(sharedPreferences)

        withContext(Dispatchers.Main) {
            // 在主线程执行UI操作
            renderReviewWidgetFromJson(context, appWidgetManager, appWidgetId, result)
        }
    }
}
/**
 * Returns [surface, reading] pairs, using characters shared by word and reading as anchors;
 * reading text before an anchor goes to the buffered unmatched run. Example: "食べる" with "たべる": 食
 * is buffered, べ is found at index 1, giving ["食","た"], ["べ",""], then ["る",""].
 */
fun splitKanaReading(wordStr: String, hiragana: String): List<List<String>> {
    val result = mutableListOf<List<String>>()
    // Single-character or empty words keep the whole reading.
    if (wordStr.length <= 1) {
        return listOf(listOf(wordStr, hiragana))
    }
    if (wordStr == hiragana) {
        return listOf(listOf(wordStr, ""))
    }

    // With no shared character there is no anchor, so the word keeps the whole reading.
    if (!sharesCharacters(wordStr, hiragana)) {
        return listOf(listOf(wordStr, hiragana))
    }

    var remainReading = hiragana
    var temporaryStr = ""
    val strArray =wordStr.toList()

    // remainReading holds the reading not yet assigned; each match consumes it through the matched
    // character.
    strArray.forEachIndexed { i, charStr ->
        val isContains = remainReading.contains(charStr)
        if (isContains) {
            // Closes the buffered run with the reading up to the match and cuts remainReading so
            // the match sits at index 0.
            if(temporaryStr.isNotEmpty()){
                val firstIndexOf = remainReading.indexOf(charStr)
                result.add(listOf(temporaryStr, remainReading.substring(0, firstIndexOf)))
                remainReading = remainReading.substring(firstIndexOf)
                temporaryStr = ""
            }

            // After a flush this index is 0, so the match gets an empty reading; without a
            // buffered run, reading before the match goes to this character.
            val firstIndexOf = remainReading.indexOf(charStr)
            result.add(listOf(charStr.toString(), remainReading.substring(0, firstIndexOf)))
            remainReading = remainReading.substring(firstIndexOf + 1)
        } else {
            // An unmatched last character takes all remaining reading, and any buffered run before
            // it gets none. Example: "お茶" with "おちゃ" gives ["お",""], ["茶","ちゃ"].
            if (i == strArray.size - 1) {
                if(temporaryStr.isNotEmpty()){
                    result.add(listOf(temporaryStr, ""))
                }
                result.add(listOf(charStr.toString(), remainReading))
            } else {
                temporaryStr+=charStr

            }

        }
    }
    return result
}

/**
 * False when either string is empty.
 */
fun sharesCharacters(str1: String, str2: String): Boolean {
    val set1 = str1.toSet()
    val set2 = str2.toSet()
    for (char in set1) {
        if (set2.contains(char)) {
            return true
        }
    }
    return false
}
/**
 * The build is told apart only by comparing the application label with a fixed string.
 */
private fun isJapaneseBuild(context: Context): Boolean {
    return context.packageManager.getApplicationLabel(context.applicationInfo).toString() == "刷刷日语"
}
// 构建 JSON 数据解析和 UI 更新的方法
private fun buildWidgetViews(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    responseData: String
) {
    val gson = Gson()
    // Parse errors become null so they reach the fallback branch instead of throwing.
    val reviewWidgetBean: ReviewWidgetBean? = try {
        gson.fromJson(responseData, ReviewWidgetBean::class.java)
    } catch (e: Exception) {
        Log.e("gson解析：", "$e")
        null
    }
    // Only a non-null data object with code 200 is rendered; anything else gets the blank layout.
    if (reviewWidgetBean?.data != null && reviewWidgetBean.code == 200) {
        // 成功加载
        val views = RemoteViews(context.packageName, R.layout.review_widget)
        val coverUrl =
            reviewWidgetBean.data!!.feed!!.video!!.coverUrl
       // Glide loads the cover into icBgImage of these views and pushes it to the widget when the
       // bitmap arrives, apart from the update below.
       val appWidgetTarget = AppWidgetTarget(context, R.id.icBgImage, views, appWidgetId)
        val radius = 10
        // Below Android 12 Glide rounds and insets the image; from Android 12 the frame's outline
        // radius clips it, so no margin.
        val margin = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) 6 else 0
        try {
            val transformations = MultiTransformation(
                RoundedCorners(radius),
                RoundedCornersTransformation(100, margin, RoundedCornersTransformation.CornerType.ALL)
            )

            Glide.with(context)
                .asBitmap()
                .load(coverUrl)
                .placeholder(R.drawable.ic_review_preview)
                .transform(transformations)
                .into(appWidgetTarget)
        } catch (e: Exception) {
            // 处理加载图标失败时的异常
            e.printStackTrace()
        }

        //圆角处理
        val cornerRadius = context.resources.getDimension(R.dimen.dp_10)
        // setViewOutlinePreferredRadius exists only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setViewOutlinePreferredRadius(
                R.id.flView,
                cornerRadius,
                TypedValue.COMPLEX_UNIT_DIP
            )
        }
        views.setViewPadding(R.id.icBgImage, 0, 0, 0, 0)
        views.setTextViewText(R.id.tvDaysLeft,"完成目标预计剩余"+ reviewWidgetBean.data!!.remainingDays +"天")
        // In the Japanese build pronunciation is shown as is and phonetic serves as the kana
        // reading for splitting.
        val phonetic=if(isJapaneseBuild(context))reviewWidgetBean.data?.words?.pronunciation.toString() else "[${reviewWidgetBean.data?.words?.phonetic}]"
        views.setTextViewText(R.id.tvPhonetic, phonetic)
        views.setTextViewText(R.id.tvLearnCount,"${reviewWidgetBean.data?.words?.learnCount}次学习")

        //单词串
        if(isJapaneseBuild(context)){
            // Emptied so the container holds exactly one jp_word child per segment.
            views.removeAllViews(R.id.llWorldList)
            val wordStr=reviewWidgetBean.data?.words?.word.toString()
            val wordReading=reviewWidgetBean.data?.words?.phonetic.toString()
            val splitReadingArray=splitKanaReading(wordStr,wordReading)
            for (splitReading in splitReadingArray) {
                val partRemoteView = RemoteViews(context.packageName, R.layout.jp_word)
                // Index 1 is the reading and index 0 the surface text, matching splitKanaReading's
                // pair order.
                partRemoteView.setTextViewText(R.id.tvWordsPhonetic,splitReading[1])
                partRemoteView.setTextViewText(R.id.tvWordsStr,splitReading[0])
                views.addView(R.id.llWorldList,partRemoteView)
            }

        }else{
            views.setTextViewText(R.id.tvWordsStr,reviewWidgetBean.data?.words?.word)
            // Other builds use the single word view and hide the per-word reading line.
            views.setViewVisibility(R.id.tvWordsPhonetic, View.GONE)
        }



        val tips=if(isJapaneseBuild(context))"根据艾宾浩斯遗忘曲线，今天我们一定要复习一下这个词汇哦" else "根据艾宾浩斯遗忘曲线，今天我们一定要复习一下这个单词哦"
        views.setTextViewText(R.id.tvTips,tips)

        // Tapping the frame opens this item's feed by id; the base address depends on the build.
        val intent = Intent(Intent.ACTION_VIEW)
        val baseUrl =if(isJapaneseBuild(context))
         "https://jp.app.example/universal/homeFeeds?feedId=" else
            "https://app.example/universal/homeFeeds?feedId="
        intent.data = Uri.parse(
            baseUrl + reviewWidgetBean.data!!.feed!!.id
        )
        // Apps targeting Android 12 or later must state PendingIntent mutability.
        views.setOnClickPendingIntent(
            R.id.flView,
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        )

        // 更新 widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    } else {
        // 解析失败或加载失败时的 UI 更新

        val views = RemoteViews(context.packageName, R.layout.review_widget)

        // The raw response is logged; the widget gets the layout with no data set.
        val errorMsg ="解析JSON失败$responseData"
        println(errorMsg)
        Log.e("解析JSON失败", errorMsg)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}

class ReviewWidgetProvider : HomeWidgetProvider() {
    /**
     * Each widget id gets its own coroutine and its own request.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) =
        appWidgetIds.forEach { refreshReviewWidget(context, appWidgetManager, it, widgetData) }
}
