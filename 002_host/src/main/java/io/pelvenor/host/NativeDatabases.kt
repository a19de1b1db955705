package io.pelvenor.host

import io.pelvenor.host.db.DriverFactory

class NativeDatabases(
    val open: (String) -> DriverFactory,
    val abandoned: (String) -> List<AbandonedDatabase>,
    val locate: (String) -> String = { it },
    val storageInventory: NativeStorageInventory? = null,
)
