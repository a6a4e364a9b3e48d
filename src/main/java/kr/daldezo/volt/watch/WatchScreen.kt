/*
 * Builds a scrollable watch UI in code and rebuilds the whole view tree from a WatchState on each
 * render call. render cancels any running confirmation countdown, clears the single content
 * column, then appends views in call order through the text, body, heading and button helpers, all
 * of which add to that shared column or to a row inside it. Button clicks report back only through
 * the Actions callbacks, so the two-argument constructor must be used before render binds any
 * button. Rotary input scrolls the view, and the countdown is cancelled when the view is detached.
 */
package kr.daldezo.volt.watch

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.CountDownTimer
import android.os.SystemClock
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kr.daldezo.volt.wear.WearProtocol
import kotlin.math.ceil
import kotlin.math.roundToInt

class WatchScreen(context: Context) : ScrollView(context) {
  /**
   * Every method here is reached only from a button click listener built in render; the countdown
   * timer and scrolling never call them.
   */
  interface Actions {
    fun refresh()

    fun choosePhone(node: String)

    fun changePhone()

    fun prepare(action: WearProtocol.Action)

    fun confirm()

    fun requestLive()

    fun requestWake()

    fun confirmLive()

    fun lookupResult()

    fun acknowledgeUnknown()

    fun cancel()
  }

