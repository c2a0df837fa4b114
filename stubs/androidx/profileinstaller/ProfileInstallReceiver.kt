// Stand-in for the AndroidX profile installer's receiver. This host has no ART to take a profile,
// so each install request ends as RESULT_UNSUPPORTED_ART_VERSION (3), reported through i0_2.
package androidx.profileinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.i0_2

class ProfileInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = i0_2(this, 0).onResult(3, null)
}
