package com.selbemex.backoffice

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.time.Instant
import java.util.UUID

/**
 * On-disk SQLite replica of records plus a durable outbox of pending commands.
 */
class OfflineReplicaStore private constructor(
    private val connection: Connection,
    val installationId: String
) {
    fun saveOperationalBaseDraft(name: String, cuit: String, email: String): String {
        val entityId = UUID.randomUUID().toString()
        val commandId = UUID.randomUUID().toString()
        val now = Instant.now().toString()
        val payload = buildString {
            append("""{"id":""").append(entityId.jsonString()).append(""","name":""").append(name.trim().jsonString())
            append(""","cuit":""").append(cuit.trim().jsonString())
            append(""","email":""").append(email.trim().lowercase().jsonString())
            append(""","status":"draft","updated_at":""").append(now.jsonString()).append("}")
        }
        val prior = connection.autoCommit
        connection.autoCommit = false
        try {
            connection.prepareStatement(
                """
                INSERT INTO replica_records(entity_type, entity_id, payload, server_revision, dirty, deleted, updated_at)
                VALUES('operational_base', ?, ?, NULL, 1, 0, ?)
                ON CONFLICT(entity_type, entity_id) DO UPDATE SET
                    payload = excluded.payload, dirty = 1, deleted = 0, updated_at = excluded.updated_at
                """.trimIndent()
            ).use {
                it.setString(1, entityId); it.setString(2, payload); it.setString(3, now); it.executeUpdate()
            }
            connection.prepareStatement(
                """
                INSERT INTO outbox(id, entity_type, entity_id, operation, payload, expected_revision, idempotency_key, state, attempts, created_at)
                VALUES(?, 'operational_base', ?, 'create_operational_base', ?, NULL, ?, 'pending', 0, ?)
                """.trimIndent()
            ).use {
                it.setString(1, commandId); it.setString(2, entityId); it.setString(3, payload)
                it.setString(4, commandId); it.setString(5, now); it.executeUpdate()
            }
            connection.commit()
            return entityId
        } catch (failure: Throwable) {
            connection.rollback()
            throw failure
        } finally {
            connection.autoCommit = prior
        }
    }

    fun pendingCount(): Int = connection.createStatement().use { statement ->
        statement.executeQuery("SELECT COUNT(*) FROM outbox WHERE state = 'pending'").use {
            if (it.next()) it.getInt(1) else 0
        }
    }

    companion object {
        fun open(): OfflineReplicaStore {
            val os = System.getProperty("os.name").lowercase()
            val home = System.getProperty("user.home")
            val appDirectory = when {
                os.contains("win") -> Path.of(System.getenv("LOCALAPPDATA") ?: Path.of(home, "AppData", "Local").toString(), "SELBEMEX Backoffice")
                os.contains("mac") -> Path.of(home, "Library", "Application Support", "SELBEMEX Backoffice")
                else -> Path.of(System.getenv("XDG_DATA_HOME") ?: Path.of(home, ".local", "share").toString(), "selbemex-backoffice")
            }
            Files.createDirectories(appDirectory)
            val connection = DriverManager.getConnection("jdbc:sqlite:${appDirectory.resolve("offline-replica.db")}")
            connection.createStatement().use { statement ->
                statement.execute("PRAGMA journal_mode=WAL")
                statement.execute("PRAGMA foreign_keys=ON")
                statement.execute("CREATE TABLE IF NOT EXISTS local_meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
                statement.execute(
                    """
                    CREATE TABLE IF NOT EXISTS replica_records (
                        entity_type TEXT NOT NULL,
                        entity_id TEXT NOT NULL,
                        payload TEXT NOT NULL,
                        server_revision INTEGER,
                        dirty INTEGER NOT NULL DEFAULT 0,
                        deleted INTEGER NOT NULL DEFAULT 0,
                        updated_at TEXT NOT NULL,
                        PRIMARY KEY(entity_type, entity_id)
                    )
                    """.trimIndent()
                )
                statement.execute("CREATE INDEX IF NOT EXISTS replica_dirty_idx ON replica_records(dirty, entity_type, updated_at)")
                statement.execute(
                    """
                    CREATE TABLE IF NOT EXISTS outbox (
                        id TEXT PRIMARY KEY,
                        entity_type TEXT NOT NULL,
                        entity_id TEXT NOT NULL,
                        operation TEXT NOT NULL,
                        payload TEXT NOT NULL,
                        expected_revision INTEGER,
                        idempotency_key TEXT NOT NULL UNIQUE,
                        state TEXT NOT NULL DEFAULT 'pending',
                        attempts INTEGER NOT NULL DEFAULT 0,
                        created_at TEXT NOT NULL,
                        last_error TEXT
                    )
                    """.trimIndent()
                )
                statement.execute("CREATE INDEX IF NOT EXISTS outbox_delivery_idx ON outbox(state, created_at)")
                statement.execute(
                    """
                    CREATE TABLE IF NOT EXISTS sync_state (
                        scope TEXT PRIMARY KEY,
                        cursor TEXT,
                        last_success_at TEXT,
                        last_error TEXT
                    )
                    """.trimIndent()
                )
            }
            val installationId = connection.prepareStatement("SELECT value FROM local_meta WHERE key = 'installation_id'")
                .use { query -> query.executeQuery().use { if (it.next()) it.getString(1) else null } }
                ?: UUID.randomUUID().toString().also { generated ->
                    connection.prepareStatement("INSERT INTO local_meta(key, value) VALUES('installation_id', ?)").use {
                        it.setString(1, generated); it.executeUpdate()
                    }
                }
            return OfflineReplicaStore(connection, installationId)
        }
    }
}
