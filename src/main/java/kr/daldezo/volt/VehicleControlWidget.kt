/*
 * Draws each placed home-screen widget as one tappable control and turns a tap into a vehicle
 * command. onUpdate binds every widget id to a broadcast PendingIntent that carries the provider's
 * action key and that widget id. onReceive acts on that broadcast only when its action matches the
 * provider's own action, then passes the command to WidgetCommandService. providerAction ties each
 * concrete subclass to its action. refreshAll makes every provider that has placed widgets redraw
 * by sending it the standard update broadcast.
 */
package kr.daldezo.volt

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RemoteViews

abstract class VehicleControlWidget : AppWidgetProvider() {
    final override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        widgetIds: IntArray
    ) {
        val action = providerAction()
        widgetIds.forEach { widgetId ->
            val intent = Intent(WidgetAction.EXECUTE)
                .setComponent(action.provider(context))
                .setData(Uri.parse("volt://widget/${action.key}/$widgetId"))
                .putExtra(WidgetAction.EXTRA_ACTION, action.key)
                .putExtra(WidgetAction.EXTRA_WIDGET_ID, widgetId)
            val pending = PendingIntent.getBroadcast(
                context,
                widgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
            )
            val views = RemoteViews(context.packageName, R.layout.widget_control)
            views.setImageViewResource(R.id.widget_icon, action.icon)
            views.setTextViewText(R.id.widget_label, action.title)
            views.setContentDescription(R.id.widget_root, action.title)
            views.setOnClickPendingIntent(R.id.widget_root, pending)
            manager.updateAppWidget(widgetId, views)
        }
    }

    final override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        widgetId: Int,
        newOptions: Bundle
    ) {
        // A resized widget is redrawn through the same path as a normal update, and only that one
        // id is affected.
        onUpdate(context, manager, intArrayOf(widgetId))
    }

    final override fun onReceive(context: Context, intent: Intent) {
        // The superclass sends standard widget broadcasts, such as update and options change, to
        // the callbacks above before the custom action is checked.
        super.onReceive(context, intent)
        if (intent.action != WidgetAction.EXECUTE) return
        val action = WidgetAction.fromKey(
            intent.getStringExtra(WidgetAction.EXTRA_ACTION)
        ) ?: return
        // Ignores a command whose key names another provider's action, so a widget of one kind
        // cannot trigger another kind's command.
        if (action != providerAction()) return
        val widgetId = intent.getIntExtra(WidgetAction.EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // The missing-extra default is INVALID_APPWIDGET_ID, so no command starts without a real id.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) WidgetCommandService.start(context, action, widgetId)
    }

    /**
     * Each concrete subclass gives one fixed action. Any other subclass throws
     * IllegalStateException at its first update or tap.
     */
    private fun providerAction(): WidgetAction = when (this) {
        is FrontTrunkWidget -> WidgetAction.FRONT_TRUNK
        is RearTrunkWidget -> WidgetAction.REAR_TRUNK
        is HornWidget -> WidgetAction.HORN
        else -> error("Unknown widget provider")
    }

    companion object {
        /**
         * Providers with no placed widgets get no broadcast. For the others, the update broadcast
         * goes through onReceive and the superclass into onUpdate for all their ids.
         */
        fun refreshAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            WidgetAction.entries.forEach { action ->
                val component = action.provider(context)
                val ids = manager.getAppWidgetIds(component)
                if (ids.isNotEmpty()) {
                    context.sendBroadcast(
                        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                            .setComponent(component)
                            .putExtra(
                                AppWidgetManager.EXTRA_APPWIDGET_IDS,
                                ids
                            )
                    )
                }
            }
        }
    }
}
