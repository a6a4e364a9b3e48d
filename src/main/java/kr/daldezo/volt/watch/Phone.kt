package kr.daldezo.volt.watch

/** A phone node, with whether it is nearby. */
data class Phone(val id: String, val name: String, val nearby: Boolean)
