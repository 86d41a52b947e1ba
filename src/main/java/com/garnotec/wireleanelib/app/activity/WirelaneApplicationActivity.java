/*
 * Base activity for showing short banner messages over the whole window. A text view is added to
 * the window's decor view, slides in from the right, stays for a time that grows with the text
 * length, slides out to the left and is removed. showCommonCommunicationError turns an IOException
 * into such a banner and appends the server code for WirelaneRequestError. The shorter overloads
 * fill in the app_highlight background and app_text_colored_button text colours.
 */
package com.garnotec.wireleanelib.app.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.garnotec.android.sdk.app.EMCApplicationActivity;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.core.WirelaneRequestError;

import java.io.IOException;

public abstract class WirelaneApplicationActivity extends EMCApplicationActivity {

    protected final void showCommonCommunicationError(CharSequence message, IOException e) {
        // Any other IOException, or a code of 0 or less, gives no code suffix.
        final int code = e instanceof WirelaneRequestError ? ((WirelaneRequestError) e).getCode() : 0;
        // A null or empty message falls back to the localized server error text.
        final CharSequence actualMessage = TextUtils.isEmpty(message) ? ResourceUtils.getLocalizedString("common_text_server_error") : message;
        // For example, "Failed" with code 404 becomes "Failed (404)".
        showMessage(code > 0 ? actualMessage + " (" + Integer.toString(code) + ")" : actualMessage, CustomColorSet.cached(this).getColor("app_highlight"), CustomColorSet.cached(this).getColor("app_text_colored_button"));
    }

    /**
     * Public entry point that always shows the default server error text.
     */
    public final void showCommonCommunicationError(IOException ex) {
        showCommonCommunicationError(null, ex);
    }

    /**
     * Builds the banner view by hand. onClickListener may be null, as the shorter overloads pass.
     */
    protected final void showMessage(CharSequence message, int backgroundColor, int textColor, View.OnClickListener onClickListener) {
        final CITextView textView = new CITextView(this);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setMinHeight(150);
        textView.setCiTextSize("text_body");
        textView.setText(message);
        textView.setCiFont("regular");
        textView.setTextColor(textColor);
        textView.setBackgroundColor(backgroundColor);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setPadding(2, 2, 2, 2);
        // Adding the banner to the decor view puts it over the activity's content.
        final ViewGroup containerView = (ViewGroup) getWindow().getDecorView();
        textView.setOnClickListener(onClickListener);
        containerView.addView(textView);
        // Starts one container width to the right, off screen, and 55 px below the top.
        textView.setTranslationX(containerView.getWidth());
        textView.setTranslationY(55);
        // The banner stays 50 ms per character: a 40-character message remains 2000 ms after
        // sliding in. message must not be null here.
        final long delay = 50 * message.length();
        textView.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The Handler is created in the animation callback and posts the slide-out on that
                // thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Slides out by the container width read at that moment. The end listener
                        // then removes the view, so banners do not pile up in the decor view.
                        textView.animate().translationX(-containerView.getWidth()).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                containerView.removeView(textView);
                            }
                        });
                    }
                }, delay);
            }
        });
    }

    protected final void showMessage(CharSequence message, int backgroundColor, int textColor) {
        showMessage(message, backgroundColor, textColor, null);
    }

    protected final void showMessage(CharSequence message) {
        showMessage(message, CustomColorSet.cached(this).getColor("app_highlight"), CustomColorSet.cached(this).getColor("app_text_colored_button"));
    }

    protected final void showMessage(CharSequence message, View.OnClickListener onClickListener) {
        showMessage(message, CustomColorSet.cached(this).getColor("app_highlight"), CustomColorSet.cached(this).getColor("app_text_colored_button"), onClickListener);
    }
}
