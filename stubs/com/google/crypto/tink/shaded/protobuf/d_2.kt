// Stand-in for the log transport's backend answer: status, redirect target and next-request delay.
package com.google.crypto.tink.shaded.protobuf

import java.net.URL

data class d_2(@JvmField val status: Int, @JvmField val redirectUrl: URL?, @JvmField val nextRequestMillis: Long)
