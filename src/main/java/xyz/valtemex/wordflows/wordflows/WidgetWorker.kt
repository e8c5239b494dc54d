/*
 * Runs on a WorkManager thread: doWork turns the class name into a ComponentName in this app's
 * package, looks up its widget ids and sends that component the standard update broadcast, as the
 * launcher would.
 */
package xyz.valtemex.wordflows.wordflows

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Sends the provider named by "qualifiedAndroidName" an update for all its widgets.
 */
class WidgetWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // A missing name throws at !!, which WorkManager records as a failed run.
        val provider = ComponentName(applicationContext, inputData.getString("qualifiedAndroidName")!!)
        val ids = AppWidgetManager.getInstance(applicationContext).getAppWidgetIds(provider)
        applicationContext.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        )
        return Result.success()
    }
}