  private val accent = Color.rgb(100, 229, 209)
  private val secondary = Color.rgb(170, 189, 186)
  private val content = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER_HORIZONTAL
  }
  /**
   * Set only by the secondary constructor. render evaluates bound references such as
   * actions::refresh while building buttons, so rendering with the one-argument constructor throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var actions: Actions
  /**
   * Holds at most one timer, the CONFIRM screen's countdown. It is cancelled at the start of every
   * render and on detach, so a timer from an earlier screen cannot keep updating views that were
   * removed.
   */
  private var countdown: CountDownTimer? = null

  constructor(context: Context, actions: Actions) : this(context) {
    this.actions = actions
  }

  init {
    id = R.id.watch_scroll
    setBackgroundColor(Color.BLACK)
    isFillViewport = true
    clipToPadding = false
    isVerticalScrollBarEnabled = true
    // Focus is requested so that rotary scroll events, which are dispatched to the focused view,
    // reach onGenericMotionEvent.
    isFocusable = true
    isFocusableInTouchMode = true
    setPadding(dp(26), dp(30), dp(26), dp(38))
    content.setPadding(0, 0, 0, dp(16))
    // A ScrollView holds a single child, so every screen is built inside this one column.
    addView(content, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    requestFocus()
  }

  fun render(state: WatchState) {
    countdown?.cancel()
    countdown = null
    content.removeAllViews()
    // Returns to the top so a new screen never opens at the previous screen's scroll offset.
    scrollTo(0, 0)
    val dashboard = state.screen == Screen.STATUS
    // The STATUS dashboard uses 18dp on three sides instead of 26/30dp to leave room for the
    // button grid. The bottom padding stays 38dp on every screen.
    setPadding(dp(if (dashboard) 18 else 26), dp(if (dashboard) 18 else 30), dp(if (dashboard) 18 else 26), dp(38))
    // The brand line heads every screen except the STATUS dashboard.
    if (!dashboard) text(context.getString(R.string.app_name), 12f, accent, id = R.id.brand)
    when (state.screen) {
      Screen.LOADING -> {
        heading("휴대전화 확인 중")
        body("차량 상태를 불러오고 있어요.")
        button("새로고침", R.id.refresh, action = actions::refresh)
      }

      Screen.PHONES -> {
        heading("휴대전화 선택")
        body("이 휴대전화의 차량을 표시하고 제어해요.")
        state.phones.forEach { phone ->
          val nearby = if (phone.nearby) "\n가까이 있음" else ""
          // The phone id is stored as the button tag so each generated button can be told apart. A
          // nearby phone gets an extra second line in its label.
          button("${phone.name}$nearby", tag = phone.id) { actions.choosePhone(phone.id) }
        }
        button("새로고침", R.id.refresh, action = actions::refresh)
      }

      Screen.STATUS -> {
        // Throws IllegalStateException if a STATUS state arrives without a snapshot. CONFIRM,
        // LIVE_CONFIRM and LIVE_LOADING make the same requirement.
        val snapshot = requireNotNull(state.snapshot)
        text(snapshot.vehicleName, 12f, Color.WHITE, id = R.id.vehicle_name).apply {
          maxLines = 1
          ellipsize = TextUtils.TruncateAt.END
        }
        // A missing value shows a dash. For example, 80 and 312.6 render as "80% · 313 km", while
        // a null battery value gives "—· 313 km" on its side.
        text(
          "${snapshot.batteryPercent?.let { "$it%" } ?: "—"} · ${snapshot.rangeKm?.let { "${it.roundToInt()} km" } ?: "—"}",
          13f,
          accent,
          id = R.id.battery_range,
        )
        // Controls require both a FRESH snapshot and gear P. In every other case the five action
        // cells are disabled, while the refresh cell stays enabled.
        val controls =
          snapshot.freshness == WearProtocol.Freshness.FRESH &&
            snapshot.gear == WearProtocol.Gear.P

        // This is a local function, so the live-status buttons appear above the grid when controls
        // are unavailable or near the bottom when they are, never in both places.
        fun liveStatusButtons() {
          button("실시간 조회 · 유료", R.id.live_status, action = actions::requestLive)
          button("차량 깨우고 조회", R.id.wake_live_status, action = actions::requestWake)
        }

        if (!controls) {
          // Branch order matters. NO_DATA and STALE win over gear, a FRESH snapshot with UNKNOWN
          // gear gets the gear message, and a FRESH snapshot in any other non-P gear gets the park
          // message.
          val message = when {
            snapshot.freshness == WearProtocol.Freshness.NO_DATA ->
              "차량 데이터 없음\n휴대전화의 직접 연결을\n확인하고 새로고침하세요."
            snapshot.freshness == WearProtocol.Freshness.STALE ->
              "이전 조회값입니다.\n현재 P단 확인 불가\n제어할 수 없어요."
            snapshot.gear == WearProtocol.Gear.UNKNOWN ->
              "현재 기어 확인 불가\n제어할 수 없어요."
            else -> "주차(P) 후\n이용해 주세요."
          }
          // The tag lets this message be found by tag, since it has no view id.
          body(message).tag = "controls_unavailable"
          liveStatusButtons()
        }

        val actionDefinitions =
          listOf(
            WearProtocol.Action.FRONT_TRUNK,
            WearProtocol.Action.REAR_TRUNK,
            WearProtocol.Action.HORN,
            WearProtocol.Action.LOCK,
            WearProtocol.Action.UNLOCK,
          )
        // Three columns on wider screens; large fonts keep two columns.
        val compactGrid =
          resources.configuration.screenWidthDp >= 192 &&
            resources.configuration.fontScale <= 1.15f
        val columns = if (compactGrid) 3 else 2
        // The trailing null cell is the status refresh in the same grid.
        val cells = actionDefinitions + listOf<WearProtocol.Action?>(null)
        // Six cells split into 2 rows of 3 or 3 rows of 2, so every row is full. The weights in
        // button() make each cell share its row's width evenly.
        cells.chunked(columns).forEach { rowActions ->
          val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
          content.addView(row, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
          rowActions.forEach { action ->
            val id =
              when (action) {
                WearProtocol.Action.HORN -> R.id.action_horn
                WearProtocol.Action.FRONT_TRUNK -> R.id.action_front_trunk
                WearProtocol.Action.REAR_TRUNK -> R.id.action_rear_trunk
                WearProtocol.Action.LOCK -> R.id.action_lock
                WearProtocol.Action.UNLOCK -> R.id.action_unlock
                null -> R.id.refresh
              }
            // HORN and LOCK fall through to their title, while the other actions get shorter grid
            // labels.
            val label =
              when (action) {
                null -> "새로고침"
                WearProtocol.Action.FRONT_TRUNK -> "프렁크"
                WearProtocol.Action.REAR_TRUNK -> "트렁크"
                WearProtocol.Action.UNLOCK -> "잠금 해제"
                else -> action.title
              }
            // Only the refresh cell ignores controls. It calls refresh, while action cells go to
            // prepare and never execute directly.
            button(label, id, enabled = action == null || controls, container = row, compact = true) {
              if (action == null) actions.refresh() else actions.prepare(action)
            }.apply {
              // The accessibility description uses the full title even where the visible label is
              // shortened.
              contentDescription = action?.title ?: "차량 상태 새로고침"
              setCompoundDrawables(
                null,
                context
                  .getDrawable(action?.let(WatchActionEntry::icon) ?: R.drawable.ic_refresh)!!
                  .apply {
                    setTint(accent)
                    setBounds(0, 0, dp(21), dp(21))
                  },
                null,
                null,
              )
            }
          }
        }
        // locked is a nullable Boolean, so null gets its own text instead of being treated as
        // unlocked.
        body(
          when (snapshot.locked) {
            true -> "잠김"
            false -> "잠금 해제됨"
            null -> "잠금 상태 없음"
          },
          R.id.lock_state,
        )
        body(
          when (snapshot.charging) {
            WearProtocol.Charging.CHARGING -> "충전 중"
            WearProtocol.Charging.STOPPED -> "충전 중지"
            WearProtocol.Charging.COMPLETE -> "충전 완료"
            WearProtocol.Charging.DISCONNECTED -> "충전기 분리됨"
            WearProtocol.Charging.UNKNOWN -> "충전 상태 없음"
          },
          R.id.charging_state,
        )
        body(
          when (snapshot.freshness) {
            WearProtocol.Freshness.FRESH -> "조회 시점 최신"
            WearProtocol.Freshness.STALE -> "이전 수신 상태 · 최신 아님"
            WearProtocol.Freshness.NO_DATA -> "수신 데이터 없음"
          },
          R.id.freshness,
        )
        // The timestamp is formatted from milliseconds, and the line is omitted when no receive
        // time exists.
        snapshot.receivedAtMs?.let {
          body("${DateFormat.format("MM.dd HH:mm:ss", it)} 기준", R.id.observed_at)
        }
        // The phone name appears only when phoneNode matches an entry in the phone list.
        state.phones.find { it.id == state.phoneNode }?.let { body(it.name, R.id.phone_name) }
        state.code?.let { body(codeText(it), R.id.error_message) }
        if (controls) liveStatusButtons()
        button("휴대전화 변경", R.id.change_phone, action = actions::changePhone)
      }

      Screen.PREPARING -> {
        heading("실행 준비 중")
        body("차량과 실행 조건을\n확인하고 있어요.")
        button("취소", R.id.cancel, action = actions::cancel)
      }

      Screen.CONFIRM -> {
        val snapshot = requireNotNull(state.snapshot)
        heading(snapshot.vehicleName, R.id.vehicle_name)
        val preparation = requireNotNull(state.preparation)
        text(preparation.action.title, 22f, Color.WHITE, id = R.id.action_name)
        body("이 차량에 실행할까요?")
        val remaining = text("", 13f, secondary, id = R.id.expiry)

        // Rounds up to whole seconds and clamps negative values. For example, 4,200 ms shows 5, 1
        // ms shows 1, and -300 ms shows 0.
        fun updateRemaining(ms: Long) {
          remaining.text = context.getString(R.string.confirmation_remaining, ceil(ms.coerceAtLeast(0) / 1_000.0).toInt())
        }

        // expiresAt is compared on the elapsedRealtime clock. The result is negative if the
        // confirmation expired before this render.
        val ms = state.expiresAt - SystemClock.elapsedRealtime()
        updateRemaining(ms)
        countdown =
          object : CountDownTimer(ms.coerceAtLeast(1L), 1_000L) {
            override fun onTick(ms: Long) = updateRemaining(ms)

            override fun onFinish() {
              updateRemaining(0)
              // Stops confirming locally once the countdown has run out.
              findViewById<Button?>(R.id.confirm)?.isEnabled = false
            }
          }.start()
        button("확인 · 실행", R.id.confirm, primary = true, action = actions::confirm)
        button("취소", R.id.cancel, action = actions::cancel)
      }

      Screen.WAITING -> {
        // WAITING offers no buttons, so leaving it depends entirely on the next render call.
        commandHeading(state, "실행 결과 대기")
        body("휴대전화 응답 대기\n최대 170초")
        body("다시 실행하지 않고\n기다려 주세요.")
      }

      Screen.SUCCEEDED -> {
        commandHeading(state, "실행 완료")
        body("휴대전화에서 완료를 확인했어요.")
        button("차량 상태 보기", R.id.refresh, primary = true, action = actions::refresh)
      }

      Screen.REJECTED -> {
        commandHeading(state, "실행 불가")
        // A specific code takes precedence over the generic rejection text.
        body(state.code?.let(::codeText) ?: "휴대전화에서 실행을 거절했어요.", R.id.error_message)
        button("차량 상태 보기", R.id.refresh, action = actions::refresh)
      }

      Screen.UNKNOWN -> {
        commandHeading(state, "결과 확인 필요")
        body("실행됐을 수도 있어요.\n차량 또는 휴대전화에서 확인해 주세요.", R.id.error_message)
        body("아래 버튼은 조회만 해요.\n명령을 다시 보내지 않아요.")
        button("결과 조회", R.id.lookup, primary = true, action = actions::lookupResult)
        button("차량 확인했어요", R.id.acknowledge, action = actions::acknowledgeUnknown)
      }

      Screen.DISCONNECTED -> {
        heading("휴대전화 연결 끊김")
        body("휴대전화의 VOLT 앱과 블루투스 연결을 확인해 주세요.", R.id.error_message)
        button("새로고침", R.id.refresh, primary = true, action = actions::refresh)
      }

      Screen.LIVE_CONFIRM -> {
        val snapshot = requireNotNull(state.snapshot)
        heading(snapshot.vehicleName, R.id.vehicle_name)
        // The wake flag switches every label and note on this screen between the plain and the
        // wake variants.
        text(if (state.wake) "깨우고 조회" else "실시간 조회", 17.5f, Color.WHITE, id = R.id.action_name)
        body(
          if (state.wake) {
            "차량 깨우기 1회\n유료 조회 1회\n자동 재시도 없음\n제어 명령 없음"
          } else {
            "유료 조회 1회\n자동 깨우기 없음\n자동 재시도 없음"
          },
        )
        button(if (state.wake) "깨우고 조회" else "유료 조회", R.id.confirm, primary = true, action = actions::confirmLive)
        button("취소", R.id.cancel, action = actions::cancel)
      }

      Screen.LIVE_LOADING -> {
        val snapshot = requireNotNull(state.snapshot)
        heading(snapshot.vehicleName, R.id.vehicle_name)
        body(if (state.wake) "깨우고 조회 중\n최대 115초" else "실시간 조회 중\n최대 40초")
        body(
          if (state.wake) {
            "깨우기·유료 조회 요청됨\n자동 재시도 없음"
          } else {
            "유료 조회 요청됨\n자동 재시도 없음"
          },
        )
        if (state.wake) {
          body("시간이 지나도\n다시 보내지\n마세요.")
          body("이미 깨워졌을 수 있어요.")
        }
      }

      Screen.ERROR -> {
        heading(if (state.wake) "응답 확인\n필요" else "상태 확인 필요")
        body(state.code?.let(::codeText) ?: "응답을 받지 못했어요.", R.id.error_message)
        // The extra warning appears only when a wake request ended with STATUS_UNAVAILABLE.
        if (state.wake && state.code == WearProtocol.Code.STATUS_UNAVAILABLE) {
          body("이미 깨워졌을 수 있어요.\n깨우기 요청을\n다시 보내지\n마세요.")
        }
        button("새로고침", R.id.refresh, primary = true, action = actions::refresh)
      }
    }
  }

  /**
   * Always shows the title first, then the vehicle name and action title only when state.command
   * is present.
   */
  private fun commandHeading(state: WatchState, title: String) {
    heading(title)
    state.command?.let {
      text(it.vehicleName, 17f, Color.WHITE, id = R.id.vehicle_name)
      body(it.action.title, R.id.action_name)
    }
  }

  private fun heading(value: String, id: Int = View.NO_ID) =
    text(value, 19f, Color.WHITE, id).apply { setTypeface(typeface, Typeface.BOLD) }

  private fun body(value: String, id: Int = View.NO_ID) = text(value, 14f, secondary, id = id)

  /**
   * Each TextView is appended to the content column at full width and centered, so call order is
   * display order.
   */
  private fun text(
    value: String,
    size: Float,
    color: Int,
    id: Int = View.NO_ID,
  ) =
    TextView(context).apply {
      this.id = id
      text = value
      textSize = size
      setTextColor(color)
      gravity = Gravity.CENTER
      setPadding(0, dp(4), 0, dp(4))
      content.addView(this, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

  /**
   * Adds itself to the container as a side effect and returns the button for further setup. With
   * compact set, it gets zero width and weight 1 so that buttons in a row share its width.
   */
  private fun button(
    label: String,
    id: Int = View.NO_ID,
    primary: Boolean = false,
    tag: String? = null,
    enabled: Boolean = true,
    container: LinearLayout = content,
    compact: Boolean = false,
    action: () -> Unit,
  ) =
    Button(context).apply {
      this.id = id
      this.tag = tag
      text = label
      textSize = if (compact) 10f else 14f
      isAllCaps = false
      this.isEnabled = enabled
      gravity = Gravity.CENTER
      minHeight = dp(48)
      // Both the TextView minimum and the View minimum are set, so measuring keeps the 48dp touch
      // height either way.
      setMinimumHeight(dp(48))
      minWidth = dp(48)
      setPadding(dp(if (compact) 1 else 8), dp(if (compact) 3 else 8), dp(if (compact) 1 else 8), dp(if (compact) 3 else 8))
      // StateListDrawable uses the first matching state. Disabled is listed first so a disabled
      // focused button keeps its dimmed color, and the empty set must come last as the fallback.
      background = StateListDrawable().apply {
        addState(intArrayOf(-android.R.attr.state_enabled), shape(Color.rgb(30, 42, 40)))
        addState(intArrayOf(android.R.attr.state_pressed), shape(Color.rgb(39, 113, 100)))
        addState(intArrayOf(android.R.attr.state_focused), shape(Color.rgb(39, 113, 100)))
        addState(intArrayOf(), shape(if (primary) accent else Color.rgb(24, 42, 39)))
      }
      // Disabled text uses the secondary color. Primary buttons get black text on the accent fill,
      // and others get accent text on a dark fill.
      setTextColor(
        ColorStateList(
          arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
          intArrayOf(secondary, if (primary) Color.BLACK else accent),
        ),
      )
      setOnClickListener { action() }
      container.addView(
        this,
        LinearLayout.LayoutParams(
          if (compact) 0 else LayoutParams.MATCH_PARENT,
          LayoutParams.WRAP_CONTENT,
          if (compact) 1f else 0f,
        ).apply {
          topMargin = dp(if (compact) 2 else 8)
          if (compact) {
            marginStart = dp(2)
            marginEnd = dp(2)
          }
        },
      )
    }

  private fun shape(color: Int) =
    GradientDrawable().apply {
      setColor(color)
      // Corner radius is in pixels, so it is converted from dp like every other size here.
      cornerRadius = dp(24).toFloat()
    }

  /**
   * Converts dp to pixels with rounding. For example, 26dp at density 1.5 gives 39 px, and 21dp at
   * density 2.0 gives 42 px.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

  override fun onGenericMotionEvent(event: MotionEvent): Boolean {
    // Only rotary scroll events are handled here. Everything else goes to the default ScrollView
    // handling.
    if (event.action == MotionEvent.ACTION_SCROLL && event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
      // The axis value is negated before scrolling. For example, an axis value of -1 with a scroll
      // factor of 64 scrolls 64 px down, and returning true consumes the event.
      val ticks = -event.getAxisValue(MotionEvent.AXIS_SCROLL)
      smoothScrollBy(0, (ticks * ViewConfiguration.get(context).scaledVerticalScrollFactor).roundToInt())
      return true
    }
    return super.onGenericMotionEvent(event)
  }

  /**
   * Cancels the confirmation countdown so it cannot tick or finish after the view leaves the
   * window.
   */
  override fun onDetachedFromWindow() {
    countdown?.cancel()
    countdown = null
    super.onDetachedFromWindow()
  }

  /**
   * This when has no else branch, so each new Code constant needs its own message here.
   */
  private fun codeText(code: WearProtocol.Code): String =
    when (code) {
      WearProtocol.Code.OK -> "확인됐어요."
      WearProtocol.Code.LOGIN_REQUIRED -> "휴대전화에서 VOLT에 로그인해 주세요."
      WearProtocol.Code.VEHICLE_REQUIRED -> "휴대전화에서 차량을 선택해 주세요."
      WearProtocol.Code.BINDING_CHANGED -> "차량 또는 계정이 변경됐어요. 상태를 새로고침해 주세요."
      WearProtocol.Code.EXPIRED -> "확인 시간이 지났어요. 실행하지 않았어요."
      WearProtocol.Code.BUSY -> "다른 요청이 진행 중이에요."
      WearProtocol.Code.INVALID_REQUEST -> "요청을 처리할 수 없어요. 휴대전화 앱을 확인해 주세요."
      WearProtocol.Code.REQUEST_CONFLICT -> "요청 정보가 일치하지 않아요. 휴대전화에서 확인해 주세요."
      WearProtocol.Code.STATUS_UNAVAILABLE -> "차량 상태 응답을 받지 못했어요."
      WearProtocol.Code.PARK_REQUIRED -> "주차(P) 후\n이용해 주세요."
      WearProtocol.Code.VEHICLE_UNAVAILABLE -> "차량에 연결할 수 없어요."
      WearProtocol.Code.PERMISSION_REQUIRED -> "휴대전화에서 차량 제어 권한을 확인해 주세요."
      WearProtocol.Code.VIRTUAL_KEY_REQUIRED -> "휴대전화에서 차량 가상 키를 설정해 주세요."
      WearProtocol.Code.BILLING_REQUIRED -> "휴대전화에서 차량 API 결제 설정을 확인해 주세요."
      WearProtocol.Code.RATE_LIMITED -> "요청 한도에 도달했어요. 잠시 후 상태를 확인해 주세요."
      WearProtocol.Code.COMMAND_REJECTED -> "차량이 명령을 거절했어요."
      WearProtocol.Code.RESULT_UNKNOWN -> "실행 결과를 확인할 수 없어요."
    }
}
