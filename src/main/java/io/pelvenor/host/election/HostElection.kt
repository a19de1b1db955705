package io.pelvenor.host.election

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Reachability flow that always reports the host as reachable.
 */
fun alwaysReachable(): StateFlow<Boolean> = MutableStateFlow(true)
