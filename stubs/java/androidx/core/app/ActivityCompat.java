package androidx.core.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/**
 * Replacement for androidx.core's ActivityCompat, which the registries here do not serve: only the
 * two members that the plugin calls, checked through the platform's Context and Activity.
 */
public class ActivityCompat {

    /**
     * androidx answers POST_NOTIFICATIONS below API 33 from the notification settings; this stub
     * always asks the platform.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
