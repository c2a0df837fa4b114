/*
 * Answers method calls from two channels, picked by channelKind at construction. Kind 0 drives app
 * update installs and the unknown-apps permission, and any other kind drives order alerts, launch
 * data and battery optimization. Install work goes through DeviceCapabilities, and its
 * InstallException codes are passed straight through as error codes. Alert calls share state with
 * other classes: the activity's pendingLaunch field, the service's static pendingAlerts map and a
 * private preferences file. Unknown method names on either channel get notImplemented.
 */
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import launch.LaunchInfo;

import tuples.KeyValue;

public final class StaffPlatformHandler implements ChannelCallHandler {
    // 0 handles the installer channel, any other value the order alert channel
    public final int channelKind;
    /**
     * Serves both as the context for system services and intents and as the holder of
     * pendingLaunch.
     */
    public final MainActivity activity;

    public StaffPlatformHandler(MainActivity activity, int channelKind) {
        this.channelKind = channelKind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(ChannelCall call, ChannelCallResult result) {
        switch (this.channelKind) {
            case 0: {
                switch (call.method) {
                    case "install": {
                        // A missing path answers bad_args without attempting anything.
                        String path = (String) call.argument("path");
                        if (path == null) {
                            result.error("bad_args", "path required", null);
                            return;
                        }
                        try {
                            DeviceCapabilities.installApk(activity, path);
                            result.success(null);
                            return;
                        } catch (InstallException e) {
                            result.error(e.code, e.getMessage(), null);
                            return;
                        } catch (Exception e) {
                            result.error("installer", e.getMessage(), null);
                            return;
                        }
                    }
                    case "openInstallPermissionSettings": {
                        Intent intent;
                        // From API 26 the per-app unknown sources screen opens for this package.
                        // Older versions only have the global security settings.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName()));
                        } else {
                            intent = new Intent("android.settings.SECURITY_SETTINGS");
                        }
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // If the chosen screen is missing, the general settings screen opens
                            // instead. Success only says a screen was started, not that permission
                            // was granted, which canInstallPackages reports.
                            activity.startActivity(new Intent("android.settings.SETTINGS"));
                        }
                        result.success(null);
                        return;
                    }
                    case "canInstallPackages":
                        result.success(DeviceCapabilities.canInstallPackages(activity));
                        return;
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
            default: {
                switch (call.method) {
                    case "takeLaunch": {
                        // hands the pending launch data over once
                        LaunchInfo launchInfo = activity.pendingLaunch;
                        // Because the field is cleared here, a second call returns null until
                        // pendingLaunch is set again.
                        activity.pendingLaunch = null;
                        result.success(launchInfo);
                        return;
                    }
                    case "stop": {
                        OrderAlertControl.stop(activity.getApplicationContext());
                        result.success(null);
                        return;
                    }
                    case "start": {
                        // A missing user_id becomes 0. Any Number is accepted and read as a long.
                        Number userId = (Number) call.argument("user_id");
                        long id = userId == null ? 0 : userId.longValue();
                        Context applicationContext = activity.getApplicationContext();
                        // prepare runs before the preferences are written and before the service
                        // is started. The enabled flag and user id are stored with apply, which
                        // writes to disk in the background.
                        OrderAlertControl.prepare(applicationContext);
                        applicationContext.getSharedPreferences("fantasia_order_alert_service", Context.MODE_PRIVATE).edit()
                                .putBoolean("enabled", true).putLong("user_id", id).apply();
                        OrderAlertControl.start(applicationContext, id);
                        result.success(null);
                        return;
                    }
                    case "requestIgnoreBatteryOptimizations": {
                        // Success is reported whether or not a screen opened, so callers check
                        // isIgnoringBatteryOptimizations afterwards.
                        PowerManager powerManager = (PowerManager) activity.getSystemService("power");
                        // The request is shown only while the app is still subject to battery
                        // optimization.
                        if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                            try {
                                // The direct per-app request is tried first. If it fails, the
                                // general battery optimization list opens, and if that also fails
                                // the call still succeeds.
                                activity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                                        .setData(Uri.parse("package:" + activity.getPackageName())));
                            } catch (Exception e) {
                                try {
                                    activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                                } catch (Exception e2) {
                                    // no battery optimization settings screen on this device
                                }
                            }
                        }
                        result.success(null);
                        return;
                    }
                    case "takePending": {
                        Context applicationContext = activity.getApplicationContext();
                        LinkedHashMap pendingAlerts = OrderAlertService.pendingAlerts;
                        ArrayList list;
                        // Copying and clearing happen under one lock on the shared map. An entry
                        // added by code that also locks it therefore lands either in this list or
                        // in the map for the next call. Example: entries 12 mapped to a and 15
                        // mapped to b give [{order_id: 12, kind: a}, {order_id: 15, kind: b}] in
                        // the map's iteration order, and the map is then empty.
                        synchronized (pendingAlerts) {
                            list = new ArrayList<>(pendingAlerts.size());
                            Iterator iterator = pendingAlerts.entrySet().iterator();
                            while (iterator.hasNext()) {
                                KeyValue[] entries = new KeyValue[2];
                                Map.Entry entry = (Map.Entry) iterator.next();
                                // Keys are read as any Number and narrowed to int.
                                int orderId = ((Number) entry.getKey()).intValue();
                                String kind = (String) entry.getValue();
                                entries[0] = new KeyValue("order_id", orderId);
                                entries[1] = new KeyValue("kind", kind);
                                list.add(MapFactory.fromEntries(entries));
                            }
                            OrderAlertService.pendingAlerts.clear();
                        }
                        // the taken alerts no longer need their notification
                        ((NotificationManager) applicationContext.getSystemService("notification")).cancel(7001);
                        result.success(list);
                        return;
                    }
                    case "isIgnoringBatteryOptimizations": {
                        PowerManager powerManager = (PowerManager) activity.getSystemService("power");
                        // Answers the current state as a boolean without opening any screen.
                        result.success(powerManager.isIgnoringBatteryOptimizations(activity.getPackageName()));
                        return;
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
        }
    }
}
