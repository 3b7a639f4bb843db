/*
 * Shows a full-window splash image and, once the window has held focus for 4000 ms, opens
 * AppActivity without a transition and closes itself. Losing focus cancels the pending launch, and
 * regaining focus starts a fresh full delay, so the splash stays until the user has seen it for
 * that long.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.lanvitra.myblackboard.R;

public class LaunchActivity extends Activity {
    private ImageView _splashScreen;
    private Handler mHandler = new Handler();    

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        _splashScreen = new ImageView(this);
        _splashScreen.setImageResource(R.drawable.splashscreen);
        _splashScreen.setClickable(true);
        _splashScreen.setScaleType(ImageView.ScaleType.FIT_XY);

        // Filling both dimensions together with FIT_XY stretches the image to the whole window
        // without keeping its aspect ratio.
        ViewGroup.LayoutParams sslp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        addContentView(_splashScreen, sslp);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Show the splash screen for a while, then open the main activity
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // The handler is created with the activity, so it posts to the main thread,
                    // and this call then runs the launch straight away.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent myIntent = new Intent(LaunchActivity.this, AppActivity.class);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(myIntent);
                            // Leave the back stack, so that back from AppActivity exits the app.
                            finish();
                        }
                    });
                }
            }, 4000);
        } else {
            // A null token clears every pending callback on this handler, which stops the launch
            // if focus leaves before the delay ends.
            mHandler.removeCallbacksAndMessages(null);
        }
    }


}
