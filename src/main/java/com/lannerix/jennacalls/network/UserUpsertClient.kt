/*
 * Reports a signed-in user to the backend using their ID token.
 */
package com.lannerix.jennacalls.network

interface UserUpsertClient {
    suspend fun upsertUser(firebaseIdToken: String)
}
