/*
 * Shows a launch overlay on an Activity through a single static instance. show adds a full-screen
 * icon. After 300 ms it adds a centered logo layout if not yet dismissed, and it can also add a
 * second full-screen image that removes itself after splashDuration. dismiss posts a message that
 * clears the icon and logo. Because instance is never reset, show and dismiss each take effect
 * once per process. Calls belong on a thread with a Looper, normally the UI thread, since each
 * Handler binds to the thread that creates it.
 */
package com.cydatro.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydatro.resources.ResourceIds;

public class SplashScreen {
    /**
     * In milliseconds. It is read when showFullscreenImage schedules the removal, so it must be
     * set before show is called.
     */
    public static int splashDuration = 4000;
    /**
     * Applies only to the optional full-screen image; the icon always uses CENTER_CROP.
     */
    public static ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    /**
     * Opaque white, behind the full-screen image.
     */
    public static int backgroundColor = Color.WHITE;
    private static SplashScreen instance;

    /**
     * Once set, stops the delayed logo from being added if dismiss runs within the first 300 ms.
     */
    private boolean dismissed;
    private ImageView imageView = null;
    private View splashView;
    private boolean showing = false;
    /**
     * Message 1 hides and detaches the icon and logo and drops the references. It runs on the
     * thread that created the instance.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                    imageView.setImageDrawable(null);
                    imageView = null;
                }
                if (splashView != null) {
                    splashView.setVisibility(View.GONE);
                    ((ViewGroup)splashView.getParent()).removeView(splashView);
                    splashView = null;
                }
            }
        }
    };

    public static void show(final Activity activity, int icon, int imageResId) {
        if (instance == null) {
            instance = new SplashScreen();
            instance.showing = true;

            activity.addContentView(
                instance.createImageView(activity, icon),
                new WindowManager.LayoutParams(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN));
            instance.dismissed = false;

            // The delay gives a dismiss arriving within 300 ms the chance to skip the logo
            // entirely. The 800x300 box is in pixels.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!instance.dismissed && instance.imageView != null) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(800, 300);
                        params.gravity = Gravity.CENTER;
                        instance.splashView = LayoutInflater.from(activity).inflate(ResourceIds.LayoutIds.logo_activity, null, false);
                        if (instance.splashView == null) {
                            return;
                        }
                        activity.addContentView(instance.splashView, params);
                    }
                }
            }, 300);

            if (imageResId != 0) {
                instance.showFullscreenImage(activity, imageResId);
            }
        }
    }

    private ImageView createImageView(Activity activity, int icon) {
        imageView = new ImageView(activity);
        imageView.setImageResource(icon);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    /**
     * Takes effect once: dismissed and showing both flip, so repeat calls do nothing. The optional
     * full-screen image is left to its own timer.
     */
    public static void dismiss() {
        if (instance != null && !instance.dismissed && instance.showing) {
            instance.dismissed = true;
            instance.showing = false;
            instance.handler.sendEmptyMessage(1);
        }
    }

    private void showFullscreenImage(Activity activity, int imageResId) {
        final RelativeLayout layout = new RelativeLayout(activity);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        ));
        layout.setBackgroundColor(backgroundColor);
        ImageView splash = new ImageView(activity);
        splash.setImageResource(imageResId);
        splash.setScaleType(scaleType);
        layout.addView(splash);
        activity.addContentView(layout, new WindowManager.LayoutParams(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN));

        // Removes the overlay after splashDuration milliseconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs whether or not dismiss was called, because dismiss only clears the icon and
                // logo.
                layout.setVisibility(View.GONE);
                ((ViewGroup)layout.getParent()).removeView(layout);
            }
        }, splashDuration);
    }
}
