/*
 * Downloads a submitted document as Base64 through the admin API, writes it to a temporary file
 * and hands that file to the desktop's default viewer. Progress and one user-facing error go into
 * caller-owned states, and every failure, from the request to the viewer launch, ends in the same
 * message; a cancelled open ends as cancelled.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import java.awt.Desktop
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun openDocument(load: MutableState<Boolean>, err: MutableState<String?>, api: SelbemexClient, document: JsonObject) {
    load.value = true
    err.value = null
    try {
        val response = api.request(HttpMethod.Get, "/v1/admin/documents/${document.userText("id")}/file")
        val mime = response["media_type"]?.jsonPrimitive?.content
        // Only PDF, JPEG and PNG are accepted; any other or missing media type throws before a
        // file is created and lands in the catch.
        val extension = when (mime) {
            "application/pdf" -> ".pdf"
            "image/jpeg" -> ".jpg"
            "image/png" -> ".png"
            else -> throw IllegalStateException("Formato no admitido")
        }
        // On a POSIX file system the rw------- attribute limits reading and writing to the owning
        // user; elsewhere the file takes the permissions of the user's temporary folder.
        val file = if ("posix" in FileSystems.getDefault().supportedFileAttributeViews()) Files.createTempFile(
            "selbemex-legajo-",
            extension,
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
        ) else Files.createTempFile("selbemex-legajo-", extension)
        val bytes = Base64.getDecoder().decode(response["content_base64"]!!.jsonPrimitive.content)
        Files.write(file, bytes)
        // The file stays until the JVM exits normally, so it remains available to the external
        // viewer for the rest of the session.
        file.toFile().deleteOnExit()
        Desktop.getDesktop().open(file.toFile())
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        err.value = "No pudimos abrir el archivo presentado."
    } finally {
        load.value = false
    }
}
