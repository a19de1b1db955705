package io.pelvenor.host.procedures

import io.pelvenor.host.server.TrpcError

/** A procedure failure that maps onto a tRPC error envelope. */
class TrpcException(val error: TrpcError) : Exception(error.message)
