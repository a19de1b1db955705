package io.pelvenor.host.desktop

internal object BuildConfig {

    // * `VERSION` is the host's release version.
    // * `WINSPARKLE_ED_PUBLIC_KEY` is the Ed25519 public key WinSparkle uses
    //   to verify update signatures.
    const val VERSION = "1.1.2"
    const val WINSPARKLE_ED_PUBLIC_KEY = "H/4E6Fihw7XLy4qHYe38+yJU0NdC00frVxOWncnz0cY="
}
