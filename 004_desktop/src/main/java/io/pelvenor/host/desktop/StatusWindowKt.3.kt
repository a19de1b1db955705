package io.pelvenor.host.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Window

@Composable
public fun StatusWindow(
  visible: Boolean,
  state: StatusWindowState,
  hostActions: HostActions,
  updaterActions: UpdaterActions = UpdaterActions(),
  sparkleActions: SparkleBannerActions = SparkleBannerActions(),
  noTrayFooter: NoTrayFooter = NoTrayFooter(),
) {
  // Nothing is composed while the window is hidden.
  if (!visible) return
  val showUpdateBanner = state.updateAvailable
  val showSparkleBanner = state.sparkleBannerVisible
  Window(onCloseRequest = hostActions.onCloseWindow) {
    StatusWindowBody(
      state,
      showUpdateBanner,
      showSparkleBanner,
      hostActions,
      updaterActions,
      sparkleActions,
      noTrayFooter,
    )
  }
}
