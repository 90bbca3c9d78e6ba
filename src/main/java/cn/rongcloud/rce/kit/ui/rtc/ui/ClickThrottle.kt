package cn.rongcloud.rce.kit.ui.rtc.ui

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/**
 * Taps closer together than this are one tap.
 */
private const val CLICK_INTERVAL = 800L

/**
 * A gate for one clickable: true when the last tap it let through is at least CLICK_INTERVAL ago.
 */
@Composable
fun rememberClickThrottler(): () -> Boolean {
    return remember {
        var lastClick = 0L
        {
            val now = SystemClock.elapsedRealtime()
            if (lastClick == 0L || now - lastClick >= CLICK_INTERVAL) {
                lastClick = now
                true
            } else {
                false
            }
        }
    }
}

/**
 * clickable that drops repeated taps within CLICK_INTERVAL.
 */
fun Modifier.debounceClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    val throttler = rememberClickThrottler()
    clickable(enabled = enabled) {
        if (throttler()) onClick()
    }
}
