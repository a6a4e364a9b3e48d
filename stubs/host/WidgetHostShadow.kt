// Host stand-in: Robolectric's AppWidgetManager ignores partiallyUpdateAppWidget; a launcher
// applies the partial RemoteViews onto the widget's current views, and so does this shadow.
package stubs.host

import android.appwidget.AppWidgetManager
import android.widget.RemoteViews
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

@Implements(AppWidgetManager::class)
class WidgetHostShadow : ShadowAppWidgetManager() {
    @Implementation
    protected fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews) {
        getViewFor(appWidgetId)?.let { views.reapply(RuntimeEnvironment.getApplication(), it) }
    }
}
