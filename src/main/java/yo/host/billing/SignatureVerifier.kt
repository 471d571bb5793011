/*
 * Verifies a store purchase. The base64 X.509 key is decoded into an RSA public key and the base64
 * signature into bytes, then the purchase text is checked against them with SHA1withRSA. A key
 * that can't be decoded fails the call with IOException, while a bad signature just yields false.
 */
package yo.host.billing

import android.util.Base64
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a store purchase against the app's licence key: the store signs the purchase JSON with
 * SHA1withRSA, and the key is the base64 X.509 public key of the app's store listing.
 */
class SignatureVerifier {
    companion object {
        private const val KEY_ALGORITHM = "RSA"
        private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

        /**
         * True only when [signature] is a valid signature of [signedData] under [base64PublicKey].
         * A key that can't be decoded throws IOException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String?): Boolean {
            // An empty data string, key or signature is refused before any decoding, so none of
            // them throws.
            if (signedData.isEmpty() || base64PublicKey.isEmpty() || signature.isNullOrEmpty()) {
                return false
            }
            val key = generatePublicKey(base64PublicKey)
            return verify(key, signedData, signature)
        }

        @Throws(IOException::class)
        private fun generatePublicKey(encodedPublicKey: String): PublicKey {
            try {
                val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
                return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
            } catch (e: NoSuchAlgorithmException) {
                // The standard library must provide RSA, so its absence is rethrown unchecked
                // rather than reported as a bad key.
                throw RuntimeException(e)
            } catch (e: InvalidKeySpecException) {
                throw IOException("Invalid key specification: $e")
            } catch (e: IllegalArgumentException) {
                // Base64.decode throws IllegalArgumentException on malformed input, and that is
                // reported as IOException as well.
                throw IOException("Key is not base64: $e")
            }
        }

        private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
            val signatureBytes = try {
                Base64.decode(signature, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                // A signature that can't be decoded is simply a failed check.
                return false
            }
            return try {
                val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
                verifier.initVerify(publicKey)
                // The bytes are the text's UTF-8 encoding, which is Kotlin's default for
                // toByteArray.
                verifier.update(signedData.toByteArray())
                verifier.verify(signatureBytes)
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException(e)
            } catch (e: InvalidKeyException) {
                // A key that doesn't suit the algorithm, or malformed signature bytes, give false
                // instead of an exception.
                false
            } catch (e: SignatureException) {
                false
            }
        }
    }
}
