/*
 * A widget tap lands here. It parses the action and the widget id from the last segment of the
 * data URI, starts the service when both are valid, then closes.
 */
package kr.daldezo.volt

import android.app.Activity
import android.os.Bundle

class WidgetLaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation, so recreating the activity never sends the command twice.
        if (savedInstanceState == null) {
            val action = WidgetAction.fromKey(intent.getStringExtra(WidgetAction.EXTRA_ACTION))
            val appWidgetId = intent.data?.lastPathSegment?.toIntOrNull()
            if (action != null && appWidgetId != null) WidgetCommandService.start(this, action, appWidgetId)
        }
        finish()
    }
}
