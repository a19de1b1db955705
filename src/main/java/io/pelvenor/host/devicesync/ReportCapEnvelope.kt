package io.pelvenor.host.devicesync

import kotlinx.serialization.Serializable

/** JSON envelope of the capability report response: `{"result":{"data":{"recorded":n}}}`. */
@Serializable
data class ReportCapEnvelope(val result: Result? = null) {
    @Serializable
    data class Result(val data: Recorded? = null)

    /**
     * Every level defaults to null, so a body without the count still decodes.
     */
    @Serializable
    data class Recorded(val recorded: Int? = null)
}
