// Stand-in only: signs and checks the tokens that the sign-in stand-ins in stubs/ hand to each
// other (Google ID token -> Firebase Auth stand-in -> Firebase ID token -> sync backend
// replacement). It is not Google's or Firebase's token format.
package stubs;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StandInTokens {
  public static final String GOOGLE_ISSUER = "stand-in-google";
  public static final String FIREBASE_ISSUER = "stand-in-firebase";
  private static final byte[] KEY = "jenna-calls-stand-in-signing-key".getBytes(StandardCharsets.UTF_8);

  private StandInTokens() {}

  public static String sign(String issuer, Map<String, String> claims) {
    StringBuilder payload = new StringBuilder("iss=").append(encode(issuer));
    for (Map.Entry<String, String> claim : claims.entrySet()) {
      payload.append('&').append(encode(claim.getKey())).append('=').append(encode(claim.getValue()));
    }
    String encoded = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
    return encoded + "." + signature(encoded);
  }

  /** The claims of a token that this issuer signed, or null for any other string. */
  public static Map<String, String> verify(String token, String issuer) {
    String[] parts = token.split("\\.");
    if (parts.length != 2 || !parts[1].equals(signature(parts[0]))) return null;
    Map<String, String> claims = new LinkedHashMap<>();
    String payload = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
    for (String pair : payload.split("&")) {
      String[] nameAndValue = pair.split("=", 2);
      claims.put(decode(nameAndValue[0]), decode(nameAndValue[1]));
    }
    return issuer.equals(claims.get("iss")) ? claims : null;
  }

  private static String signature(String encodedPayload) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
      byte[] digest = mac.doFinal(encodedPayload.getBytes(StandardCharsets.UTF_8));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private static String decode(String value) {
    return URLDecoder.decode(value, StandardCharsets.UTF_8);
  }
}
