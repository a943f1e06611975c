/*
 * Entry screen: it places LoginFragment in its container on first creation, and startMainActivity
 * moves on to MainActivity and removes this activity.
 */
package com.garlerix.driver.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garlerix.driver.R;
import com.garlerix.driver.ui.fragment.LoginFragment;

/**
 * Hosts the login, register and forgot-password fragments in its container.
 */
public class LoginActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, LoginFragment.newInstance(), LoginFragment.TAG)
                    .commit();
        }
    }

    public void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish keeps Back in MainActivity from returning to the login screen.
        finish();
    }
}
