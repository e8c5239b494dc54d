/*
 * Renders a word-count progress widget: ProgressWidgetProvider.onUpdate starts a coroutine per
 * widget id that GETs JSON from the URL and headers stored in the widget SharedPreferences, then
 * on the main thread parses it with Gson into ProgressWidgetBean and pushes RemoteViews built from
 * progress_widget_provider. A failed fetch, bad JSON or a code other than 200 only sets an error
 * text. Otherwise a level badge, today's count over the target, the days left, a progress bar and
 * a click link are filled in. Each render inflates its views afresh, so nothing carries over from
 * an earlier update.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import com.google.gson.Gson

import es.antonborri.home_widget.HomeWidgetProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import tech.qqss.wordflows.R

import xyz.valtemex.wordflows.wordflows.bean.progress.ProgressWidgetBean

/**
 * These are public wrappers over the private functions below. The tests call
 * renderProgressWidgetFromJson to render a given JSON string with no network.
 */
suspend fun fetchProgressWidgetData(sp: SharedPreferences): String = fetchData(sp)

fun refreshProgressWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, sp: SharedPreferences) =
    fetchDataAndRefreshUI(context, appWidgetManager, appWidgetId, sp)

fun renderProgressWidgetFromJson(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, json: String) =
    renderProgressWidget(context, appWidgetManager, appWidgetId, json)

/**
 * Never throws on I/O failure: an IOException (including a malformed or empty stored URL) is
 * logged and whatever was read so far, often "", is returned.
 */
private suspend fun fetchData(sp: SharedPreferences): String {
    return withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        var reader: BufferedReader? = null
        val buffer = StringBuilder()
        try {
            val url = URL(sp.getString("wordProgressRequestUrl", ""))
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"  //请求方式
            // Header values come from preferences written by the Flutter side. The token is read
            // from key "WF-Token" but sent as header "WF-TOKEN", and an absent key sends an empty
            // value.
            connection.setRequestProperty("Content-Type", sp.getString("content-type", ""))
            //WF-Token
            connection.setRequestProperty("WF-TOKEN", sp.getString("WF-Token", ""))
            //user-agent
            connection.setRequestProperty("User-Agent", sp.getString("user-agent", ""))
            // For an HTTP status of 400 or more, inputStream throws an IOException, so an error
            // response yields the empty string rather than its body.
            reader = BufferedReader(InputStreamReader(connection.inputStream))
            var line = reader.readLine()
            // readLine drops line breaks, so lines are joined with no separator; JSON parses the
            // same either way.
            while (line != null) {
                buffer.append(line)
                line = reader.readLine()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (connection != null) {
                connection.disconnect()
            }
            reader?.close()
        }
        buffer.toString()
    }
}

/**
 * 请求数据并刷新Widget-UI
 */
private fun fetchDataAndRefreshUI(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, sp: SharedPreferences) {
    // The network call moves itself onto Dispatchers.IO; only the RemoteViews update is done on
    // Main.
    CoroutineScope(Dispatchers.Default).launch {
        // Each call builds a new scope, so onUpdate returns at once and the widget changes only
        // when this coroutine reaches the main thread. The tests wait for that by idling the main
        // looper.
        val jsonData = fetchData(sp)
        withContext(Dispatchers.Main) {
            renderProgressWidget(context, appWidgetManager, appWidgetId, jsonData)
        }
    }
}

private fun isJapaneseBuild(context: Context): Boolean {
    //获取当前APP名字,用于区分应用
    val packageManager: PackageManager = context.packageManager
    val applicationInfo = context.applicationInfo
    val appName = packageManager.getApplicationLabel(applicationInfo).toString()
    // Only this exact label selects the Japanese link; any other label uses the default domain.
    return appName == "刷刷日语"
}

/**
 * 刷新Widget-UI
 */
