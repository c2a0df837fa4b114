package transport

import json.JsonEncoder

/** The upload backend's settings; readTimeout in ms. */
class BackendConfig(val readTimeout: Int, val encoder: JsonEncoder)
