package com.shashank.sony.fancytoastlib;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the FancyToast library, which no registry here serves: the calls that the app
 * makes, each showing a plain Toast of the text (the style and icon are not drawn).
 */
public class FancyToast {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;
    public static final int SUCCESS = 1;
    public static final int INFO = 2;
    public static final int DEFAULT = 3;
    public static final int ERROR = 4;

    public static Toast makeText(Context context, String message, int duration, int type, boolean androidIcon) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast makeText(Context context, String message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
