// Stand-in for Google sign-in (a sign-in service that is not rebuilt here): a Credential Manager
// provider, named in the manifest under androidx.credentials.CREDENTIAL_PROVIDER_KEY. It answers a
// Sign in with Google request with a Google ID-token credential for the Google account on the
// device, signed by StandInTokens; with no such account the user is taken to have cancelled.
package stubs

import android.accounts.AccountManager
import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

class GoogleSignInStandIn(context: Context) : CredentialProvider {
    private val accountManager = AccountManager.get(context)

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val accounts = accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)
        // Like the real picker, the account signed in last is chosen again while it is on the device.
        val account = accounts.firstOrNull { it.name == signedInAccount } ?: accounts.firstOrNull()
        executor.execute {
            if (option == null || account == null) {
                callback.onError(GetCredentialCancellationException("No Google account was chosen"))
                return@execute
            }
            signedInAccount = account.name
            val idToken = StandInTokens.sign(
                StandInTokens.GOOGLE_ISSUER,
                mapOf("sub" to account.name, "email" to account.name, "aud" to option.serverClientId),
            )
            callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(account.name).setIdToken(idToken).build()))
        }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        signedInAccount = null
        executor.execute { callback.onResult(null) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Sign in with Google creates no credentials")) }
    }

    private companion object {
        const val GOOGLE_ACCOUNT_TYPE = "com.google"
        var signedInAccount: String? = null
    }
}
