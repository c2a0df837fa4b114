package mac

/** Hash types and output-prefix variants of an HMAC. */
enum class HmacOption { SHA1, SHA224, SHA256, SHA384, SHA512, NO_PREFIX, ZERO_PREFIX, ONE_PREFIX }

data class HmacParams(val keySize: Int, val tagSize: Int, val variant: HmacOption, val hashType: HmacOption)
