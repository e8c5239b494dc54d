/*
 * Fetches a learning-target summary over HTTP and shows it in a home-screen widget. onUpdate calls
 * refreshTargetWidget once for each widget id. That starts a coroutine which runs fetchData on the
 * IO dispatcher, using a URL and header values read from the shared preferences, then switches to
 * the main thread to call bindTargetData. bindTargetData parses the JSON, fills the text views and
 * two progress bars, starts an icon load, attaches a click intent and pushes the RemoteViews.
 * Every widget id makes its own request, and the ids share nothing but the preferences.
 */
package app.widget

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.AppWidgetTarget
import com.google.gson.Gson

import es.antonborri.home_widget.HomeWidgetProvider

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tech.qqss.wordflows.R

import xyz.valtemex.wordflows.wordflows.bean.target.TargetWidgetBean
import xyz.valtemex.wordflows.wordflows.bean.target.WordTag

//刷刷日语的微件

private fun isJapaneseBuild(context: Context): Boolean{
    // Chooses between the two deep-link roots by comparing the app's display label with a fixed
    // string; any other label gets the second root.
    return context.packageManager.getApplicationLabel(context.applicationInfo).toString() == "刷刷日语"
}

/**
 * Returns the body joined without line breaks, because readLine strips them. An IOException,
 * including MalformedURLException for a bad stored URL, is printed and not rethrown, so the caller
 * gets whatever was read before it, possibly nothing.
 */
private suspend fun fetchData(preferences: SharedPreferences) = withContext(Dispatchers.IO) {
    val result = StringBuilder()
    var httpURLConnection: HttpURLConnection? = null
    var bufferedReader:BufferedReader? = null
    try {
        val url = URL(preferences.getString("wordTargetRequestUrl",""))
        httpURLConnection= url.openConnection() as HttpURLConnection
        httpURLConnection.requestMethod = "GET"
        httpURLConnection.setRequestProperty("Content-Type",preferences.getString("content-type",""))
        httpURLConnection.setRequestProperty("WF-TOKEN",preferences.getString("WF-Token",""))
        httpURLConnection.setRequestProperty("User-Agent",preferences.getString("user-agent",""))

        // 读取服务器返回的数据
        bufferedReader = BufferedReader(InputStreamReader(httpURLConnection.inputStream))
        var line: String?
        while (bufferedReader.readLine().also { line = it } != null) {
            result.append(line)
        }
    } catch (e: IOException) {
        // Unable to connect to server
        e.printStackTrace()
    } finally {
        // Both are null-checked because the exception can be thrown before either one is assigned.
        httpURLConnection?.disconnect()
        bufferedReader?.close()
    }
    return@withContext result.toString()
}

private fun fetchDataAndRefreshUI(
    context: Context,
    manager: AppWidgetManager,
    appWidgetId: Int,
    preferences: SharedPreferences,
) {
    // 在IO线程中获取数据
    CoroutineScope(Dispatchers.Default).launch {
        val result = fetchData(preferences)
        // 在主线程中刷新UI
        withContext(Dispatchers.Main) {
            bindTargetData(context,manager,appWidgetId,result)
        }
    }
}

fun refreshTargetWidget(
    context: Context,
    manager: AppWidgetManager,
    appWidgetId: Int,
    preferences: SharedPreferences,
) {
    fetchDataAndRefreshUI(context,manager,appWidgetId,preferences)
}

