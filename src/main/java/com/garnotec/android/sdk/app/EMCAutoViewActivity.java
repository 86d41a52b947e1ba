package com.garnotec.android.sdk.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garnotec.android.sdk.view.ViewGetter;

/**
 * Sets the layout from getContentLayoutId and fills the AutoView fields in onCreate, so
 * subclasses can use them right after super.onCreate.
 */
public abstract class EMCAutoViewActivity extends AppCompatActivity {

    protected abstract int getContentLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayoutId());
        try {
            ViewGetter.initAutoViews(this);
        } catch (IllegalAccessException e) {
            // Only thrown when a required field's id cannot be resolved.
            throw new RuntimeException(e);
        }
    }
}
