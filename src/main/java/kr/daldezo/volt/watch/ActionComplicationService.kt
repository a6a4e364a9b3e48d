/*
 * Serves complication data for a single watch action fixed at construction, so each subclass
 * supplies only the action and its label. Live requests and editor previews both go through data.
 * data builds the same title, description and monochrome icon in both cases, and attaches a tap
 * PendingIntent from WatchActionEntry only for live requests. Types other than short text, long
 * text, monochromatic image or small image yield null.
 */
package kr.daldezo.volt.watch

import android.graphics.drawable.Icon
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.LongTextComplicationData
import androidx.wear.watchface.complications.data.MonochromaticImage
import androidx.wear.watchface.complications.data.MonochromaticImageComplicationData
import androidx.wear.watchface.complications.data.PlainComplicationText
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.data.SmallImage
import androidx.wear.watchface.complications.data.SmallImageComplicationData
import androidx.wear.watchface.complications.data.SmallImageType
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceService
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceService.ComplicationRequestListener
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import kr.daldezo.volt.wear.WearProtocol.Action

/** Base for Watch-owned one-tap complications. */
abstract class ActionComplicationService(
  private val action: Action,
  private val label: String,
) : ComplicationDataSourceService() {

  /**
   * Live requests are tappable, and the result goes straight to the listener, including null for
   * an unsupported type.
   */
  override fun onComplicationRequest(
    request: ComplicationRequest,
    listener: ComplicationRequestListener,
  ) = listener.onComplicationData(data(request.complicationType, tappable = true))

  /**
   * Previews carry no tap action, so no PendingIntent is created just to render the editor
   * preview.
   */
  override fun getPreviewData(type: ComplicationType): ComplicationData? = data(type, tappable = false)

  internal fun data(type: ComplicationType, tappable: Boolean): ComplicationData? {
    val description = PlainComplicationText.Builder("VOLT $label · 차량 확인 후 실행").build()
    val title = PlainComplicationText.Builder(label).build()
    // WatchActionEntry.icon maps every Action to a drawable, so this step never fails for any
    // action.
    val icon = Icon.createWithResource(this, WatchActionEntry.icon(action))
    val image = MonochromaticImage.Builder(icon).build()
    // WatchActionEntry.tap throws for actions outside its complications set, so only tappable
    // requests rely on that rule; a null tap leaves the data without a tap action.
    val tap = if (tappable) WatchActionEntry.tap(this, action) else null
    return when (type) {
      ComplicationType.SHORT_TEXT ->
        ShortTextComplicationData.Builder(title, description)
          .setMonochromaticImage(image)
          .setTapAction(tap)
          .build()
      ComplicationType.LONG_TEXT ->
        LongTextComplicationData.Builder(title, description)
          .setMonochromaticImage(image)
          .setTapAction(tap)
          .build()
      ComplicationType.MONOCHROMATIC_IMAGE ->
        MonochromaticImageComplicationData.Builder(image, description).setTapAction(tap).build()
      // Small image reuses the raw icon with the ICON type rather than the monochrome wrapper.
      ComplicationType.SMALL_IMAGE ->
        SmallImageComplicationData.Builder(SmallImage.Builder(icon, SmallImageType.ICON).build(), description)
          .setTapAction(tap)
          .build()
      else -> null
    }
  }
}
