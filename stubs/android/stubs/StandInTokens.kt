// Stand-in only: signs and checks the tokens that the sign-in stand-ins in stubs/ hand to each
// other (Google ID token -> Firebase Auth stand-in -> Firebase ID token -> backend replacement).
// It is not Google's or Firebase's token format.
package stubs

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object StandInTokens {
    const val GOOGLE_ISSUER = "stand-in-google"
    const val FIREBASE_ISSUER = "stand-in-firebase"
    private const val KEY = "jenna-calls-stand-in-signing-key"

    fun sign(issuer: String, claims: Map<String, String>): String {
        val payload = (claims + ("iss" to issuer)).entries.joinToString("&") { (name, value) ->
            URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray())
        return encoded + "." + signature(encoded)
    }

    /** The claims of a token that this issuer signed, or null for any other string. */
    fun verify(token: String, issuer: String): Map<String, String>? {
        val parts = token.split('.')
        if (parts.size != 2 || parts[1] != signature(parts[0])) return null
        val payload = String(Base64.getUrlDecoder().decode(parts[0]))
        val claims = payload.split('&').associate { pair ->
            val (name, value) = pair.split('=', limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        return claims.takeIf { it["iss"] == issuer }
    }

    private fun signature(encodedPayload: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(KEY.toByteArray(), "HmacSHA256"))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(encodedPayload.toByteArray()))
    }
}
