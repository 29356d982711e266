/*
 * Unity's main activity, extended so it can switch at runtime between a normal system UI and an
 * immersive full-screen one. The fullScreen flag is the shared state: setFullScreen stores it and
 * reapplies the UI on the UI thread, and showSystemUi turns it into window and view flags. A
 * visibility listener calls showSystemUi again whenever the system changes the UI flags, which
 * restores the chosen mode.
 */
package nl.zalsatec.plugin;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

public class Main extends UnityPlayerActivity {

    public static Context mContext;
    private boolean fullScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        showSystemUi();
        addUiVisibilityChangeListener();
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        refreshSystemUi();
    }

    private void refreshSystemUi() {
        // setFullScreen may be called off the UI thread, but window and view changes must be made
        // on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSystemUi();
            }
        });
    }

    private void showSystemUi() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(Color.TRANSPARENT);

        // Content is always laid out behind the status bar, which is made transparent above. Full
        // screen also hides both bars, and sticky immersive mode lets a swipe show them only
        // briefly.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        WindowManager.LayoutParams attr = getWindow().getAttributes();

        if (fullScreen) {
            uiOptions |= (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attr.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        getWindow().setAttributes(attr);
        mUnityPlayer.setSystemUiVisibility(uiOptions);
    }

    //handle loss of full screen, reapply it
    private void addUiVisibilityChangeListener() {
        mUnityPlayer.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                showSystemUi();
            }
        });
    }



}
