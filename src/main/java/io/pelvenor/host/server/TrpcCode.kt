package io.pelvenor.host.server

/**
 * tRPC numeric error codes with their HTTP statuses.
 *
 * The numeric values are written into the error envelope, so clients depend on them.
 */
enum class TrpcCode(val numeric: Int, val httpStatus: Int) {
    /**
     * Enum constant names are also sent as data.code, so renaming a constant changes what clients
     * receive.
     */
    BAD_REQUEST(-32600, 400),
    UNAUTHORIZED(-32001, 401),
    NOT_FOUND(-32004, 404),
    CONFLICT(-32009, 409),
    PRECONDITION_FAILED(-32012, 412),
    TOO_MANY_REQUESTS(-32029, 429),
    INTERNAL_SERVER_ERROR(-32603, 500),
}
