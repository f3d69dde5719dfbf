/*
 * Shows a list of FeedEntry objects as rows in a RecyclerView. Binding a row runs two switches on
 * entry.type: the first sets the text, the date line or a live elapsed-time counter, the initial
 * letter and a throttled click listener; the second paints the thumbnail and type-icon colors and
 * sets the icon. A live counter is a Handler on the main looper, stored in the holder's
 * countdownHandler, that reposts itself every second. clearCountdown and onViewRecycled stop that
 * loop, so a reused holder never keeps ticking for a row it no longer shows. setEntries swaps in a
 * new list and redraws every row.
 */
package app.feed;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privevex.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.codec.MapUtils;
import app.common.ChartStyler;
import app.tier.state.SignInManager;
import app.tier.state.TierStateManager;
import app.ui.ClickThrottle;
import app.util.ServerClock;

/**
 * Adapter for the feed entries
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.FeedViewHolder> {
    //region Inner classes (2)

    public interface FeedListener {
    }

    // ViewHolder for the different components needed for an entry
    public class FeedViewHolder extends RecyclerView.ViewHolder {
        //region Fields (7)

        /**
         * Handler for updating the elapsed time every second
         */
        public Handler countdownHandler;
        // the root of the holder
        public LinearLayout root;
        // the entry's thumbnail
        public ImageView thumbnail;
        // the entry's type
        public ImageView typeIcon;
        /**
         * The type text
         */
        public TextView typeText;
        // the textual informations for this entry
        public TextView text, dateText;

        //endregion Fields

        //region Constructors (1)

        public FeedViewHolder(View v) {
            // super must run first so the holder is bound to v. The casts below assume
            // adapter_entry_feed, inflated in onCreateViewHolder, declares these ids with matching
            // view types, or a ClassCastException is thrown here.
            super(v);
            root = (LinearLayout) v.findViewById(R.id.root);
            thumbnail = (ImageView) v.findViewById(R.id.thumbnail_ImageView);
            typeIcon = (ImageView) v.findViewById(R.id.type_ImageView);
            text = (TextView) v.findViewById(R.id.text_TextView);
            dateText = (TextView) v.findViewById(R.id.date_TextView);
            typeText = (TextView) v.findViewById(R.id.type_TextView);
        }

        //endregion Constructors
    }

    //endregion Inner classes

    //region Fields (4)

    // used to display the date of an entry
    public DateFormat dateFormat;
    // used to access strings
    public Context context;
    /**
     * The feed entries
     */
    public ArrayList<FeedEntry> entries;
    public FeedListener listener;

    //endregion Fields

    //region Constructors (1)

    public FeedAdapter(Context context, ArrayList<FeedEntry> entries, FeedListener listener) {
        // initialize fields
        this.context = context;
        // The list is kept by reference and must not be null, because getItemCount calls size on
        // it directly.
        this.entries = entries;
        this.listener = listener;
        // Used only for types 128 and 130 to 133, which show a fixed start time instead of a live
        // counter. It formats in the device's default time zone, e.g. "2021-03-04 17:05".
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }

    //endregion Constructors

    //region Override

    @Override
    public int getItemCount() {
        // The count follows the shared list directly, so anyone who changes that list must notify
        // the adapter or rows go stale.
        return entries.size();
    }

    @Override
    public void onBindViewHolder(final FeedViewHolder v, int i) {
        // The position comes from RecyclerView and is within getItemCount, so get cannot go out of
        // range while the list stays unchanged.
        final FeedViewHolder holder = v;
        final FeedEntry entry = entries.get(i);
        // Holders are reused, so every case must reset the text, the date line, the initial, the
        // countdown and the click listener. Otherwise values from the row this holder showed
        // before stay visible. Types 0 to 6 are invites and live activities, 128 to 133 are
        // future, ongoing or past events, and 254 and 255 are plain text rows.
        switch (entry.type) {
            case 0: // friend invite
                // userName must not be null. An empty name picks the generic string, any other
                // name picks the formatted one.
                if (entry.userName.isEmpty()) {
                    holder.text.setText(context.getString(R.string.feedadapter_friend_invite));
                } else {
                    holder.text.setText(context.getString(R.string.feedadapter_friend_invite_name, entry.userName));
                }
                // Invites have no running time, so the date line is hidden and any counter left
                // over from a previous binding is stopped.
                holder.dateText.setText("");
                holder.dateText.setVisibility(View.GONE);
                showInitial(entry.userName, holder.typeText);
                clearCountdown(holder);

                // ClickThrottle wraps the real listener, so taps reach the row's listener through
                // it.
                holder.root.setOnClickListener(new ClickThrottle(new FriendsOpenClickListener(this, entry)));
                break;
            case 1: // training invite
                if (entry.userName.isEmpty()) {
                    holder.text.setText(context.getString(R.string.feedadapter_train_invite));
                } else {
                    holder.text.setText(context.getString(R.string.feedadapter_train_invite_name, entry.userName));
                }

                // These two lines are overridden at once: startCountdown writes the elapsed time
                // into dateText and makes it visible again.
                holder.dateText.setText("");
                holder.dateText.setVisibility(View.GONE);
                showInitial(entry.userName, holder.typeText);
                startCountdown(holder, entry.timestamp);
                holder.root.setOnClickListener(new ClickThrottle(new TrackingStartClickListener(this, entry)));
                break;
            case 2: // spectate invite
                // Three forms are possible: no user name, a user and a race name, or a user name
                // only. The race name is looked at only when a user name is present.
                if (entry.userName.isEmpty()) {
                    holder.text.setText(context.getString(R.string.feedadapter_spectate_invite));
                } else if (!entry.raceName.isEmpty()) {
                    holder.text.setText(context.getString(R.string.feedadapter_spectate_invite_name_name, entry.userName, entry.raceName));
                } else {
                    holder.text.setText(context.getString(R.string.feedadapter_spectate_invite_name, entry.userName));
                }

                holder.dateText.setText("");
                holder.dateText.setVisibility(View.GONE);
                showInitial(entry.userName, holder.typeText);
                startCountdown(holder, entry.timestamp);
                holder.root.setOnClickListener(new ClickThrottle(new TrackingClick(this, entry)));
                break;
            // Cases 4 and 3 differ only in their string and listener. In this switch, order does
            // not matter because each case ends with break.
            case 4: // followed race
                holder.text.setText(context.getString(R.string.feedadapter_followed_race, entry.raceName));
                holder.dateText.setText("");
                holder.dateText.setVisibility(View.GONE);
                showInitial(entry.raceName, holder.typeText);
                startCountdown(holder, entry.timestamp);
                holder.root.setOnClickListener(new ClickThrottle(new ReturnClick(this, entry)));
                break;
            case 3: // checked in race
                holder.text.setText(context.getString(R.string.feedadapter_checkedin_race, entry.raceName));
                holder.dateText.setText("");
                holder.dateText.setVisibility(View.GONE);
                showInitial(entry.raceName, holder.typeText);
                startCountdown(holder, entry.timestamp);
                holder.root.setOnClickListener(new ClickThrottle(new CancelClick(this, entry)));
                break;
            // The string takes both names and userName feeds the initial, so both fields are
            // expected to be non-null.
            case 5: // friend in an active race
                holder.text.setText(context.getString(R.string.feedadapter_friends_active_race, entry.userName, entry.raceName));
                holder.dateText.setText("");
                holder.dateText.setVisibility(View.GONE);
                showInitial(entry.userName, holder.typeText);
                startCountdown(holder, entry.timestamp);
                holder.root.setOnClickListener(new ClickThrottle(new EventFriendClickListener(this, entry)));
                break;
            case 6: // active training session
                // own training session
                if (TierStateManager.getInstance().hasTierData() && entry.userId == TierStateManager.getInstance().getChecksum()) {
                    // Both names give the named-training string, a user name alone gives the plain
                    // training string, and with no user name the "you" string is shown.
                    if (!entry.raceName.isEmpty() && !entry.userName.isEmpty()) {
                        holder.text.setText(context.getString(R.string.feedadapter_friends_active_training_name, entry.userName, entry.raceName));
                    } else if (!entry.userName.isEmpty()) {
                        holder.text.setText(context.getString(R.string.feedadapter_friends_active_training, entry.userName));
                    } else {
                        holder.text.setText(context.getString(R.string.feedadapter_you_active_training));
                    }
                    holder.dateText.setText("");
                    holder.dateText.setVisibility(View.GONE);
                    showInitial(entry.userName, holder.typeText);
                    startCountdown(holder, entry.timestamp);
                    holder.root.setOnClickListener(new ClickThrottle(new TrackClickListener(this, entry)));
                } else {
                    if (!entry.raceName.isEmpty()) {
                        holder.text.setText(context.getString(R.string.feedadapter_friends_active_training_name, entry.userName, entry.raceName));
                    } else {
                        holder.text.setText(context.getString(R.string.feedadapter_friends_active_training, entry.userName));
                    }
                    holder.dateText.setText("");
                    holder.dateText.setVisibility(View.GONE);
                    showInitial(entry.userName, holder.typeText);
                    startCountdown(holder, entry.timestamp);
                    holder.root.setOnClickListener(new ClickThrottle(new EventClick(this, entry)));
                }
                break;
            // Plain text rows reuse the fields: raceName holds the body text and userName holds
            // the line shown in the date slot. The empty initial gives "?".
            case 255: // plain text entry
                holder.text.setText(entry.raceName);
                holder.dateText.setText(entry.userName);
                holder.dateText.setVisibility(View.VISIBLE);
                showInitial("", holder.typeText);
                clearCountdown(holder);
                holder.root.setOnClickListener(new ClickThrottle(new ShowHistoryClick(this)));
                break;
            // Same layout as type 255; only the click listener differs.
            case 254: // plain text entry
                holder.text.setText(entry.raceName);
                holder.dateText.setText(entry.userName);
                holder.dateText.setVisibility(View.VISIBLE);
                showInitial("", holder.typeText);
                clearCountdown(holder);
                holder.root.setOnClickListener(new ClickThrottle(new ForwardClickListener(this)));
                break;
            case 128: // future race
                holder.text.setText(context.getString(R.string.feedadapter_future_race, entry.raceName));
                // timestamp is in seconds and Date wants milliseconds. For example, 1,600,000,000
                // s becomes 1,600,000,000,000 ms, which a long holds easily.
                holder.dateText.setText(dateFormat.format(new Date(entry.timestamp * 1000)));
                holder.dateText.setVisibility(View.VISIBLE);
                showInitial(entry.raceName, holder.typeText);
                clearCountdown(holder);
                holder.root.setOnClickListener(new ClickThrottle(new EventRemoveClickListener(this, entry)));
                break;
            case 129: // ongoing race
                holder.text.setText(context.getString(R.string.feedadapter_ongoing_race, entry.raceName));
                holder.dateText.setText("");
                holder.dateText.setVisibility(View.GONE);
                showInitial(entry.raceName, holder.typeText);
                // Ongoing races count upward from their start time, not down to an end.
                startCountdown(holder, entry.timestamp);
                holder.root.setOnClickListener(new ClickThrottle(new FriendRemoveClick(this, entry)));
                break;
            case 131: // own past training session
                if (!entry.raceName.isEmpty()) {
                    holder.text.setText(context.getString(R.string.feedadapter_self_past_training_name, entry.raceName));
                } else {
                    holder.text.setText(context.getString(R.string.feedadapter_self_past_training));
                }
                holder.dateText.setText(dateFormat.format(new Date(entry.timestamp * 1000)));
                holder.dateText.setVisibility(View.VISIBLE);
                // The user's own initial comes from SignInManager's displayName only when tier
                // data is present; otherwise "?" is shown.
                if (TierStateManager.getInstance().hasTierData()) {
                    showInitial(SignInManager.getInstance().displayName, holder.typeText);
                } else {
                    showInitial("", holder.typeText);
                }
                clearCountdown(holder);
                holder.root.setOnClickListener(new ClickThrottle(new InviteClick(this, entry)));
                break;
            case 130: // own past race
                holder.text.setText(context.getString(R.string.feedadapter_self_past_race, entry.raceName));
                holder.dateText.setText(dateFormat.format(new Date(entry.timestamp * 1000)));
                holder.dateText.setVisibility(View.VISIBLE);
                showInitial(entry.raceName, holder.typeText);
                clearCountdown(holder);
                holder.root.setOnClickListener(new ClickThrottle(new OpenHistoryClick(this, entry)));
                break;
            case 133: // friend's past training session
                if (!entry.raceName.isEmpty()) {
                    holder.text.setText(context.getString(R.string.feedadapter_friend_past_training_name, entry.userName, entry.raceName));
                } else {
                    holder.text.setText(context.getString(R.string.feedadapter_friend_past_training, entry.userName));
                }
                holder.dateText.setText(dateFormat.format(new Date(entry.timestamp * 1000)));
                holder.dateText.setVisibility(View.VISIBLE);
                showInitial(entry.userName, holder.typeText);
                clearCountdown(holder);
                holder.root.setOnClickListener(new ClickThrottle(new JoinClickListener(this, entry)));
                break;
            case 132: // friend's past race
                holder.text.setText(context.getString(R.string.feedadapter_friend_past_race, entry.userName, entry.raceName));
                holder.dateText.setText(dateFormat.format(new Date(entry.timestamp * 1000)));
                holder.dateText.setVisibility(View.VISIBLE);
                showInitial(entry.userName, holder.typeText);
                clearCountdown(holder);
                holder.root.setOnClickListener(new ClickThrottle(new ConfirmClickListener(this, entry)));
                break;
            // Unknown types get blank text, no counter and no click handler. The date line's
            // visibility and the initial are left as they were.
            default:
                holder.text.setText("");
                holder.dateText.setText("");
                clearCountdown(holder);
                holder.root.setOnClickListener(null);
                break;
        }
        // additional painting in addition to the text
        int color;
        // hsv is reused by every case below: colorToHSV overwrites all three parts before they are
        // scaled.
        float[] hsv = new float[3];
        // Second pass: it chooses the colors and the icon by type. Types 254, 255 and unknown
        // types hit default and leave the thumbnail and type-icon backgrounds and the drawable
        // unchanged.
        switch (entry.type) {
            case 3:
                color = context.getResources().getColor(R.color.google_red);
                holder.thumbnail.setBackgroundColor(color);

                // The type icon gets a muted, darker shade of the thumbnail color: saturation is
                // halved and value scaled by 0.75. For example, s=0.8, v=1.0 becomes s=0.4,
                // v=0.75, with hue unchanged.
                Color.colorToHSV(color, hsv);
                hsv[1] *= 0.5;
                hsv[2] *= 0.75;

                holder.typeIcon.setBackgroundColor(Color.HSVToColor(hsv));

                // The drawable for this type is passed to ChartStyler.setDrawable, with the
                // thumbnail as the target view.
                ChartStyler.setDrawable(context, R.drawable.ic_feed_checked_in_races, holder.thumbnail);
                break;
            // Future races use purple, the only type that does; their drawable is set the same way
            // as in the other cases.
            case 128:
                color = context.getResources().getColor(R.color.google_purple);
                holder.thumbnail.setBackgroundColor(color);

                Color.colorToHSV(color, hsv);
                hsv[1] *= 0.5;
                hsv[2] *= 0.75;

                holder.typeIcon.setBackgroundColor(Color.HSVToColor(hsv));

                ChartStyler.setDrawable(context, R.drawable.ic_feed_future_races, holder.thumbnail);
                break;
            case 129:
                color = context.getResources().getColor(R.color.google_orange);
                holder.thumbnail.setBackgroundColor(color);

                Color.colorToHSV(color, hsv);
                hsv[1] *= 0.5;
                hsv[2] *= 0.75;

                holder.typeIcon.setBackgroundColor(Color.HSVToColor(hsv));

                ChartStyler.setDrawable(context, R.drawable.ic_feed_ongoing_races, holder.thumbnail);
                break;
            case 5:
                color = context.getResources().getColor(R.color.google_yellow);
                holder.thumbnail.setBackgroundColor(color);

                Color.colorToHSV(color, hsv);
                hsv[1] *= 0.5;
                hsv[2] *= 0.75;

                holder.typeIcon.setBackgroundColor(Color.HSVToColor(hsv));

                ChartStyler.setDrawable(context, R.drawable.ic_feed_friends_active_races, holder.thumbnail);
                break;
            // Followed races share red with checked-in races (type 3), so only the drawable tells
            // them apart.
            case 4:
                color = context.getResources().getColor(R.color.google_red);
                holder.thumbnail.setBackgroundColor(color);

                Color.colorToHSV(color, hsv);
                hsv[1] *= 0.5;
                hsv[2] *= 0.75;

                holder.typeIcon.setBackgroundColor(Color.HSVToColor(hsv));

                ChartStyler.setDrawable(context, R.drawable.ic_feed_followed_races, holder.thumbnail);
                break;
            // Active training sessions share yellow with friends in active races (type 5); the
            // drawable differs.
            case 6:
                color = context.getResources().getColor(R.color.google_yellow);
                holder.thumbnail.setBackgroundColor(color);

                Color.colorToHSV(color, hsv);
                hsv[1] *= 0.5;
                hsv[2] *= 0.75;

                holder.typeIcon.setBackgroundColor(Color.HSVToColor(hsv));

                ChartStyler.setDrawable(context, R.drawable.ic_feed_friends_active_training_sessions, holder.thumbnail);
                break;
            // All past entries (130 to 133) use gray, so their type-icon shade is the same. Only
            // the drawable shows whether the entry is a race or a training session, and whether it
            // is the user's own or a friend's.
            case 130:
                color = context.getResources().getColor(R.color.google_gray);
                holder.thumbnail.setBackgroundColor(color);

                Color.colorToHSV(color, hsv);
                hsv[1] *= 0.5;
                hsv[2] *= 0.75;

                holder.typeIcon.setBackgroundColor(Color.HSVToColor(hsv));

                ChartStyler.setDrawable(context, R.drawable.ic_feed_own_past_races, holder.thumbnail);
                break;
            case 132:
                color = context.getResources().getColor(R.color.google_gray);
                holder.thumbnail.setBackgroundColor(color);

                Color.colorToHSV(color, hsv);
                hsv[1] *= 0.5;
                hsv[2] *= 0.75;

                holder.typeIcon.setBackgroundColor(Color.HSVToColor(hsv));

                ChartStyler.setDrawable(context, R.drawable.ic_feed_friends_past_races, holder.thumbnail);
                break;
            case 131:
                color = context.getResources().getColor(R.color.google_gray);
                holder.thumbnail.setBackgroundColor(color);

                Color.colorToHSV(color, hsv);
                hsv[1] *= 0.5;
                hsv[2] *= 0.75;

                holder.typeIcon.setBackgroundColor(Color.HSVToColor(hsv));

                ChartStyler.setDrawable(context, R.drawable.ic_feed_own_past_training_sessions, holder.thumbnail);
                break;
            case 133:
                color = context.getResources().getColor(R.color.google_gray);
                holder.thumbnail.setBackgroundColor(color);

                Color.colorToHSV(color, hsv);
                hsv[1] *= 0.5;
                hsv[2] *= 0.75;

                holder.typeIcon.setBackgroundColor(Color.HSVToColor(hsv));

                ChartStyler.setDrawable(context, R.drawable.ic_feed_friends_past_training_sessions, holder.thumbnail);
                break;
            // Friend invites are the only blue type.
            case 0:
                color = context.getResources().getColor(R.color.google_blue);
                holder.thumbnail.setBackgroundColor(color);

                Color.colorToHSV(color, hsv);
                hsv[1] *= 0.5;
                hsv[2] *= 0.75;

                holder.typeIcon.setBackgroundColor(Color.HSVToColor(hsv));

                ChartStyler.setDrawable(context, R.drawable.ic_feed_friend_invites, holder.thumbnail);
                break;
            // Training invites (1) and spectate invites (2) are both green and differ only in
            // drawable.
            case 1:
                color = context.getResources().getColor(R.color.google_green);
                holder.thumbnail.setBackgroundColor(color);

                Color.colorToHSV(color, hsv);
                hsv[1] *= 0.5;
                hsv[2] *= 0.75;

                holder.typeIcon.setBackgroundColor(Color.HSVToColor(hsv));

                ChartStyler.setDrawable(context, R.drawable.ic_feed_training_invites, holder.thumbnail);
                break;
            case 2:
                color = context.getResources().getColor(R.color.google_green);
                holder.thumbnail.setBackgroundColor(color);

                Color.colorToHSV(color, hsv);
                hsv[1] *= 0.5;
                hsv[2] *= 0.75;

                holder.typeIcon.setBackgroundColor(Color.HSVToColor(hsv));

                ChartStyler.setDrawable(context, R.drawable.ic_feed_spectate_invites, holder.thumbnail);
                break;
            default:
                break;
        }
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, whatever viewType is passed; the type is applied later,
        // in onBindViewHolder.
        View v = ChartStyler.inflate(parent, R.layout.adapter_entry_feed, parent, false);
        return new FeedViewHolder(v);
    }

    /**
     * When a row scrolls away, its pending tick is dropped so the self-reposting runnable stops
     * writing into a view that may be bound to another entry next. Setting the field to null makes
     * the next startCountdown create a fresh Handler.
     */
    @Override
    public void onViewRecycled(FeedViewHolder holder) {
        // stop waiting for countdowns
        if (holder.countdownHandler != null) {
            holder.countdownHandler.removeCallbacksAndMessages(null);
            holder.countdownHandler = null;
        }
    }

    /**
     * Stops the countdown of a view holder
     *
     * @param holder - the FeedViewHolder that gets updated
     */
    public final void clearCountdown(FeedViewHolder holder) {
        // Does the same work as onViewRecycled, but is called during binding for types that show
        // no live time.
        if (!(holder.countdownHandler == null)) {
            holder.countdownHandler.removeCallbacksAndMessages(null);
            holder.countdownHandler = null;
        }
    }

    /**
     * Displays the intial in the feed
     *
     * @param name   - the name to display
     * @param target - the view to put the initial into
     */
    public final void showInitial(String name, TextView target) {
        // name must not be null. Only an empty string gives "?". Otherwise the first character of
        // the uppercased name is shown, e.g. "alice" gives "A". toUpperCase uses the default
        // locale.
        if (name.isEmpty()) {
            // no name, so let's put a '?' in
            target.setText("?");
        } else {
            // put the first letter of the uppercase name in
            target.setText(name.toUpperCase().substring(0, 1));
        }
    }

    /**
     * Configures the view holder for handling an ongoing activity
     *
     * @param holder - the view holder
     * @param timestamp  - the time the activity began
     */
    public final void startCountdown(final FeedViewHolder holder, final long timestamp) {
        // we have to start counting
        long timeDifference = ServerClock.currentServerTime() - timestamp;
        holder.dateText.setText(MapUtils.formatSecondsAsHms((int) timeDifference));
        holder.dateText.setVisibility(View.VISIBLE);
        // Each holder has at most one Handler. Removing its callbacks before posting keeps a
        // single pending tick, even when the row is rebound while a tick is waiting.
        if (holder.countdownHandler == null) {
            holder.countdownHandler = new Handler(Looper.getMainLooper());
        } else {
            // no dual counting process ongoing
            holder.countdownHandler.removeCallbacksAndMessages(null);
        }
        // The runnable calls startCountdown again, which refreshes the text and posts the next
        // tick. The row therefore updates about once a second until clearCountdown or
        // onViewRecycled removes the callback. It holds the holder and timestamp from this
        // binding.
        holder.countdownHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startCountdown(holder, timestamp);
            }
        }, 1000);
    }

    //endregion Override

    //region Methods

    /**
     * Sets the entries of this adapter
     *
     * @param entries the new entries
     */
    public void setEntries(ArrayList<FeedEntry> entries) {
        // The given list itself becomes the adapter's data, and notifyDataSetChanged rebinds every
        // visible row, which restarts or clears their counters as each type requires.
        this.entries = entries;
        notifyDataSetChanged();
    }

    //endregion Methods
}
