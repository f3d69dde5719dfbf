package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for the Facebook SDK's ShareDialog (facebook-share); the Facebook app and its sign-in
 * cannot be had here. show() opens Facebook's web share page for the link with ACTION_VIEW.
 */
public class ShareDialog {

    /** Facebook's web share page; the link to share is appended, URL-encoded. */
    public static final String SHARE_PAGE_URL = "https://www.facebook.com/sharer/sharer.php?u=";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareLinkContent content) {
        Uri link = content.getContentUrl();
        Uri page = Uri.parse(SHARE_PAGE_URL + Uri.encode(link == null ? "" : link.toString()));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
        } catch (ActivityNotFoundException e) {
            Log.w("ShareDialog", "no app can open the share page " + page, e);
        }
    }
}
