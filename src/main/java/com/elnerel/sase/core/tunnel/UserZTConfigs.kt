package com.elnerel.sase.core.tunnel

import com.elnerel.sase.data.GlobalConfig
import com.elnerel.sase.data.PAV3Config

/**
 * A signed-in user's zero-trust configs as ConfigHelper gathers them: the brizoo (global) config,
 * the PA config and the user attribute string.
 */
data class UserZTConfigs(
    val hasUser: Boolean = false,
    val brizoo: GlobalConfig,
    val paV3Config: PAV3Config,
    val userattr: String,
)
