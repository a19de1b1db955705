package io.pelvenor.host.desktop

import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Validate the printer destination recorded for a printer verification and return its address. */
fun validatePrinterVerification(
    token: String,
    expectedApp: String?,
    directory: File = SharedDesktopPaths.appDir,
    now: Long = System.currentTimeMillis(),
    isLocalAddress: (InetAddress) -> Boolean = {
        NetworkInterface.getByInetAddress(it)?.isUp == true
    },
): String {
    // The round trip rejects non-canonical forms such as uppercase hex, and fromString throws on
    // anything unparsable.
    require(UUID.fromString(token).toString() == token) { "Invalid printer verification token" }
    val marker = Json.parseToJsonElement(File(directory, "printer-verification.json").readText()).jsonObject
    require(marker["token"]?.jsonPrimitive?.content == token) {
        "Printer verification profile is not owned by this invocation"
    }
    // A non-numeric expiry throws NumberFormatException rather than being treated as missing.
    val expires = marker["expiresEpochMillis"]?.jsonPrimitive?.content?.toLong()
        ?: error("Missing verification expiry")
    // The marker must expire in the future, but no more than ten minutes from now.
    require(expires in (now + 1)..(now + 10 * 60_000)) {
        "Printer verification profile marker has expired"
    }
    val app = marker["app"]?.jsonPrimitive?.content
    // A null expectedApp always fails. The allowed values also restrict the binding file read
    // below to kiosk-printer.json or desk-printer.json.
    require(app in setOf("kiosk", "desk") && app == expectedApp) { "Invalid printer verification app" }
    val address = marker["address"]?.jsonPrimitive?.content ?: error("Missing owned printer address")
    require(
        Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}").matches(address) &&
            address.split('.').all { it.toInt() in 0..255 }
    ) { "Printer verification requires a literal IPv4 address" }
    // The address must be site-local and also accepted by the local-interface check.
    val inet = InetAddress.getByName(address)
    // Site-local covers only 10/8, 172.16/12 and 192.168/16.
    require(inet is Inet4Address && inet.isSiteLocalAddress && isLocalAddress(inet)) {
        "Printer verification destination must belong to a local private interface"
    }

    // Only the retained TCP printer on port 9100 at this address is accepted.
    val binding = Json.parseToJsonElement(File(directory, "$app-printer.json").readText()).jsonObject
    // The id must be exactly "address:9100". Another port or another host is refused.
    require(binding["kind"]?.jsonPrimitive?.content == "tcp" &&
        binding["id"]?.jsonPrimitive?.content == "$address:9100" &&
        binding["label"]?.jsonPrimitive?.content == "CI retained printer setting") {
        "Printer verification refuses an operator printer binding"
    }
    return address
}
