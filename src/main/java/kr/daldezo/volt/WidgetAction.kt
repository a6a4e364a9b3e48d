/*
 * Lists the widget actions, each with a lookup key, display title and icon, and maps each to its
 * widget provider component; the companion holds the intent action and extra names and turns a key
 * into a home-screen pin request.
 */
package kr.daldezo.volt

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

enum class WidgetAction(
    val key: String,
    val title: String,
    val icon: Int,
) {
    FRONT_TRUNK("front_trunk", "전면 트렁크", R.drawable.widget_front_trunk),
    REAR_TRUNK("rear_trunk", "후면 트렁크", R.drawable.widget_rear_trunk),
    HORN("horn", "경적", R.drawable.widget_horn);

    fun provider(context: Context): ComponentName = when (this) {
        FRONT_TRUNK -> ComponentName(context, FrontTrunkWidget::class.java)
        REAR_TRUNK -> ComponentName(context, RearTrunkWidget::class.java)
        HORN -> ComponentName(context, HornWidget::class.java)
    }

    companion object {
        const val EXECUTE = "kr.daldezo.volt.WIDGET_EXECUTE"
        const val EXTRA_ACTION = "kr.daldezo.volt.WIDGET_ACTION"
        const val EXTRA_WIDGET_ID = "kr.daldezo.volt.WIDGET_ID"

        /**
         * Returns null for a null or unknown key.
         */
        fun fromKey(key: String?): WidgetAction? = entries.firstOrNull { it.key == key }

        /**
         * Returns false for an unknown key or a launcher without pin support; otherwise it returns
         * requestPinAppWidget's result, which means the request was sent, not that the widget was
         * placed.
         */
        fun requestPin(context: Context, key: String): Boolean {
            val action = fromKey(key) ?: return false
            val manager = AppWidgetManager.getInstance(context)
            return manager.isRequestPinAppWidgetSupported &&
                manager.requestPinAppWidget(action.provider(context), null, null)
        }
    }
}
