package io.pelvenor.host

import io.pelvenor.host.db.DriverFactory

/**
 * A database that was abandoned, paired with the closure that discards it.
 */
class AbandonedDatabase(val driverFactory: DriverFactory, val discard: () -> Unit)