//绑定数据
@SuppressLint("LaunchActivityFromNotification")
private fun bindTargetData(context: Context,appWidgetManager: AppWidgetManager,appWidgetId: Int,result: String) {
    // Stays null when Gson throws, which sends the code into the failure branch below.
    var targetWidgetBean: TargetWidgetBean? = null
    //解析JSON
    val views = RemoteViews(context.packageName, R.layout.target_widget_provider)
    try {
        val gson = Gson()
        // Gson returns null for an empty body and throws on malformed JSON; both lead to the early
        // return.
        targetWidgetBean = gson.fromJson(result, TargetWidgetBean::class.java)
    } catch (e: Exception) {
        Log.e("gson解析：", e.toString())
    }

    if (targetWidgetBean == null || targetWidgetBean.data == null || targetWidgetBean.code != 200) {
        println("解析JSON失败$result")
        Log.e("解析JSON失败", "解析JSON失败$result")
        // Pushes the newly inflated layout unchanged, so on failure the widget shows the layout's
        // default contents instead of the previous numbers.
        appWidgetManager.updateAppWidget(appWidgetId, views)
        return
    }

    val wordTag: WordTag? = targetWidgetBean.data!!.wordTag
    views.setTextViewText(R.id.tv_word_tag_name, wordTag?.name ?: "")
    // Concatenating a null count yields the literal text "null" rather than an empty string.
    views.setTextViewText(R.id.tv_acquiredCount, "已学会"+targetWidgetBean.data!!.acquiredCount)
    views.setTextViewText(R.id.tv_learningCount, "学习中"+targetWidgetBean.data!!.learningCount)
    views.setTextViewText(R.id.tv_wordsLeft, "剩余"+targetWidgetBean.data!!.wordsLeft)
    views.setTextViewText(R.id.tv_totalWordCount,"共"+targetWidgetBean.data!!.totalWordCount+"词语")
    views.setTextViewText(R.id.tvDaysLeft,"完成目标预计剩余"+targetWidgetBean.data!!.daysLeft+"天")

    // Percent of words in progress: a learningCount of 30 and a totalWordCount of 120 give
    // 30f/120*100 = 25. A missing learningCount counts as 0, and a missing total divides by 1.
    views.setProgressBar(
        R.id.ll_progress_learnCount, 100,
        (
                (targetWidgetBean
                    .data!!
                    .learningCount
                    ?.toFloat()
                    ?: 0f)/(targetWidgetBean.data!!.totalWordCount ?: 1)*100
        ).toInt(), false
    )
    // Same formula for acquiredCount: 90 of 120 gives 75.
    views.setProgressBar(
        R.id.ll_progress_selectedCount, 100,
        ((targetWidgetBean
            .data!!
            .acquiredCount
            ?.toFloat()
            ?:0f) /(targetWidgetBean.data!!.totalWordCount ?: 1)*100
        ).toInt(), false
    )

    //外链

    val appWidgetTarget: AppWidgetTarget =
        AppWidgetTarget(context, R.id.iv_Icon, views, appWidgetId)

    // Glide loads asynchronously. AppWidgetTarget writes the bitmap into iv_Icon of this widget
    // when it arrives, and the placeholder shows until then.
    try {
        Glide
            .with(context)
            .asBitmap()
            .load(
                wordTag?.iconUrl
            )
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.ic_target_preview)
            )
            .into(appWidgetTarget)
    } catch (e: Exception) {
        e.printStackTrace()
    }


    //添加跳转到APP的点击事件
    val rootUrl: String =
        if(isJapaneseBuild(context)) "https://jp-u.widget.example/universal/homeFeeds" else "https://u.widget.example/universal/homeFeeds"
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(rootUrl)
    // Request code 0 with an identical intent means every widget resolves to the same
    // PendingIntent; FLAG_IMMUTABLE fixes its contents.
    val pendingIntent = PendingIntent
        .getActivity(
            context,
            0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )
    views.setOnClickPendingIntent(R.id.ll_targetView, pendingIntent)


    // Final push with the texts, progress bars and click handler; the icon may arrive later
    // through its own update.
    appWidgetManager.updateAppWidget(appWidgetId, views)
}

class TargetWidgetProvider : HomeWidgetProvider() {
    /**
     * Each id triggers an independent network fetch; onUpdate returns before any of them finish.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) =
        appWidgetIds.forEach { refreshTargetWidget(context, appWidgetManager, it, widgetData) }
}
