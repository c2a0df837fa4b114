package com.fantasia.fantasia_staff

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.platform.StaffPlatformHandler
import channels.JsonCodec
import channels.MethodChannel
import io.flutter.embedding.engine.FlutterEngine
import launch.LaunchInfo

/** Hosts the UI engine and answers its calls on the installer and order alert channels. */
class MainActivity : Activity() {
    /** The order that the app was opened for, until the UI takes it. */
    @JvmField
    var pendingLaunch: LaunchInfo? = null

    lateinit var engine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readLaunch(intent)
        engine = FlutterEngine()
        MethodChannel(engine.messenger, "fantasia_staff/installer", JsonCodec).setMethodCallHandler(StaffPlatformHandler(this, 0))
        MethodChannel(engine.messenger, "fantasia_staff/order_alert", JsonCodec).setMethodCallHandler(StaffPlatformHandler(this, 1))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readLaunch(intent)
    }

    private fun readLaunch(intent: Intent?) {
        if (intent?.hasExtra("order_id") == true) pendingLaunch = LaunchInfo(intent)
    }
}
