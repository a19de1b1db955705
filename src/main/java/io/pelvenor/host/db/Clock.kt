package io.pelvenor.host.db

import kotlin.time.Clock

/** Current time as an ISO-8601 string (UTC). */
fun nowIso(): String = Clock.System.now().toString()
