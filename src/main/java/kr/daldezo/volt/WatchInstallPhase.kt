package kr.daldezo.volt

import androidx.annotation.StringDef

/** Phases of WatchInstaller: the actions start() takes and the states a run ends in. */
@Retention(AnnotationRetention.SOURCE)
@StringDef(
    "ready", "pair", "check", "install", "paired", "present", "absent",
    "installing", "installed", "failed", "cancelled", "unknown",
)
annotation class WatchInstallPhase
