/*
 * Sends one authenticated POST to a fixed endpoint so the backend can record the signed-in user.
 * upsertUser checks the token, then moves the blocking HttpURLConnection work onto the IO
 * dispatcher. postNewLogin runs configure, writeRequest and readResponse in that order: headers
 * must be set before the body is written, and the response code is read only after the body stream
 * is closed. Any status outside 200..299 reaches the caller as an IOException.
 */
package com.lannerix.jennacalls.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CoreApiUserUpsertClient : UserUpsertClient {

    override suspend fun upsertUser(firebaseIdToken: String) {
        // A blank token fails with IllegalArgumentException before any connection is opened.
        require(firebaseIdToken.isNotBlank()) {
            "A Firebase ID token is required to synchronize the user"
        }

        // HttpURLConnection blocks its thread, so the work runs on the IO pool while the caller's
        // coroutine suspends until it returns or throws.
        withContext(Dispatchers.IO) {
            postNewLogin(firebaseIdToken)
        }
    }

    private fun postNewLogin(firebaseIdToken: String) {
        val url = URL(ENDPOINT)
        val connection = url.openConnection() as HttpURLConnection

        try {
            configure(connection, firebaseIdToken)
            writeRequest(connection)
            readResponse(connection)
        } finally {
            // Runs after success and after any exception from the three steps, so the connection
            // is always released.
            connection.disconnect()
        }
    }

    private fun configure(connection: HttpURLConnection, firebaseIdToken: String) {
        connection.requestMethod = "POST"
        connection.connectTimeout = TIMEOUT_MILLISECONDS
        connection.readTimeout = TIMEOUT_MILLISECONDS
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $firebaseIdToken")
    }

    private fun writeRequest(connection: HttpURLConnection) {
        connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
            writer.write(REQUEST_BODY)
        }
    }

    private fun readResponse(connection: HttpURLConnection) {
        val responseCode = connection.responseCode
        if (responseCode !in 200..299) {
            throw IOException("User synchronization failed with HTTP $responseCode")
        }
    }

    private companion object {
        const val ENDPOINT =
            "https://sync.example/v1/new-login"
        const val REQUEST_BODY = """{"app":"jenna-calls"}"""
        const val TIMEOUT_MILLISECONDS = 15_000
    }
}
