package io.pelvenor.host.desktop.updater

import kotlinx.serialization.Serializable

/** The update manifest: the latest release's tag (`host-vX.Y.Z`), its notes page and its installers. */
@Serializable
data class ReleaseManifest(
    val tag: String,
    val releaseNotesUrl: String? = null,
    val assets: List<ReleaseAsset> = emptyList(),
)
