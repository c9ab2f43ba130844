/*
 * Encrypts and decrypts byte arrays with an AES-256 GCM key kept in the Android Keystore under a
 * fixed alias. encrypt creates the key on first use. decrypt only looks up an existing key, so
 * calling it before any encryption throws instead of making a new key. The same associated data
 * must be passed to both calls, or decryption fails authentication.
 */
package com.elrovik.micontabilidad

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureCodec {
    private val alias = "com.elrovik.micontabilidad.local-storage.v2"

    /**
     * The keystore is loaded on every call. A missing alias returns null, while an alias holding
     * something that is not a SecretKey throws.
     */
    private fun existingKey(): SecretKey? {
        val store = KeyStore.getInstance("AndroidKeyStore")
        store.load(null)
        if (!store.containsAlias(alias)) return null
        return store.getKey(alias, null) as? SecretKey
            ?: throw IllegalStateException("No se puede acceder a la clave de almacenamiento.")
    }

    /**
     * The lock lives in the companion object, so it is shared by every instance. This keeps two
     * concurrent first calls in one process from both generating the key.
     */
    private fun encryptionKey(): SecretKey = synchronized(keyLock) {
        existingKey() ?: KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        ).apply {
            init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setUserAuthenticationRequired(false)
                    .build(),
            )
        }.generateKey()
    }

    // Output layout: version byte (1), 12-byte IV, ciphertext with 16-byte GCM tag.
    fun encrypt(plaintext: ByteArray, associatedData: ByteArray = byteArrayOf()): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey())
        // Randomized encryption is required, so the keystore picks a fresh IV on each init. The
        // stored layout depends on that IV being 12 bytes long.
        check(cipher.iv.size == 12) { "Formato de cifrado no compatible." }
        cipher.updateAAD(associatedData)
        return byteArrayOf(1) + cipher.iv + cipher.doFinal(plaintext)
    }

    fun decrypt(encrypted: ByteArray, associatedData: ByteArray = byteArrayOf()): ByteArray {
        // The minimum size is 29 bytes: 1 version byte, 12 IV bytes and a 16-byte tag.
        require(encrypted.size >= 1 + 12 + 16 && encrypted[0] == 1.toByte()) {
            "El registro cifrado no es válido."
        }
        val key = existingKey()
            ?: throw IllegalStateException(
                "Falta la clave de almacenamiento. No se modificaron tus datos.",
            )
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Bytes 1 to 12 are the IV, and the tag length is 128 bits. Altered data or mismatched
        // associated data makes doFinal throw AEADBadTagException.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(128, encrypted.copyOfRange(1, 13)),
        )
        cipher.updateAAD(associatedData)
        return cipher.doFinal(encrypted, 13, encrypted.size - 13)
    }

    private companion object {
        val keyLock = Any()
    }
}
