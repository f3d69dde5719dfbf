package com.privevex.activities;

import android.net.Uri;
import android.os.Bundle;

import c.c.f0.b.f_2;
import app.activities.handlers.PausableActivity;

import com.privevex.R;

/**
 * Shows the Facebook share dialog for the URL given in the intent extra "shareURLString".
 */
public class FacebookShare_Activity extends PausableActivity {

    public String shareUrl;

    //Create a share under the facebook application

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the URL to share from the intent

        this.shareUrl = this.getIntent().getStringExtra("shareURLString");
        this.setContentView(R.layout.activity_facebook_share);
    }

    @Override
    public void onStart() {
        super.onStart();
        f_2.b_2 builder = new f_2.b_2();
        builder.a = Uri.parse(this.shareUrl);
        f_2 content = new f_2(builder, null);
        c.c.f0.c.b_2 shareDialog = new c.c.f0.c.b_2(this);
        shareDialog.d(content);
        // Finishes right after showing the dialog, so this screen does not remain on the back
        // stack.
        this.finish();
    }
}
