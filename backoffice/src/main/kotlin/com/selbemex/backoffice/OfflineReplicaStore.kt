/*
 * Keeps a local SQLite copy of back-office records beside an outbox of commands still to be sent,
 * and writes both together so a local change always has its matching command. The companion's
 * open() must run first: it picks a per-OS data directory, opens the database, creates any missing
 * tables and loads or creates a stable installation id. The instance then holds that one
 * connection for every later call. Drafts are written as dirty rows with no server revision, and a
 * pending outbox row describes the same payload. pendingCount reads the outbox back to report how
 * many commands are still waiting.
 */
package com.selbemex.backoffice

import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.time.Instant
import java.util.UUID

/** Local SQLite replica of back-office records with an outbox of pending commands. */
class OfflineReplicaStore private constructor(
    private val connection: Connection,
    val installationId: String,
    ) {
    fun saveOperationalBaseDraft(name: String, cuit: String, email: String): String {
        val id = UUID.randomUUID().toString()
        // One UUID serves as both the outbox row id and its idempotency_key, so each command gets
        // a distinct key that satisfies the UNIQUE constraint.
        val commandId = UUID.randomUUID().toString()
        val now = Instant.now().toString()
        // Replica row and outbox row get the same payload string, with status fixed to draft and
        // updated_at equal to the row timestamp.
        val payload = """{"id":${jsonString(id)},"name":${jsonString(name.trim())},"cuit":${jsonString(cuit.trim())},"email":${jsonString(email.trim().lowercase())},"status":"draft","updated_at":${jsonString(now)}}"""
        // The caller's auto-commit mode is saved so the finally block can restore it after either
        // a commit or a rollback.
        val previousAutoCommit = connection.autoCommit
        connection.autoCommit = false
        try {
            // The id is a fresh UUID, so the conflict branch runs only on a collision. It then
            // overwrites the payload, sets dirty back to 1 and deleted to 0, and leaves
            // server_revision unchanged.
            connection.prepareStatement(
                """
                INSERT INTO replica_records(entity_type, entity_id, payload, server_revision, dirty, deleted, updated_at)
                VALUES('operational_base', ?, ?, NULL, 1, 0, ?)
                ON CONFLICT(entity_type, entity_id) DO UPDATE SET
                    payload = excluded.payload, dirty = 1, deleted = 0, updated_at = excluded.updated_at
                """.trimIndent()
            ).use { statement ->
                statement.setString(1, id); statement.setString(2, payload); statement.setString(3, now)
                statement.executeUpdate()
            }
            // expected_revision is NULL because the record has no server copy yet. The pending
            // state and zero attempts make this row count in pendingCount.
            connection.prepareStatement(
                """
                INSERT INTO outbox(id, entity_type, entity_id, operation, payload, expected_revision, idempotency_key, state, attempts, created_at)
                VALUES(?, 'operational_base', ?, 'create_operational_base', ?, NULL, ?, 'pending', 0, ?)
                """.trimIndent()
            ).use { statement ->
                statement.setString(1, commandId); statement.setString(2, id); statement.setString(3, payload)
                statement.setString(4, commandId); statement.setString(5, now); statement.executeUpdate()
            }
            // Commit runs only after both inserts succeed, and any Throwable triggers a rollback,
            // so a replica row never exists without its outbox command.
            connection.commit()
            return id
        } catch (t: Throwable) { connection.rollback(); throw t } finally { connection.autoCommit = previousAutoCommit }
    }

    /**
     * Only rows whose state is exactly 'pending' are counted. The 0 fallback covers an empty
     * result set.
     */
    fun pendingCount(): Int = connection.createStatement().use { s ->
        s.executeQuery("SELECT COUNT(*) FROM outbox WHERE state = 'pending'").use { if (it.next()) it.getInt(1) else 0 }
    }

    companion object {
        /**
         * The store's connection is opened here and never closed by this class.
         */
        fun open(): OfflineReplicaStore {
            val os = System.getProperty("os.name").lowercase(); val home = System.getProperty("user.home")
            // "win" is tested first, then "mac". On Windows the database goes under LOCALAPPDATA,
            // or home/AppData/Local when that is unset. Other systems use XDG_DATA_HOME, or
            // home/.local/share, with a folder name that depends on ServerConfiguration.local.
            val directory = when {
                os.contains("win") -> Path.of(System.getenv("LOCALAPPDATA") ?: Path.of(home, "AppData", "Local").toString(), ServerConfiguration.title)
                os.contains("mac") -> Path.of(home, "Library", "Application Support", ServerConfiguration.title)
                else -> Path.of(System.getenv("XDG_DATA_HOME") ?: Path.of(home, ".local", "share").toString(), if (ServerConfiguration.local) "selbemex-backoffice-local" else "selbemex-backoffice")
            }
            // createDirectories does nothing if the directory already exists, and the directory
            // must exist before SQLite can create the file.
            Files.createDirectories(directory)
            val connection = DriverManager.getConnection("jdbc:sqlite:${directory.resolve("offline-replica.db")}")
            // foreign_keys is a per-connection setting in SQLite, so it has to be set on every
            // open. WAL mode lets readers run alongside a writer.
            connection.createStatement().use { s ->
                s.execute("PRAGMA journal_mode=WAL"); s.execute("PRAGMA foreign_keys=ON")
                // Every statement uses IF NOT EXISTS, so reopening an existing database leaves its
                // tables and data as they are.
                s.execute("CREATE TABLE IF NOT EXISTS local_meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
                s.execute(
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
                // This index leads with dirty, then entity_type and updated_at, to serve lookups
                // of changed rows by type in time order.
                s.execute("CREATE INDEX IF NOT EXISTS replica_dirty_idx ON replica_records(dirty, entity_type, updated_at)")
                s.execute(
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
                // This index on (state, created_at) matches lookups of outbox rows by state,
                // ordered oldest first.
                s.execute("CREATE INDEX IF NOT EXISTS outbox_delivery_idx ON outbox(state, created_at)")
                // sync_state holds one row per scope with a cursor and the last success and error.
                // No method in this class reads or writes it.
                s.execute(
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
            // The id is read from local_meta and generated and stored only when absent, so later
            // opens of the same file return the same id.
            val installationId = connection.prepareStatement("SELECT value FROM local_meta WHERE key = 'installation_id'")
                .use { query -> query.executeQuery().use { result -> if (result.next()) result.getString(1) else null } }
                ?: UUID.randomUUID().toString().also { generated ->
                    connection.prepareStatement("INSERT INTO local_meta(key, value) VALUES('installation_id', ?)").use { insert ->
                        insert.setString(1, generated)
                        insert.executeUpdate()
                    }
                }
            return OfflineReplicaStore(connection, installationId)
        }
    }
}

// Wraps the value in quotes and escapes it as a JSON string literal.
private fun jsonString(value: String): String = buildString {
    append('"')
    value.forEach { character ->
        when (character) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> append(character)
        }
    }
    append('"')
}

// Online only when the readiness endpoint answers with a 2xx status; any failure counts as offline.
fun checkBackendConnection(): ConnectionState = runCatching {
    val connection = (URI.create("${ServerConfiguration.apiUrl}/readyz").toURL().openConnection() as HttpURLConnection).apply {
        connectTimeout = 2_000
        readTimeout = 2_000
        requestMethod = "GET"
        useCaches = false
    }
    try {
        if (connection.responseCode in 200..299) ConnectionState.Online else ConnectionState.Offline
    } finally {
        connection.disconnect()
    }
}.getOrDefault(ConnectionState.Offline)
