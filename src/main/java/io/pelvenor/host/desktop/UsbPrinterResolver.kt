package io.pelvenor.host.desktop

/**
 * Resolves a stored USB binding into a concrete snapshot from an enumeration,
 * or reports why it can't. The stored vendor:product is the identity contract:
 * the address is only a hint, and a hint must never silently retarget.
 */
internal fun resolveUsbPrinter(
  storedBus: Int,
  storedAddress: Int,
  identity: UsbPrinterIdentity?,
  devices: List<UsbDeviceSnapshot>,
): UsbPrinterResolution {
  // Non-printer devices never resolve, even at the stored address.
  val printers = devices.filter { it.isPrinter }

  if (identity == null) {
    // No identity recorded yet: keep the exact stored bus:address. Address-only
    // matching has no default, so a hub swap cannot pick a newly-added printer.
    // Identity gets captured by updatedUsbBinding after a print.
    val atAddress =
      printers.find { it.busNumber == storedBus && it.deviceAddress == storedAddress }
    return atAddress?.let { UsbPrinterResolution.Found(it) } ?: UsbPrinterResolution.NotFound
  }

  val candidates =
    printers.filter { it.vendorId == identity.vendorId && it.productId == identity.productId }
  // A null stored serial accepts any serial of this model, but a stored serial must match exactly.
  val identityMatches =
    candidates.filter { identity.serialNumber == null || it.serialNumber == identity.serialNumber }
  if (identityMatches.isNotEmpty()) {
    // Bound identity present. Prefer the exact bus:address so an identical
    // twin printer is not retargeted. Duplicate hardware without a serial is
    // inherently ambiguous; enumeration order never picks a printer.
    identityMatches
      .find { it.busNumber == storedBus && it.deviceAddress == storedAddress }
      ?.let { return UsbPrinterResolution.Found(it) }
    // Nothing matched at the stored address, so a lone match is taken as the same printer moved
    // and is followed; two or more stay Ambiguous.
    return when (identityMatches.size) {
      1 -> UsbPrinterResolution.Found(identityMatches.single())
      else -> UsbPrinterResolution.Ambiguous
    }
  }
  // The bound identity is not present. Accept only a serial-less printer of the
  // same model that is still at the stored bus:address.
  return candidates
    .find { it.serialNumber == null && it.busNumber == storedBus && it.deviceAddress == storedAddress }
    ?.let { UsbPrinterResolution.Found(it) }
    ?: UsbPrinterResolution.NotFound
}

/**
 * Rewrites a binding from what printed, under these rules:
 * - No prior identity: capture the descriptor IDs of the printed-to device.
 * - The address is always taken from the printed-to device.
 * - Returns null when nothing changed, so the caller needs no write.
 */
internal fun updatedUsbBinding(
  bound: UsbBinding,
  printedTo: UsbDeviceSnapshot,
): UsbBinding? {
  // An existing identity is kept unchanged, and only a binding without one takes the printed-to
  // device's IDs.
  val sealed =
    bound.identity
      ?: UsbPrinterIdentity(
          vendorId = printedTo.vendorId,
          productId = printedTo.productId,
          serialNumber = printedTo.serialNumber,
        )
        // A device with zero IDs asserts no identity; the binding keeps
        // going on the bus:address hint.
        .takeUnless { it.vendorId == 0 && it.productId == 0 }
  // The address is rewritten as "bus:address", so bus 1 and device 7 give "1:7".
  val fresh = UsbBinding("${printedTo.busNumber}:${printedTo.deviceAddress}", sealed)
  return if (fresh == bound) null else fresh
}
