package io.pelvenor.host

import io.pelvenor.host.db.DriverFactory
import io.pelvenor.host.db.HostDatabase
import java.io.File

/**
 * The writer databases this machine is expected to keep, by identity, in the inventory [manifest]:
 * each one's storage birth, location, session, cluster and granted periods. A bound database is
 * never discarded, and hosting is refused when the database on disk is not the one expected.
 * [path] gives the database file of an identity.
 */
class NativeStorageInventory(manifest: File, private val path: (String) -> String) {
    /**
     * Reads the manifest again on every call, so each check sees the latest write.
     */
    private val storage = nativeInventoryStorage(manifest)

    fun expectedIdentities(): Set<String> = storage.read().keys

    /** Checks that the database of [identity] is intact and carries its expected storage birth. */
    fun validate(identity: String, database: DriverFactory) {
        // Identities not in the inventory are not checked.
        val expected = storage.read()[identity] ?: return
        check(database.inspectStorageBirth() == expected.birth) { "Writer storage at ${path(identity)} is not the expected one" }
    }

    /** Records [binding] as expected and gives its database the binding's storage birth. */
    fun prepare(binding: NativeStorageBinding, database: DriverFactory) {
        val entries = storage.read()
        val known = entries[binding.identity]
        // A known identity can never move to another storage birth. Its periods accumulate, and
        // its initialized flag is kept.
        check(known == null || known.birth == binding.storageBirthId) { "Writer storage was bound to another birth" }
        // The manifest is written before the database is touched, so a failed bind below still
        // leaves the expectation recorded.
        storage.write(entries + (binding.identity to ExpectedStorage(
            birth = binding.storageBirthId,
            location = binding.locationId,
            session = binding.sessionId,
            cluster = binding.clusterId,
            periods = known?.periods.orEmpty() + binding.periodId,
            initialized = known?.initialized ?: false,
        )))
        withDatabase(database) { db ->
            val birth = db.reservationGuardQueriesQueries.storageBirth().executeAsOneOrNull()
            // The birth is written only into an unbound database. An existing one must already
            // carry this birth.
            if (birth == null) db.reservationGuardQueriesQueries.bindStorage(binding.storageBirthId)
            else check(birth == binding.storageBirthId) { "Writer database belongs to another storage birth" }
        }
    }

    /** Stores the period of the issued grant in [configuration] in its database. */
    fun persistGrant(configuration: NativeLocalConfiguration, database: DriverFactory) {
        val binding = requireNotNull(configuration.storageBinding?.takeIf { it.issued }) { "Writer grant was not issued" }
        // The grant goes into the database first, and initialized is set in the manifest only once
        // that write has succeeded.
        withDatabase(database) { it.reservationGuardQueriesQueries.persistGrant(binding.periodId) }
        val entries = storage.read()
        val expected = requireNotNull(entries[binding.identity]) { "Writer storage was not prepared" }
        storage.write(entries + (binding.identity to expected.copy(initialized = true)))
    }

    /** Checks that the issued grant in [configuration] is the one the expected database holds. */
    fun verifyGrant(configuration: NativeLocalConfiguration, database: DriverFactory) {
        val binding = requireNotNull(configuration.storageBinding?.takeIf { it.issued }) { "Writer grant was not issued" }
        val expected = checkNotNull(storage.read()[binding.identity]) { "Writer storage is not in the inventory" }
        // All three must hold: the same birth, a recorded period and a grant already persisted.
        check(expected.birth == binding.storageBirthId && binding.periodId in expected.periods && expected.initialized) {
            "Writer storage does not match its grant"
        }
        check(database.inspectStorageBirth() == binding.storageBirthId) { "Writer database belongs to another storage birth" }
        withDatabase(database) { db ->
            check(db.reservationGuardQueriesQueries.storageGrant().executeAsOneOrNull()?.grantedPeriodId == binding.periodId) {
                "Writer database holds another grant"
            }
        }
    }

    /**
     * The driver is closed even when action throws.
     */
    private fun <T> withDatabase(database: DriverFactory, action: (HostDatabase) -> T): T {
        val driver = database.createDriver()
        return try {
            action(HostDatabase(driver))
        } finally {
            driver.close()
        }
    }
}
