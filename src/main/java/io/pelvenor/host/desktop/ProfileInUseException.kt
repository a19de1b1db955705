/*
 * Internal IllegalStateException subtype carrying only a message, so it can be caught separately.
 */
package io.pelvenor.host.desktop

internal class ProfileInUseException(message: String) : IllegalStateException(message)
