package app.platform;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import alerts.OrderAlertControl;

import channel.ChannelCall;
import channel.ChannelCallHandler;
import channel.ChannelCallResult;

import collections.MapFactory;

import com.fantasia.fantasia_staff.MainActivity;
import com.fantasia.fantasia_staff.OrderAlertService;

import embedding.ChannelReply;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import launch.LaunchInfo;

import tuples.KeyValue;

/**
 * Answers each call exactly once, and any method name it does not know gets notImplemented.
 */
public final class StaffPlatformHandler implements ChannelCallHandler {
    // 0 handles the installer channel, any other value the order alert channel
    public final int channelKind;
    public final MainActivity activity;

    public StaffPlatformHandler(MainActivity activity, int channelKind) {
        this.channelKind = channelKind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(ChannelCall call, ChannelCallResult result) {
        switch (this.channelKind) {
            case 0: {
                MainActivity activity = this.activity;
                String str = call.method;
                // The hash picks a branch and equals confirms it, so a name whose hash collides
                // but whose text differs still ends at notImplemented.
                int hashCode = str.hashCode();
                if (hashCode != 114012600) {
                    if (hashCode != 1927968995) {
                        if (hashCode == 1957569947 && str.equals("install")) {
                            String path = (String) call.argument("path");
                            // A missing path is reported as bad_args before any file is touched.
                            if (path == null) {
                                ((ChannelReply) result).error("bad_args", "path required", (Object) null);
                                return;
                            }
                            // InstallException carries its own error code. Any other failure, such
                            // as a missing package entry for this app, is reported under the
                            // installer code.
                            try {
                                DeviceCapabilities.installApk(activity, path);
                                ((ChannelReply) result).success((Object) null);
                                return;
                            } catch (InstallException e) {
                                ((ChannelReply) result).error(e.code, e.getMessage(), (Object) null);
                                return;
                            } catch (Exception e2) {
                                ((ChannelReply) result).error("installer", e2.getMessage(), (Object) null);
                                return;
                            }
                        }
                    } else if (str.equals("openInstallPermissionSettings")) {
                        Intent intent;
                        // From API 26 the install permission is per app, so this app's own toggle
                        // is opened. Older versions only have the global security screen.
                        if (Build.VERSION.SDK_INT >= 26) {
                            intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName()));
                        } else {
                            intent = new Intent("android.settings.SECURITY_SETTINGS");
                        }
                        // If the targeted screen does not exist, the general settings open
                        // instead. The reply only says a screen was opened, not that permission
                        // was granted.
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e3) {
                            activity.startActivity(new Intent("android.settings.SETTINGS"));
                        }
                        ((ChannelReply) result).success((Object) null);
                        return;
                    }
                } else if (str.equals("canInstallPackages")) {
                    Boolean canInstallPackages = DeviceCapabilities.canInstallPackages(activity);
                    ((ChannelReply) result).success(canInstallPackages);
                    return;
                }
                ((ChannelReply) result).notImplemented();
                return;
            }
            default: {
                MainActivity activity = this.activity;
                switch (call.method) {
                    case "takeLaunch": {
                        // hands the pending launch data over once
                        LaunchInfo launchInfo = activity.pendingLaunch;
                        activity.pendingLaunch = null;
                        ((ChannelReply) result).success(launchInfo);
                        return;
                    }
                    case "stop": {
                        Context applicationContext = activity.getApplicationContext();
                        OrderAlertControl.stop(applicationContext);
                        ((ChannelReply) result).success((Object) null);
                        return;
                    }
                    case "start": {
                        // The channel may deliver the id as Integer or Long, so it is read as
                        // Number. A missing id becomes 0.
                        Number userId = (Number) call.argument("user_id");
                        long longValue = (userId == null ? Integer.valueOf(0) : userId).longValue();
                        Context applicationContext = activity.getApplicationContext();
                        OrderAlertControl.prepare(applicationContext);
                        Context applicationContext2 = activity.getApplicationContext();
                        // The enabled flag and user id are stored before start. apply writes
                        // asynchronously, so start does not wait for the disk.
                        applicationContext2.getSharedPreferences("fantasia_order_alert_service", 0).edit()
                                .putBoolean("enabled", true).putLong("user_id", longValue).apply();
                        OrderAlertControl.start(applicationContext2, longValue);
                        ((ChannelReply) result).success((Object) null);
                        return;
                    }
                    case "requestIgnoreBatteryOptimizations": {
                        Object powerService = activity.getSystemService("power");
                        // The prompt appears only when the app is not already exempt. The reply is
                        // success whatever the user picks, so callers query
                        // isIgnoringBatteryOptimizations afterwards.
                        if (!((PowerManager) powerService).isIgnoringBatteryOptimizations(activity.getPackageName())) {
                            try {
                                activity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                                        .setData(Uri.parse("package:" + activity.getPackageName())));
                            } catch (Exception e) {
                                // Devices without the direct request screen fall back to the
                                // general optimization list.
                                try {
                                    activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                                } catch (Exception e2) {
                                    // no battery optimization settings screen on this device
                                }
                            }
                        }
                        ((ChannelReply) result).success((Object) null);
                        return;
                    }
                    case "takePending": {
                        Context applicationContext = activity.getApplicationContext();
                        LinkedHashMap pendingAlerts = OrderAlertService.pendingAlerts;
                        ArrayList list;
                        // Copying and clearing hold the same lock, so no alert slips in between
                        // the two steps as long as writers lock the map too.
                        synchronized (pendingAlerts) {
                            // LinkedHashMap iterates in insertion order, so the list comes out
                            // oldest first. Keys are order ids, so there is at most one entry per
                            // order.
                            list = new ArrayList<>(pendingAlerts.size());
                            Iterator iterator = pendingAlerts.entrySet().iterator();
                            while (iterator.hasNext()) {
                                KeyValue[] entries = new KeyValue[2];
                                Map.Entry entry = (Map.Entry) iterator.next();
                                // Each entry becomes a map of order_id and kind. An empty queue
                                // yields an empty list, not null.
                                int orderId = ((Number) entry.getKey()).intValue();
                                String kind = (String) entry.getValue();
                                Integer orderIdValue = orderId;
                                entries[0] = new KeyValue("order_id", orderIdValue);
                                entries[1] = new KeyValue("kind", kind);
                                list.add(MapFactory.fromEntries(entries));
                            }
                            OrderAlertService.pendingAlerts.clear();
                        }
                        // the taken alerts no longer need their notification
                        Object notificationService = applicationContext.getSystemService("notification");
                        ((NotificationManager) notificationService).cancel(7001);
                        ((ChannelReply) result).success(list);
                        return;
                    }
                    case "isIgnoringBatteryOptimizations": {
                        Object powerService = activity.getSystemService("power");
                        Boolean ignoring = ((PowerManager) powerService)
                                .isIgnoringBatteryOptimizations(activity.getPackageName());
                        ((ChannelReply) result).success(ignoring);
                        return;
                    }
                    default:
                        break;
                }
                ((ChannelReply) result).notImplemented();
                return;
            }
        }
    }
}