private fun renderProgressWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, data: String) {
    //如果得到正确返回值
    //小部件视图
    val remoteViews = RemoteViews(context.packageName, R.layout.progress_widget_provider)

    // Create a Gson instance
    val gson = Gson()

    // 使用 try-catch 块来捕获可能的异常
    var widgetBean: ProgressWidgetBean? = null
    try {
        // Text that is not JSON, such as "{not json", makes Gson throw, which leaves widgetBean
        // null and falls into the error branch below.
        widgetBean = gson.fromJson(data, ProgressWidgetBean::class.java)
    } catch (e: Exception) {
        Log.e("gson解析：", "$e")
    }

    // Gson returns null for an empty string, so a failed fetch also lands here, along with a
    // missing data field or any code other than 200.
    if (widgetBean == null || widgetBean.data == null || (widgetBean.code != 200)) {
        // Only tvWordsStr is set on a freshly inflated layout, so the badges, counts and bar keep
        // their layout defaults and no click action is attached.
        remoteViews.setTextViewText(R.id.tvWordsStr, "解析JSON失败")
        println("解析JSON失败$data")
        Log.e("解析JSON失败", "解析JSON失败$data")
        // 更新空内容的 RemoteViews
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        return
    }

    //隐藏所有等级icon
    remoteViews.setViewVisibility(R.id.ll_level0, View.GONE)
    remoteViews.setViewVisibility(R.id.ll_level1, View.GONE)
    remoteViews.setViewVisibility(R.id.ll_level2, View.GONE)
    //如果是level0
    val level = widgetBean.data!!.level ?: 1.0
    if (level < 1) {
        remoteViews.setViewVisibility(R.id.ll_level0, View.VISIBLE)
    } else if (level >= 1 && level < 2.5) {
        remoteViews.setViewVisibility(R.id.ll_level1, View.VISIBLE)
    } else if (level >= 2.5) {
        remoteViews.setViewVisibility(R.id.ll_level2, View.VISIBLE)
    }
    // Counts above 99 show as "99+", for example 150 learned with a target of 50 shows "99+/50".
    val wordsLearnedForToday = if (((widgetBean.data?.wordsLearnedForToday) ?: 1) > 99) "99+" else widgetBean.data!!.wordsLearnedForToday.toString()
    remoteViews.setTextViewText(R.id.tv_learnTargetForToday, wordsLearnedForToday + "/" + widgetBean.data!!.learnTargetForToday)
    remoteViews.setTextViewText(R.id.tv_daysLeft, "完成目标预计剩余" + widgetBean.data!!.daysLeft + "天")

    //进度条
    val wordsLearnedForToday_F: Float = ((widgetBean.data?.wordsLearnedForToday) ?: 0).toFloat()
    val learnTargetForToday_F: Float = (widgetBean.data?.learnTargetForToday ?: 1).toFloat()
    // For example, 30 of 50 gives 60. A missing target counts as 1.
    val progress: Int = (wordsLearnedForToday_F / learnTargetForToday_F * 100f).toInt()
    // Zero or negative progress is shown as 1 so the bar never looks empty. Values over 100 are
    // passed through unchanged.
    remoteViews.setProgressBar(R.id.progress_bar, 100, if (progress > 0) progress else 1, false)

    //点击小部件时打开首页链接，日语版使用单独的域名
    val intent = Intent(Intent.ACTION_VIEW)
    if (isJapaneseBuild(context)) {
        intent.data =
            Uri.parse("https://jp-u.wordapp.example/universal/homeFeeds")
    } else {
        intent.data =
            Uri.parse("https://u.wordapp.example/universal/homeFeeds")
    }

    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
    val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    // Request code 0 and an equal intent make every widget id share one PendingIntent, which fits
    // because the link is the same for all of them.
    remoteViews.setOnClickPendingIntent(R.id.llProgressView, pendingIntent)

    // 更新小部件
    appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
}

class ProgressWidgetProvider : HomeWidgetProvider() {
    /**
     * Each id gets its own coroutine and its own request, so three widgets make three fetches of
     * the same URL.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) =
        appWidgetIds.forEach { refreshProgressWidget(context, appWidgetManager, it, widgetData) }
}
