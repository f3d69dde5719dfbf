/*
 * Displays one HTML document bundled in the app's assets inside a WebView. The document is chosen
 * by the intent's integer extra "whatToRead" and by the device language: "pt" or "br" selects the
 * pt_PT file, and any other language selects en_US. If the layout cannot be inflated, a confirm
 * dialog is shown whose button finishes the activity, and onPause dismisses that dialog.
 */
package com.privevex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.InflateException;
import android.webkit.WebView;

import app.activities.handlers.PausableActivity;
import app.dialog.ConfirmDialog2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.privevex.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Read_Activity extends PausableActivity
{
	public ConfirmDialog2 genericDialog;
	
	/**
	 * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. On
	 * IOException the error goes to Crashlytics and the empty string is returned, so the WebView
	 * then shows a blank page.
	 */
	public final String readFile(String file)
	{
		String str = "";
		try
		{
			InputStream is = getAssets().open(file);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			str = new String(buffer, "UTF-8");
		}
		catch(IOException e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return str;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String lang;
		if(Locale.getDefault().getLanguage().equals("pt") || Locale.getDefault().getLanguage().equals("br"))
			lang = "pt_PT";
		else
			lang = "en_US";
		try
		{
			// If inflation throws InflateException, the return skips the findViewById and WebView
			// setup below, because those would run against a layout that was never set.
			setContentView(R.layout.activity_read);
		}
		catch(InflateException e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
			genericDialog = new ConfirmDialog2(getString(R.string.lapp_no_webview_title), getString(R.string.lapp_no_webview_text), "ok", () -> finish());
			genericDialog.show(getSupportFragmentManager(), "GenericOkDialog");
			return;
		}
		Intent intent = getIntent();
		int whatToRead = intent.getIntExtra("whatToRead", 0);
		WebView text = findViewById(R.id.text);
		// Pinch zoom is turned on while the on-screen zoom buttons stay hidden.
		text.getSettings().setBuiltInZoomControls(true);
		text.getSettings().setDisplayZoomControls(false);
		// Values 1, 2 and 3 each load a different file under Documents/ with the language suffix,
		// for example FAQ_en_US.htm. A missing extra defaults to 0, and 0 or any other value loads
		// nothing.
		switch(whatToRead)
		{
			case 1:
				text.loadData(readFile("Documents/AcordoDeLicenca_" + lang + ".htm"), "text/html", "utf-8");
				break;
			case 2:
				text.loadData(readFile("Documents/PoliticaDePrivacidade_" + lang + ".htm"), "text/html", "utf-8");
				break;
			case 3:
				text.loadData(readFile("Documents/FAQ_" + lang + ".htm"), "text/html", "utf-8");
				break;
		}
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// The dialog exists only after inflation has failed. Setting it to null afterwards stops a
		// later pause from dismissing it a second time.
		if(genericDialog != null)
		{
			genericDialog.dismiss();
			genericDialog = null;
		}
	}
	
}
