/*
 * Holds a string id together with a Long number; data-class equality compares both fields.
 */
package io.pelvenor.host.db

data class NextWaiting(
    val id: String,
    val number: Long,
)
