package io.pelvenor.host.desktop

import io.pelvenor.host.desktop.updater.UpdaterState

// Bundle of updater callbacks passed to the update-banner composables.
class UpdaterActions(
  val onCheckForUpdate: () -> Unit = {},
  val onDownloadUpdate: (UpdaterState.Available) -> Unit = {},
  val onRetryDownload: (() -> Unit)? = null,
  val onSkipUpdate: (version: String) -> Unit = {},
  val onOpenReleasePage: (url: String) -> Unit = {},
)
