package aead

import bytes.ByteSequence
import core.KeyMaterial

enum class AeadVariant { NO_PREFIX, ZERO_PREFIX, ONE_PREFIX }

data class AeadParams(val aesKeySize: Int, val hmacKeySize: Int, val variant: AeadVariant)

/** An AES-CTR-HMAC key; outputPrefix starts every ciphertext made with it. */
data class AeadKey(
    val parameters: AeadParams, val aesKey: KeyMaterial, val hmacKey: KeyMaterial,
    val outputPrefix: ByteSequence, val idRequirement: Int?,
)
