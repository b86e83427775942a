/*
 * Keeps the activity in sticky immersive fullscreen on KitKat and later; on older versions
 * goFullscreen does nothing. Fullscreen is applied on resume and again at the first user
 * interaction after resume. It is also reapplied one second after the system bars change
 * visibility.
 */
package com.elravik.android.unique_rabbit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

public class ImmersiveActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        goFullscreen();
        // Arms the single re-apply in onUserInteraction, which clears this flag so later touches
        // do not repeat it.
        mResetFullscreen = true;
    }

    // re-enter fullscreen on the first interaction after resume
    private boolean mResetFullscreen = false;

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (mResetFullscreen) {
            mResetFullscreen = false;
            goFullscreen();
        }
    }

    private final Runnable mGoFullscreenRunnable = new Runnable() {
        @Override
        public void run() {
            goFullscreen();
        }
    };
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void goFullscreen() {
        final View view = findViewById(android.R.id.content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // go back to fullscreen a second after the system bars change visibility
            view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                // Starting at -1 means the first visibility callback always schedules a re-apply.
                int mLastVisibility = -1;
                @Override
                public void onSystemUiVisibilityChange(int pVisibility) {
                    if (pVisibility != mLastVisibility) {
                        mLastVisibility = pVisibility;
                        // Dropping any pending run first keeps at most one delayed re-apply
                        // queued, so bursts of changes restart the one-second wait.
                        view.removeCallbacks(mGoFullscreenRunnable);
                        view.postDelayed(mGoFullscreenRunnable, 1000);
                    }
                }
            });
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
