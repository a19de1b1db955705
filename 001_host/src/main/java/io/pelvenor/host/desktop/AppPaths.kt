package io.pelvenor.host.desktop

import io.pelvenor.host.hardenDirectoryPermissions

import java.io.File

import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.AppPaths")

val appDir = File(System.getProperty("user.home"), ".pelvenor")

fun ensureAppDir() {
    runCatching {
        appDir.mkdirs()
        hardenDirectoryPermissions(appDir)
    }.onFailure { log.warn("Failed to initialise app directory: ${it.message}") }
}
