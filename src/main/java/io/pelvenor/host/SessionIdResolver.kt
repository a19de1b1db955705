package io.pelvenor.host

/**
 * Decides which device session id to use.
 *
 * Precedence: a non-blank [fromIntent] wins; otherwise a non-blank [persisted]
 * value is reused. Returns null when neither source supplies a value.
 */
fun resolveDeviceSessionId(fromIntent: String?, persisted: String?): String? =
    fromIntent?.takeIf { it.isNotBlank() } ?: persisted?.takeIf { it.isNotBlank() }
