package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Play services' SignInButton (play-services-base, not served here): a frame
 * holding one "Sign in" button. A click on that button is a click on the frame, so the listener
 * set with setOnClickListener is told; what signing in does is the listener's work.
 */
public final class SignInButton extends FrameLayout {

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Button button = new Button(context);
        button.setText("Sign in");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getChildAt(0).setEnabled(enabled);
    }
}
