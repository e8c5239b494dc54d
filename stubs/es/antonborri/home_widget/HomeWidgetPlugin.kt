// Stand-in for the Android classes of the Flutter plugin home_widget, which can't be had here; written
// from this app's calls. The app's Flutter side writes the widget data into the SharedPreferences named
// HomeWidgetProvider.PREFERENCES; here a run or a test does.
package es.antonborri.home_widget

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

abstract class HomeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) =
        onUpdate(context, appWidgetManager, appWidgetIds, context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE))

    abstract fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    )

    companion object {
        const val PREFERENCES = "home_widget_data"
    }
}

object HomeWidgetLaunchIntent {
    /**
     * This intent carries no action, unlike the plugin's, which also sets the plugin's own launch
     * action.
     */
    fun <T : Activity> getActivity(context: Context, activityClass: Class<T>, uri: Uri? = null): PendingIntent =
        PendingIntent.getActivity(context, 0, Intent(context, activityClass).setData(uri), PendingIntent.FLAG_IMMUTABLE)
}

object HomeWidgetBackgroundIntent {
    fun getBroadcast(context: Context, uri: Uri): PendingIntent = PendingIntent.getBroadcast(
        context, 0, Intent("es.antonborri.home_widget.action.BACKGROUND", uri).setPackage(context.packageName),
        PendingIntent.FLAG_IMMUTABLE
    )
}
