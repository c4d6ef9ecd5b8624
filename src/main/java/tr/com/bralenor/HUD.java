/*
 * Shows one shared, non-cancellable loading overlay with an animated GIF and counts overlapping
 * requests. Every show and hide is posted to the main looper, so the counter and views change only
 * on the UI thread, in posting order. The overlay is dismissed when the count returns to zero or
 * on a forced hide.
 */
package tr.com.bralenor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import pl.droidsonroids.gif.GifImageView;

public class HUD {


    /**
     * Created lazily, so every caller shares the same counter and overlay.
     */
    private static HUD instance;

    public static HUD getInstance() {
        if (instance == null)
            instance = new HUD();

        return instance;
    }

    private static final float DIM_AMOUNT = 0.4f;
    private static final int HUD_SIZE = 100;

    private GifImageView gifImageView;
    private KProgressHUD progressHud;
    /**
     * Counts showHud calls not yet matched by hideHud; two shows and one hide leave it at 1, and
     * the overlay stays up.
     */
    private int hudCount;

    public void showHud(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progressHud == null) {
                    gifImageView = new GifImageView(context);
                    gifImageView.setImageResource(R.drawable.loading);
                    gifImageView.setBackground(null);

                    // The context must be an Activity, or the cast throws. If the activity is
                    // finishing or lacks window focus, no overlay is built, yet the count below
                    // still goes up.
                    if (!((Activity) context).isFinishing() && ((Activity) context).hasWindowFocus()) {
                        progressHud = KProgressHUD.create(context)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setAnimationSpeed(1)
                                .setCancellable(false)
                                .setDimAmount(DIM_AMOUNT)
                                .setCustomView(gifImageView)
                                .setSize(HUD_SIZE, HUD_SIZE)
                                .setWindowColor(Color.TRANSPARENT)
                                .show();
                    }
                }

                hudCount++;
            }
        });
    }

    public void hideHud() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The count floors at zero, so extra hides are ignored.
                if (hudCount > 0)
                    hudCount--;

                if (progressHud != null && hudCount == 0) {
                    destroyHud();
                }
            }
        });
    }

    public void forceHideHud() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Resets the count however many shows are outstanding.
                hudCount = 0;
                if (progressHud != null) {
                    destroyHud();
                }
            }
        });
    }

    private void destroyHud() {
        if (progressHud != null) {
            progressHud.dismiss();
            // Clearing both references makes the next showHud build fresh views.
            progressHud = null;
        }
        if (gifImageView != null) {
            ViewUtils.removeFromSuperView(gifImageView);
            gifImageView = null;
        }
    }
}
