package io.pelvenor.host.election

private const val MAX_INFLATED_BYTES: Int = 32 * 1024 * 1024
