// Stand-in for Firebase Auth, a sign-in service that is not served here. signInWithCredential
// accepts a Google ID token only when the Google sign-in stand-in signed it, and the signed-in
// user's ID token is one that the backend replacement (stubs/backend) checks.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import stubs.StandInTokens

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = StandInTokens.verify(credential.idToken, StandInTokens.GOOGLE_ISSUER)
            ?: return Tasks.forException(
                FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The Google ID token is not valid"),
            )
        val user = FirebaseUser(uid = "uid-" + claims.getValue("sub"), email = claims["email"])
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser(val uid: String, val email: String?) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(
        GetTokenResult(StandInTokens.sign(StandInTokens.FIREBASE_ISSUER, mapOf("sub" to uid, "email" to email.orEmpty()))),
    )
}

class GetTokenResult(val token: String?)

class AuthResult(val user: FirebaseUser?)

class AuthCredential(val idToken: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
