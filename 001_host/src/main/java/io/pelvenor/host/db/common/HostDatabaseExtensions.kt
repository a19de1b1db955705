@file:JvmName("HostDatabaseImplKt")

package io.pelvenor.host.db.common

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import io.pelvenor.host.db.HostDatabase

import kotlin.reflect.KClass

public val KClass<HostDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = HostDatabaseImpl.Schema

public fun KClass<HostDatabase>.newInstance(driver: SqlDriver): HostDatabase = HostDatabaseImpl(driver)
