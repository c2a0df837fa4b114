/*
 * Two thin constructor wrappers. One builds a camera output configuration for a given size and
 * surface class, and the other builds a notification builder bound to a channel id for the order
 * alert service.
 */
package app.platform;

import android.app.Notification;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Size;

import com.fantasia.fantasia_staff.OrderAlertService;

public abstract class NotificationFactory {
    public static OutputConfiguration createOutputConfiguration(Size size, Class cls) {
        return new OutputConfiguration(size, cls);
    }

    public static Notification.Builder createNotificationBuilder(OrderAlertService orderAlertService, String channelId) {
        return new Notification.Builder(orderAlertService, channelId);
    }
}
