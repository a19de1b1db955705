package io.pelvenor.host

import io.pelvenor.host.mdns.MdnsPeer

import java.net.InetAddress
import java.net.NetworkInterface

private val OVERLAY_NAMES = Regex(
    "^(utun|awdl|llw|ap|bridge|docker|br-|veth|virbr|vmnet|tun|tap|ppp|rmnet|ccmni|clat)\\d*.*",
    RegexOption.IGNORE_CASE)

private val OVERLAY_DESCRIPTIONS = Regex(
    "virtual|vethernet|hyper-v|wsl|tap-windows|wireguard|openvpn|vpn|tunnel|vmware|vmnet|virtualbox|docker|pseudo|bluetooth",
    RegexOption.IGNORE_CASE)

fun nativeNetworkIdentity(): String = NetworkInterface.getNetworkInterfaces().toList()
    .filter {
        it.isUp && !it.isLoopback && !it.isVirtual &&
            !isOverlayInterface(it.name, it.displayName.orEmpty())
    }
    .flatMap { network ->
        network.inetAddresses.toList()
            // site-local IPv4 or IPv6 unique local (fc00::/7)
            .filter {
                it.isSiteLocalAddress ||
                    (it.address.size == 16 && it.address[0].toInt() and 0xFE == 0xFC)
            }
            .map {
                // IPv6: only the 64-bit network prefix, as hex
                val identity = if (it.address.size == 16)
                    it.address.take(8).joinToString("") { byte ->
                        "%02x".format(byte.toInt() and 0xFF)
                    }
                else it.hostAddress
                "${network.name}:$identity"
            }
    }
    .distinct()
    .sorted()
    .joinToString("|")

fun isOverlayInterface(name: String, displayName: String = ""): Boolean =
    OVERLAY_NAMES.matches(name) ||
        OVERLAY_DESCRIPTIONS.containsMatchIn(displayName) ||
        OVERLAY_DESCRIPTIONS.containsMatchIn(name)

fun MdnsPeer.localOrigin(): String? = runCatching {
    if (port < 1 || port >= 65536) return null
    if (!host.contains(':') && !host.matches(Regex("[0-9.]+"))) return null
    val address = InetAddress.getByName(host)
    val uniqueLocal = address.address.size == 16 && address.address[0].toInt() and 0xFE == 0xFC
    if (address.isMulticastAddress ||
        (!address.isSiteLocalAddress && !address.isLinkLocalAddress &&
            !address.isLoopbackAddress && !uniqueLocal)
    ) return null
    val literal = if (host.contains(':')) "[${host.replace("%", "%25")}]" else host
    "http://$literal:$port"
}.getOrNull()
