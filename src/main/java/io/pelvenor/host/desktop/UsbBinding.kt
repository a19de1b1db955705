package io.pelvenor.host.desktop

import kotlinx.serialization.Serializable

/** A configured USB printer: its `bus:addr` [id] and, once captured, the [identity] it is sealed to. */
@Serializable
data class UsbBinding(
    val id: String,
    val identity: UsbPrinterIdentity? = null,
)
