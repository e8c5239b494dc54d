/*
 * Renders the app's home-screen widget and schedules periodic background refreshes for it, on top
 * of the home_widget plugin's provider. onUpdate rebuilds the RemoteViews for every widget id from
 * two SharedPreferences keys, "message" and "dashIcon", and wires its tap targets. onEnabled
 * enqueues a unique periodic WidgetWorker that needs network access, and onDisabled cancels it.
 * The two are tied together only by workName.
 */
package xyz.valtemex.wordflows.wordflows

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.RemoteViews

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import es.antonborri.home_widget.HomeWidgetBackgroundIntent
import es.antonborri.home_widget.HomeWidgetLaunchIntent

import java.util.concurrent.TimeUnit

import tech.qqss.wordflows.R

class HomeWidgetProvider : es.antonborri.home_widget.HomeWidgetProvider() {
    /**
     * The unique work name; onEnabled enqueues and onDisabled cancels under it, so both must use
     * the same value.
     */
    private val workName="HomeWidgetProvider"
    /**
     * Sent to WidgetWorker as the "qualifiedAndroidName" input.
     */
    private val qualifiedName="xyz.valtemex.wordflows.wordflows.HomeWidgetProvider"
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        for (widgetId in appWidgetIds) {
            val layout = RemoteViews(context.packageName, R.layout.home_widget_layout)

            val openClickbleIntent = HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java)
            //setOnclickPendingIntent设置点击响应
            layout.setOnClickPendingIntent(R.id.widget_container, openClickbleIntent)


            layout.setOnClickPendingIntent(R.id.widget_title, openClickbleIntent)
            val backgroundIntent = HomeWidgetBackgroundIntent.getBroadcast(
                    context,
                    Uri.parse("homeWidget://titleClicked")
            )
            layout.setOnClickPendingIntent(R.id.widget_title,backgroundIntent)

            // Null when the key was never written, which shows the "No Message Set" fallback.
            val messageStr = widgetData.getString("message", null)
            layout.setTextViewText(
                    R.id.widget_message,
                    messageStr 
                            ?: "No Message Set"
            )
            val dashImagePath = widgetData.getString("dashIcon", null)
            // A missing or empty path shows the text title and hides the image. Any other path
            // shows the decoded image and hides the title, so only one of the two is ever visible.
            if (dashImagePath==null || dashImagePath.isEmpty()) {

                layout.setViewVisibility(R.id.widget_img, android.view.View.GONE)
                layout.setTextViewText(R.id.widget_title, "展示今日学习进度和本周学习进度")
                layout.setViewVisibility(R.id.widget_title, android.view.View.VISIBLE)

            }
            else{
                val dashImageBitmap = BitmapFactory.decodeFile(dashImagePath)
                layout.setImageViewBitmap(R.id.widget_img, dashImageBitmap)
                layout.setViewVisibility(R.id.widget_img, android.view.View.VISIBLE)
                layout.setViewVisibility(R.id.widget_title, android.view.View.GONE)
            }

            layout.setOnClickPendingIntent(
                    R.id.widget_message,
                    HomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java,
                            Uri.parse("homeWidget://message?message=" + Uri.encode(messageStr.orEmpty()))
                    )
            )

            // Each id gets its own update from the layout built in this pass.
            appWidgetManager.updateAppWidget(widgetId, layout)

        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
    }

    override fun onDisabled(context: Context?) {

        super.onDisabled(context)
        // The context is nullable here, so scheduling is skipped after super runs.
        if (context == null) return;

        val workManager = WorkManager.getInstance(context)

        workManager.cancelUniqueWork(workName)

    }

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        if (context == null) return;
        val inputData = Data.Builder()
                .putString("qualifiedAndroidName", qualifiedName)
                .build()

        // 15 minutes, the shortest repeat interval WorkManager accepts for periodic work.
        val workRequest = PeriodicWorkRequest.Builder(
                WidgetWorker::class.java,
                PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS,
                TimeUnit.MILLISECONDS
        )
                .setConstraints(
                        Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                )
                .setInputData(inputData)
                .build()

        // With KEEP, enabling again while the work is already queued keeps the existing schedule
        // instead of restarting it.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                        workName,
                        ExistingPeriodicWorkPolicy.KEEP,
                        workRequest
                )
    }


}
