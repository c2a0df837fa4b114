package systemchannels

import channels.JsonCodec
import channels.Messenger
import channels.MethodChannel

/** Tells the UI side about back gestures. */
class BackGestureChannel(messenger: Messenger) {
    @JvmField
    val channel = MethodChannel(messenger, "flutter/backgesture", JsonCodec)
}
