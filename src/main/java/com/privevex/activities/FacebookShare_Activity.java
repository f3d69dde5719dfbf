/*
 * Opens the Facebook share dialog for a link passed in the "shareURLString" intent extra and then
 * closes itself.
 */
package com.privevex.activities;

import android.net.Uri;
import android.os.Bundle;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import app.activities.handlers.PausableActivity;

import com.privevex.R;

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
        // The share content holds only the link URL.
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setContentUrl(Uri.parse(this.shareUrl));
        ShareLinkContent content = builder.build();
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.show(content);
        // finish is called straight after show, so this screen neither stays on the back stack nor
        // waits for a share result.
        this.finish();
    }
}
