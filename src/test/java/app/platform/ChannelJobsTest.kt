/*
 * Drives the installer and order-alert platform channels of a running app through StartApp.call
 * and checks both the decoded replies and the side effects they leave in Robolectric shadows:
 * started activities and services, shared preferences, posted notifications and package-manager
 * state. Each test starts from a freshly launched MainActivity. Several tests turn on
 * checkActivities(true) partway through. After that, an intent with no resolvable activity can no
 * longer start, and the tests check which other action the handler starts instead.
 */
package app.platform

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.PowerManager
import app.platform.StartApp.Companion.alert
import app.platform.StartApp.Companion.call
import app.platform.StartApp.Companion.launch
import com.fantasia.fantasia_staff.MainActivity
import com.fantasia.fantasia_staff.OrderAlertService
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    /**
     * pendingAlerts is reached through the class rather than an instance, so its contents could
     * outlive one test; emptying it here keeps takePending replies limited to alerts sent by the
     * current test.
     */
    private val app = launch().also { OrderAlertService.pendingAlerts.clear() }
    private val installer = "fantasia_staff/installer"
    private val alerts = "fantasia_staff/order_alert"
    /**
     * Shadow of the package manager, used to toggle the install-request permission, register
     * resolvable intents and edit the installed package info.
     */
    private val pm = shadowOf(app.packageManager)

    /**
     * Registers this activity as the handler for an intent carrying only the given action, so
     * starting that action still succeeds once checkActivities(true) makes unresolvable intents
     * fail.
     */
    private fun resolvable(action: String) =
        pm.addResolveInfoForIntent(Intent(action), ResolveInfo().apply { activityInfo = app.packageManager.getActivityInfo(app.componentName, 0) })

    @Test
    fun installPermissionIsAskedAndOpened() {
        // A successful reply is a one-element list holding the result, so the flag arrives as
        // [false] or [true].
        pm.setCanRequestPackageInstalls(false)
        assertEquals(listOf(false), call(app, installer, "canInstallPackages"))
        pm.setCanRequestPackageInstalls(true)
        assertEquals(listOf(true), call(app, installer, "canInstallPackages"))
        assertEquals(listOf(null), call(app, installer, "openInstallPermissionSettings"))
        // Before checkActivities is on, the request opens a screen whose data URI is this app's
        // package URI.
        assertEquals("package:com.fantasia.fantasia_staff", shadowOf(app).nextStartedActivity.dataString)
        // From here on an intent with no matching activity cannot start; only the general settings
        // action is made resolvable, so the second request must fall back to it.
        shadowOf(app.application).checkActivities(true)
        resolvable("android.settings.SETTINGS")
        assertEquals(listOf(null), call(app, installer, "openInstallPermissionSettings"))
        assertEquals("android.settings.SETTINGS", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun installOpensTheInstallerOnANewerUpdateOnly() {
        // The update is placed in the cache's staff_update directory; a later case shows that a
        // path escaping this directory is refused.
        val dir = File(app.cacheDir, "staff_update").apply { mkdirs() }
        val apk = File(dir, "update.apk").apply { writeBytes(ChannelJobsTest::class.java.getResource("update.apk")!!.readBytes()) }
        fun install(path: String?) = call(app, installer, "install", mapOf("path" to path))
        // Errors come back as [code, message, details]; a null path is reported as bad_args.
        assertEquals(listOf("bad_args", "path required", null), install(null))
        pm.setCanRequestPackageInstalls(false)
        assertEquals("not_permitted", install(apk.path)!![0])
        pm.setCanRequestPackageInstalls(true)
        assertEquals(listOf(null), install(apk.path))
        // On success the installer is opened with the APK MIME type and read permission on its
        // URI.
        val started = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", started.type)
        assertEquals(1, started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The intent's URI is opened through the content resolver and must serve exactly the bytes
        // of the copied APK.
        val opened = app.contentResolver.openFileDescriptor(started.data!!, "r")!!.fileDescriptor
        assertEquals(apk.readBytes().toList(), FileInputStream(opened).readBytes().toList())
        // The path starts inside staff_update, but its two .. segments resolve to
        // cache/update.apk, one level above that directory, so it is rejected as not a downloaded
        // update.
        assertEquals("Not a downloaded update", install("$dir/sub/../../update.apk")!![1])
        File(dir, "bad.apk").writeText("not a zip")
        // A file that is inside the directory but is not a readable archive is refused as
        // invalid_package with null details.
        assertEquals(listOf("invalid_package", "Unreadable APK", null), install("$dir/bad.apk"))
        shadowOf(app.application).checkActivities(true)
        // With unresolvable intents now refused, a valid, permitted APK fails with the installer
        // error because nothing handles the install intent.
        assertEquals(listOf("installer", "No package installer", null), install(apk.path))
        // Raising the installed version code to 7 makes the same APK count as not newer;
        // checkActivities is still on, so the version check is reported ahead of the installer
        // lookup.
        pm.getInternalMutablePackageInfo(app.packageName).setLongVersionCode(7)
        assertEquals("Not a newer build of this app", install(apk.path)!![1])
    }

    @Test
    fun startAndStopTheAlertService() {
        // The preferences the alert channel writes its enabled flag and user id into.
        val prefs = app.getSharedPreferences("fantasia_order_alert_service", 0)
        // Starting with a user id stores enabled=true and the id as a long, then requests that
        // OrderAlertService start.
        assertEquals(listOf(null), call(app, alerts, "start", mapOf("user_id" to 42)))
        assertEquals(true to 42L, prefs.getBoolean("enabled", false) to prefs.getLong("user_id", -1))
        val started = shadowOf(app.application).nextStartedService
        assertEquals(OrderAlertService::class.java.name, started.component!!.className)
        // The requested service is actually created and given a start command, after which it must
        // be in the foreground with notification id 7000.
        val service = Robolectric.buildService(OrderAlertService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(7000, shadowOf(service).lastForegroundNotificationId)
        // Starting again with no arguments overwrites the stored user id with 0 instead of keeping
        // 42.
        call(app, alerts, "start")
        assertEquals(0L, prefs.getLong("user_id", -1))
        // Stop clears the enabled flag and stops the same service class.
        assertEquals(listOf(null), call(app, alerts, "stop"))
        assertEquals(false, prefs.getBoolean("enabled", true))
        assertEquals(OrderAlertService::class.java.name, shadowOf(app.application).nextStoppedService.component!!.className)
    }

    @Test
    fun alertsAreQueuedShownAndTakenOnce() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Order 101 is alerted twice, first as new and later as changed, with order 102 in
        // between.
        alert(101, "new")
        alert(102, "cancelled")
        alert(101, "changed")
        assertEquals("order_alerts", notifications.getNotification(7001).channelId)
        // The queue keeps one entry per order: the later alert replaces 101's kind, while 101
        // keeps its place ahead of 102.
        val taken = listOf(mapOf("order_id" to 101, "kind" to "changed"), mapOf("order_id" to 102, "kind" to "cancelled"))
        // Taking the queue returns it as a list of maps and removes notification 7001.
        assertEquals(listOf(taken), call(app, alerts, "takePending"))
        assertNull(notifications.getNotification(7001))
        // The take empties the queue, so a second call returns an empty list.
        assertEquals(listOf(emptyList<Any>()), call(app, alerts, "takePending"))
    }

    @Test
    fun tappingTheAlertHandsItsOrderToTheUiOnce() {
        alert(7, "new")
        // The saved intent of the notification's PendingIntent is what a tap would start.
        val tap = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7001).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The tap intent opens MainActivity, whose takeLaunch hands over the tapped order and kind
        // on the first call and null on the second.
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals(listOf(mapOf("order_id" to 7, "kind" to "new")), call(opened, alerts, "takeLaunch"))
        assertEquals(listOf(null), call(opened, alerts, "takeLaunch"))
    }

    @Test
    fun batteryExemptionIsAskedOnlyWhenMissing() {
        // Before any exemption the check reports false, and the request opens the per-app
        // exemption dialog action.
        assertEquals(listOf(false), call(app, alerts, "isIgnoringBatteryOptimizations"))
        call(app, alerts, "requestIgnoreBatteryOptimizations")
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(app).nextStartedActivity.action)
        // With unresolvable intents refused and neither battery action registered, the request
        // starts nothing yet still replies with success.
        shadowOf(app.application).checkActivities(true)
        assertEquals(listOf(null), call(app, alerts, "requestIgnoreBatteryOptimizations"))
        assertNull(shadowOf(app).nextStartedActivity)
        // Once the battery-optimization settings list is resolvable, the request falls back to it.
        resolvable("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
        call(app, alerts, "requestIgnoreBatteryOptimizations")
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(app).nextStartedActivity.action)
        // After the exemption is granted, the check reports true and a request opens nothing.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(listOf(true), call(app, alerts, "isIgnoringBatteryOptimizations"))
        assertEquals(listOf(null), call(app, alerts, "requestIgnoreBatteryOptimizations"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        // Method names must match exactly; a misspelling or a different letter case gets the null
        // not-implemented reply.
        assertNull(call(app, installer, "instal"))
        assertNull(call(app, alerts, "takepending"))
    }
}
