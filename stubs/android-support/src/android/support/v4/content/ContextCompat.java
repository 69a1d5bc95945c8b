// Stand-in for the Android support library's ContextCompat (no registry here serves it): hands on to the platform.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23 here; the library also works on older platforms.
        return context.checkSelfPermission(permission);
    }
}
