/*
 * Shows a splash logo fading in and then routes the user. With no stored auth token, the end of
 * the fade opens the login screen. With a token, the token is installed and a background task
 * loads the user, and the next screen opens only after both the fade and that task finish: the
 * main screen if UserUtil holds a user, otherwise login. Whichever of the two finishes second
 * triggers navigation, through the shared fadeEnded and userLoaded flags and the stored fade
 * listener.
 */
package com.garlerix.driver.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.garlerix.driver.R;
import com.garlerix.driver.ui.util.UserUtil;
import com.garlerix.shared.api.API;
import com.garlerix.shared.api.json.UserJSON;
import com.garlerix.shared.util.AuthTokenUtil;
import com.garlerix.shared.util.LogUtil;
import com.garlerix.shared.util.SharedPrefsUtil;

public class LoadingActivity extends Activity {
    private static final String TAG = LogUtil.makeLogTag("LoadingActivity");
    private ImageView logo;
    private ObjectAnimator fade;
    private Animator.AnimatorListener fadeListener;
    // The splash ends only once both the fade and the user lookup are done.
    private boolean fadeEnded;
    private boolean userLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // When no token is stored, no task starts, so userLoaded stays false; the no-token branch
        // of the end handler never reads it.
        final String authToken = SharedPrefsUtil.read(this).getString("authToken", null);
        if (authToken != null) {
            AuthTokenUtil.setAuthToken(authToken);

            // The stored id may be null; the task then skips the API call but still sets
            // userLoaded, so the splash can finish.
            final Long userId = SharedPrefsUtil.getUserId(this);
            new UserLoadingTask(userId).execute();
        }

        logo = (ImageView) findViewById(R.id.logo_img);

        // Takes alpha from 0 to 1 over 1500 ms. It starts in onStart rather than here, after the
        // view exists.
        fade = ObjectAnimator.ofFloat(logo, "alpha", 0f, 1f);
        fade.setInterpolator(new AccelerateDecelerateInterpolator());
        fade.setDuration(1500);
        // The listener is kept in a field so the loading task can call its end handler directly.
        fade.addListener(fadeListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                logo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (authToken == null) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    );
                    startActivity(intent);
                    finish();
                } else if (authToken != null) {
                    // Marks the fade as done. If the lookup is still running, return here and let
                    // the task's onPostExecute repeat this handler later.
                    fadeEnded = true;
                    if (!userLoaded) {
                        return;
                    }
                    // Without a loaded user, the driver logs in again.
                    Intent intent = new Intent(getApplicationContext(),
                            UserUtil.getUser() != null ? MainActivity.class : LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    );
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    @Override
    public void onStart()
    {
        super.onStart();

        fade.start();

    }
    /**
     * Get Logged in User object by userId task.
     */
    public class UserLoadingTask extends AsyncTask<Void, Void, Void> {

        private Long userId;

        public UserLoadingTask(Long userId)
        {
            this.userId=userId;
        }
        @Override
        protected Void doInBackground(Void... params) {

            try {
                if (userId != null) {
                    // Any exception is only logged. UserUtil is then left as it was, so the end
                    // handler chooses login unless a user is already set.
                    UserJSON userJSON = API.user().getById(userId);
                    if(userJSON!=null && userJSON.getError()==null)
                    {
                        UserUtil.init(userJSON);
                    }
                }
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, as the animator callbacks do, so the two flags are never
            // set concurrently.
            userLoaded = true;
            if (fadeEnded) {
                // If the fade ended first, replay its end handler now; the animator argument it
                // receives is never read.
                fadeListener.onAnimationEnd(fade);
            }
        }
    }

}
