/*
 * Lists the watch's states, from loading and phone choice through confirmation, waiting and
 * outcomes.
 */
package kr.daldezo.volt.watch

/** Every way the watch can be looking at the phone, one value each. */
enum class Screen {
  LOADING,
  PHONES,
  STATUS,
  LIVE_CONFIRM,
  LIVE_LOADING,
  PREPARING,
  CONFIRM,
  WAITING,
  SUCCEEDED,
  REJECTED,
  UNKNOWN,
  DISCONNECTED,
  ERROR,
}
