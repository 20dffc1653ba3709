package com.lanravo.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The first screen of a signed-out user.
 */
public class WelcomeActivity extends AppCompatActivity {
}
