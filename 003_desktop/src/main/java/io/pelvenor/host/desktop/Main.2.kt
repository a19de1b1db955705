package io.pelvenor.host.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import io.pelvenor.host.PelvenorHost
import kotlinx.coroutines.launch

@Composable
private fun AppContent() {
    val cloudTokenFlow = remember { CloudSessionTokenHolder.flow() }
    val autoStartEnabled = remember { mutableStateOf(false) }
    val host = remember { mutableStateOf<PelvenorHost?>(null) }
    val resolvedLanApiEndpoint = remember { mutableStateOf<String?>(null) }
    val pairing = remember { mutableStateOf(false) }
    val pairCode = remember { mutableStateOf<String?>(null) }
    val pairFailed = remember { mutableStateOf(false) }
    val pairFailedHttpStatus = remember { mutableStateOf<Int?>(null) }
    val persistWarning = remember { mutableStateOf<String?>(null) }
    val showPairWindow = remember { mutableStateOf(false) }
    val replayQueueDepth = remember { mutableStateOf(0L) }
    val ticketsToday = remember { mutableStateOf<Int?>(null) }

    val scope = rememberCoroutineScope()

    fun startPairing() {
        // A pairing run is already in progress: just bring its window back up.
        if (pairing.value) {
            showPairWindow.value = true
            return
        }
        pairing.value = true
        pairCode.value = null
        pairFailed.value = false
        pairFailedHttpStatus.value = null
        persistWarning.value = null
        showPairWindow.value = true
        scope.launch {
            try {
                runPairingAndApplyResult(
                    cloudTokenFlow = cloudTokenFlow,
                    hasPairCode = { pairCode.value != null },
                    onCommittedPairCode = { pairCode.value = it },
                    onPairMetadataPersistFailed = { warning ->
                        persistWarning.value = warning
                        scope.launch(block = MainAppContentStartPairingClosure1x3x1(host))
                    },
                    onPairFailed = { statusCode ->
                        pairFailedHttpStatus.value = statusCode
                        pairFailed.value = true
                    },
                    onPairKeyringFailed = {
                        pairFailed.value = true
                    },
                    onInvalidPairRecord = {
                        pairCode.value = null
                        pairFailed.value = true
                    },
                )
            } finally {
                // Clears the in-progress flag whether pairing completed or threw.
                pairing.value = false
            }
        }
    }
}
