/*
 * Shows one recorded activity. A non-cancelable loading dialog opens first. The intent extras then
 * feed two tab fragments and a toolbar title and date subtitle built in code, with eventStartTime
 * read as seconds. While resumed, the screen registers with UdpClient only when tier data exists
 * and the balance is 0.0, and onPause unregisters it. onUpdate sends a 13-byte packet, and
 * onMessageReceived fills in calories on the info fragment from a received weight.
 */
package com.privevex.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.codec.MapUtils;
import app.friends.tabs.TabPagerAdapter;
import app.dialog.PerformanceShareDialog;
import app.history.chart.HistoryEntryInfoFragment;
import app.history.chart.HistoryMapChartFragment;
import app.device.packet.UdpClient;
import app.udp.callback.MessageListener;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.activities.handlers.HistoryShareClickListener;
import app.activities.handlers.PausableActivity;
import app.util.context.ContextHolder;

import com.google.android.material.tabs.TabLayout;
import com.privevex.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryEntry_Activity extends PausableActivity implements ContextHolder, MessageListener {
    /**
     * Shown from onCreate and dismissed in onPause, then nulled so a later pause skips it.
     */
    public ProgressDialog loadingDialog = null;
    public PerformanceShareDialog dialog;

    /**
     * Kept so onMessageReceived can write energy text into the first tab.
     */
    public HistoryEntryInfoFragment caloriesFragment;
    public int currentTab = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingDialog = new ProgressDialog(this, R.style.muvn_dialog_theme);
        loadingDialog.setTitle(getString(R.string.history_loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        Intent intent = getIntent();
        // A missing extra yields 0, which formats as the Unix epoch in local time.
        long eventStartTimeExtra = intent.getLongExtra("eventStartTime", 0);
        SimpleDateFormat simpDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Converts seconds to milliseconds for Date; for example, 90 becomes 90000.
        String eventDate = simpDate.format(new Date(eventStartTimeExtra * 1000));
        String eventName = intent.getStringExtra("eventName");

        setContentView(R.layout.activity_history_entry);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
        TabPagerAdapter mViewPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), HistoryEntry_Activity.this);

        caloriesFragment = new HistoryEntryInfoFragment();
        // Both fragments receive the same extras bundle.
        caloriesFragment.setArguments(intent.getExtras());
        // Insertion order sets tab order: the info fragment is tab 0 and the map is tab 1.
        mViewPagerAdapter.fragments.add(caloriesFragment);

        Fragment map = new HistoryMapChartFragment();
        map.setArguments(intent.getExtras());
        mViewPagerAdapter.fragments.add(map);

        mViewPager.setAdapter(mViewPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page and keeps tab selection and paging
        // in sync.
        tabLayout.setupWithViewPager(mViewPager);


        //Setup toolbar
        RelativeLayout toolbarLayout = new RelativeLayout(this);
        toolbarLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        //Create a layout containing two text view for the title and subtitle
        LinearLayout toolbarTitleLayout = new LinearLayout(this);
        toolbarTitleLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Centred in the full-width layout, so the title stays centred independently of the share
        // button.
        titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        toolbarTitleLayout.setLayoutParams(titleLayoutParams);

        TextView title = new TextView(this, null, R.style.toolbarTitle);
        title.setText(eventName);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setLayoutParams(new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));
        toolbarTitleLayout.addView(title);

        TextView subtitle = new TextView(this, null, R.style.toolbarTitle);
        subtitle.setText(eventDate);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
        subtitle.setLayoutParams(new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));
        toolbarTitleLayout.addView(subtitle);

        toolbarLayout.addView(toolbarTitleLayout);

        //Share button
        Drawable share = getResources().getDrawable(android.R.drawable.ic_menu_share);
        share.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);
        Button shareButton = new Button(this, null, R.style.toolbarButton);
        shareButton.setBackground(share);
        shareButton.setOnClickListener(new HistoryShareClickListener(this));
        // For example, density 2.0 gives 20 px on each side.
        int padding = (int) (10 * getResources().getDisplayMetrics().density); //10dp converted to pixels
        shareButton.setPadding(padding, 0, padding, 0);
        RelativeLayout.LayoutParams shareButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the end edge, which is the right side in left-to-right layouts.
        shareButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        shareButton.setLayoutParams(shareButtonParams);
        toolbarLayout.addView(shareButton);

        toolbar.addView(toolbarLayout);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (dialog!=null) {
            dialog.dismissSafely();
            dialog=null;
        }

        if (loadingDialog!=null) {
            loadingDialog.dismiss();
            loadingDialog=null;
        }

        // Unregisters on every pause, even when onResume did not register.
        UdpClient.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers only when both conditions hold; otherwise no UDP messages reach this screen
        // while it is resumed.
        if (TierStateManager.getInstance().hasTierData() && TierState.getInstance().balance == 0.0 ) {
            UdpClient.getInstance().register(this);
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Only message type 82 is handled; all other messages are ignored.
        if(msg.what == 82) {
            Bundle bundle = msg.getData();
            HistoryEntryInfoFragment fragment = caloriesFragment;
            double weight = bundle.getDouble("weight", 0.0);
            double effort = HistoryEntryInfoFragment.calorieFactor;
            //Calories can only be computed once both the weight and the effort are known
            if (weight != 0.0 && effort != 0.0) {
                // kcal = effort × weight × durationHours, truncated by the int cast. For example,
                // 8 × 70 × 1.5 gives "840 kcal". The text is also stored in energyText, and
                // energyView must already exist.
                String calories = fragment.energyText = String.format("%d kcal", Integer.valueOf((int) (effort * weight * HistoryEntryInfoFragment.durationHours)));
                fragment.energyView.setText(calories);
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onUpdate() {
        // One leading type byte followed by 12 bytes of tier payload, 13 bytes in total.
        byte[] payload = new byte[13];

        payload[0] = MapUtils.intToBytes(87)[0]; //Extract only first byte
        // Copies payload bytes 0..11 into positions 1..12; a payload shorter than 12 bytes makes
        // arraycopy throw.
        System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
        UdpClient.getInstance().sendPacket(payload);
    }
}
