package io.pelvenor.host.desktop.updater

/** An update check that could not complete: bad manifest, bad version or unexpected HTTP status. */
class UpdaterCheckException(message: String, cause: Throwable? = null) : Exception(message, cause)
