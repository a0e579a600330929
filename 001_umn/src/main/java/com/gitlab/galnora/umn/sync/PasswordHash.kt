/*
 * Hashes passwords with salted PBKDF2 from the JDK. The hash string keeps the iteration count, the
 * salt and the derived key, so a password is checked by deriving the key again with the same salt.
 */
package com.gitlab.galnora.umn.sync

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Creates and validates salted password hashes; the plain password is never stored.
 */
object PasswordHash {
    private const val ITERATIONS = 100_000
    private const val SALT_BYTES = 16
    private const val KEY_BITS = 256

    /**
     * Returns a salted hash of given [password], in the form `iterations:salt:key`.
     */
    fun createHash(password: String): String {
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val key = pbkdf2(password, salt, ITERATIONS)
        val base64 = Base64.getEncoder()
        return "$ITERATIONS:${base64.encodeToString(salt)}:${base64.encodeToString(key)}"
    }

    /**
     * Checks given [password] against a [hash] made by [createHash].
     */
    fun validatePassword(password: String, hash: String): Boolean {
        val parts = hash.split(":")
        if (parts.size != 3) return false
        val base64 = Base64.getDecoder()
        val key = base64.decode(parts[2])
        return MessageDigest.isEqual(key, pbkdf2(password, base64.decode(parts[1]), parts[0].toInt()))
    }

    private fun pbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS)).encoded
}
