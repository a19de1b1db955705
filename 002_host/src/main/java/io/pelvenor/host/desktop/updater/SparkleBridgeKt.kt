package io.pelvenor.host.desktop.updater

import org.slf4j.LoggerFactory

internal val sparkleLog = LoggerFactory.getLogger("io.pelvenor.host.desktop.updater.SparkleBridge")

fun shouldStartSparkle(loaded: Boolean, disabled: Boolean, version: String): Boolean =
    loaded && !disabled && version != DEV_BUILD_VERSION_SENTINEL

fun sparkleSkippedForDevBuild(loaded: Boolean, disabled: Boolean, version: String): Boolean =
    loaded && !disabled && version == DEV_BUILD_VERSION_SENTINEL
