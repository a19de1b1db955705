package io.pelvenor.host.db

import java.util.UUID

/** New random identifier as a UUID string (lowercase, hyphenated). */
fun newId(): String = UUID.randomUUID().toString()
