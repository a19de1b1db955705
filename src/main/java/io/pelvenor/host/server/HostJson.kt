package io.pelvenor.host.server

import kotlinx.serialization.json.Json

/** JSON of the host's wire: defaults are written, so every frame carries its `event` name. */
val hostJson: Json = Json {
    encodeDefaults = true
    // Unknown keys in incoming bodies are ignored instead of failing decoding.
    ignoreUnknownKeys = true
}

/** JSON handed to the web app's bridge and kept in local files: unknown keys are ignored, defaults left out. */
val bridgeJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
}
