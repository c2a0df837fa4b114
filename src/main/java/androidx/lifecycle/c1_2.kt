package androidx.lifecycle

/** A request of kind k holding three parts; for an upload, l is the URL, m the batch and n the API key. */
class c1_2(@JvmField var l: Any?, @JvmField var m: Any?, @JvmField var n: Any?, @JvmField val k: Int)
