/*
 * Lists the user's saved history entries grouped by month, and handles replies from UdpClient.
 * onResume registers for messages and onPause unregisters, so replies only arrive between the two.
 * The first onUpdate calls loadEntries, which sends a list request behind a progress session.
 * Message 12 parses records into entries and rebuilds displayItems, which the adapter shares.
 * Message 13 can open the entry detail screen, 30 and 32 remove selectedEntry, and 83 applies
 * pendingName. selectedEntry and pendingName carry state from a request to its reply.
 */
package app.performance.history;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DividerItemDecoration;

import app.dialog.ConfirmDialog;
import app.dialog.EditTextDialog;
import app.feed.HistoryAdapter;
import app.feed.HistoryItem;
import app.feed.Split;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.map.BaseFragment;
import app.tier.state.TierStateManager;
import app.udp.callback.MessageListener;
import app.ui.ClickThrottle;
import app.codec.MapUtils;

import com.privevex.R;
import com.privevex.activities.HistoryEntry_Activity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class HistoryFragment extends BaseFragment implements HistoryAdapter.HistoryListener, MessageListener
{
	public HistoryAdapter adapter;
	public TransferSession progressDialog;
	public ConfirmDialog listTask;
	public EditTextDialog updateTask;
	/**
	 * adapter.items points at this same list. It is cleared and refilled in place rather than
	 * replaced, so the adapter keeps seeing current rows.
	 */
	public ArrayList<HistoryItem> displayItems = new ArrayList<>();
	/**
	 * Parsed records in the order the replies delivered them; displayItems is always rebuilt from
	 * this list.
	 */
	public ArrayList<Split> entries = new ArrayList<>();
	/**
	 * Sent as byte 13 of each list request, using only the first byte from intToBytes. It goes up
	 * by one for each new reply page that is parsed.
	 */
	public int requestCount = 0;
	/**
	 * Cleared when a one-byte reply arrives, after which loadEntries does nothing.
	 */
	public boolean needsLoad = true;
	/**
	 * First bytes of reply pages already parsed. A repeated page is skipped, so its records are
	 * not added twice.
	 */
	public ArrayList<Integer> requestedIds = new ArrayList();
	/**
	 * Ensures onUpdate starts loading only once per fragment instance.
	 */
	public boolean loadPending = true;
	/**
	 * Entry that an outstanding request refers to. Reply handlers read it and usually clear it.
	 */
	public Split selectedEntry;
	public String pendingName;
	public Button removeButton;
	public TextView noHistoryText;

	/**
	 * Called before a new session is stored and from onPause, so at most one progress session is
	 * held.
	 */
	public final void cancelProgress()
	{
		if (this.progressDialog != null)
		{
			this.progressDialog.close();
			this.progressDialog = null;
		}
	}

	/**
	 * Puts a month header before each entry whose UTC month or year differs from the previous
	 * entry's. For times t1 and t2 in one month and t3 in the next, the list becomes header, t1,
	 * t2, header, t3. The year starts at 0, so the first entry always gets a header. Entries out
	 * of month order produce repeated headers.
	 */
	public final void rebuildDisplayList()
	{
		this.displayItems.clear();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy MMMM");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date;
		Calendar calendar;
		int i = 0;
		int i2 = 0;
		for (Split split : this.entries)
		{
			// split.time is in seconds. It is cast to long before multiplying by 1000, so the
			// milliseconds value cannot overflow int.
			date = new Date(((long) split.time) * 1000);
			calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTime(date);
			int i3 = calendar.get(Calendar.MONTH);
			int i4 = calendar.get(Calendar.YEAR);
			if (i3 != i2 || i4 != i)
			{
				this.displayItems.add(new HistoryItem(simpleDateFormat.format(date)));
				i = i4;
				i2 = i3;
			}
			this.displayItems.add(new HistoryItem(split));
		}
	}

	/**
	 * Removes the first entry that matches selectedEntry by index and ownerId, compared as values.
	 * The selection is then cleared; nothing happens if no entry is selected.
	 */
	public final void removeSelectedEntry()
	{
		if (this.selectedEntry == null)
		{
			return;
		}

		Iterator<Split> it = this.entries.iterator();
		while (it.hasNext())
		{
			Split split = it.next();

			if (split != null && split.index == this.selectedEntry.index && split.ownerId == this.selectedEntry.ownerId)
			{
				it.remove();
				break;
			}
		}

		rebuildDisplayList();
		// notify the adapter that its data changed
		adapter.notifyDataSetChanged();
		this.selectedEntry = null;
	}

	/**
	 * Sends the request for the next page of the list. Byte 0 is the first byte of intToBytes(13),
	 * bytes 1 to 12 are the tier payload, and byte 13 is requestCount. Without tier data the
	 * fragment leaves instead.
	 */
	public final void loadEntries()
	{
		byte[] bArr;
		byte[] intToBytes;
		if (!this.needsLoad)
		{
			return;
		}
		if (!TierStateManager.getInstance().hasTierData())
		{
			popBackStack();
			return;
		}
		bArr = new byte[14];
		intToBytes = MapUtils.intToBytes(13);
		bArr[0] = intToBytes[0];
		System.arraycopy(TierStateManager.getInstance().getPayload(), 0, bArr, 1, 12);
		intToBytes = MapUtils.intToBytes(this.requestCount);
		bArr[13] = intToBytes[0];
		// Closes any previous session before the field is reassigned.
		cancelProgress();
		this.progressDialog = new TransferSession(this.context, getString(R.string.manage_events_retrieve_list), bArr, 3, 1000, 1000, new ManageEventsRetrieveListTimeoutCallback(this), 0, true);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
	{
		View inflate = layoutInflater.inflate(R.layout.fragment_main_menu_personal_history, viewGroup, false);
		this.removeButton = (Button) inflate.findViewById(R.id.remove_Button);
		// The remove button's listener is wrapped in ClickThrottle.
		this.removeButton.setOnClickListener(new ClickThrottle(new HistoryToggleClickListener(this), 0));
		this.noHistoryText = (TextView) inflate.findViewById(R.id.noHistory_TextView);
		this.adapter = new HistoryAdapter(this.context, this);
		this.adapter.items = this.displayItems;
		RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.history_RecyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
		// 1 is DividerItemDecoration.VERTICAL, which suits the vertical LinearLayoutManager.
		DividerItemDecoration divider = new DividerItemDecoration(this.context, 1);
		divider.setDrawable(getResources().getDrawable(R.drawable.recycler_line_divider));
		recyclerView.addItemDecoration(divider);
		recyclerView.setAdapter(this.adapter);
		return inflate;
	}

	@Override
	public void onMessageReceived(Message message)
	{
		boolean found;
		// Case 83 reads this value from arg1 as its result flag. Case 12 overwrites it with the
		// page's first byte.
		int i = message.arg1;
		// Messages are handled only while paused is false.
		if (this.paused)
		{
			return;
		}
		switch (message.what)
		{
		case 12:
			if (this.progressDialog != null)
			{
				this.progressDialog.cancel();
			}
			byte[] byteArray = message.getData().getByteArray("rawData");
			i = MapUtils.readUnsignedByte(byteArray, 0);
			// A one-byte reply carries no records and ends loading. An empty list then shows the
			// no-history text.
			if (byteArray.length != 1)
			{
				Iterator<Integer> it = this.requestedIds.iterator();
				while (true)
				{
					if (!it.hasNext())
					{
						found = false;
						break;
					}
					if (it.next() == i)
					{
						found = true;
						break;
					}
				}
			}
			else
			{
				this.needsLoad = false;
				if (this.entries.size() == 0)
				{
					this.noHistoryText.setVisibility(View.VISIBLE);
					this.removeButton.setVisibility(View.GONE);
				}
				found = true;
			}
			if (!found)
			{
				int i2;
				// The page id is recorded before parsing. The next request that loadEntries builds
				// carries the incremented count.
				this.requestedIds.add(i);
				this.requestCount++;
				// Each record is a 4-byte ownerId, a 2-byte index, a 1-byte label length L, L
				// label bytes, and a 4-byte time, so it takes 11+L bytes. With L=5 a 17-byte reply
				// holds exactly one record after the id byte. A truncated final record is dropped
				// and earlier records are kept.
				i = 1; // offset
				while (i < byteArray.length)
				{
					Split split = new Split();
					if (i + 4 > byteArray.length)
					{
						break;
					}
					split.ownerId = MapUtils.readUnsignedIntOr(byteArray, i, 0);
					i += 4;
					if (i + 2 > byteArray.length)
					{
						break;
					}
					split.index = MapUtils.readUnsignedShort(byteArray, i);
					i += 2;
					if (i + 1 > byteArray.length)
					{
						break;
					}
					i2 = i + 1; // offset
					// The mask reads the length as 0 to 255 instead of a negative signed byte.
					int byteValue = byteArray[i] & 0xFF;
					if (i2 + byteValue > byteArray.length)
					{
						break;
					}
					split.label = MapUtils.readString(byteArray, i2, byteValue);
					i = i2 + byteValue;
					if (i + 4 > byteArray.length)
					{
						break;
					}
					split.time = MapUtils.readUnsignedIntOr(byteArray, i, 0);
					i += 4;
					this.entries.add(split);
				}
				this.rebuildDisplayList();
				// notify the adapter that its data changed
				this.adapter.notifyDataSetChanged();
			}
			if (this.progressDialog != null)
			{
				this.progressDialog.dismissDialog();
			}
			break;
		case 13:
			if (this.progressDialog != null)
			{
				this.progressDialog.cancel();
			}
			// arg1 of 0 means nothing was saved; any other value proceeds to open the entry if one
			// is still selected.
			if (message.arg1 == 0)
			{
				Toast.makeText(this.context, getString(R.string.manage_events_no_saved_data), Toast.LENGTH_LONG).show();
				this.selectedEntry = null;
			}
			else if (this.selectedEntry != null && TierStateManager.getInstance().hasTierData())
			{
				Bundle data = message.getData();
				int ceg = data.getInt("ceg");
				int cel = data.getInt("cel");
				ArrayList<Parcelable> parcel = data.getParcelableArrayList("performanceEntries");
				// The detail activity opens only when there are at least two performance entries.
				// selectedEntry is cleared on every path through this case.
				if (parcel != null && parcel.size() > 1)
				{
					Intent intent = new Intent(this.context, HistoryEntry_Activity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("ownerId", this.selectedEntry.ownerId);
					intent.putExtra("eventId", this.selectedEntry.index);
					intent.putExtra("userId", TierStateManager.getInstance().getChecksum());
					intent.putExtra("eventName", this.selectedEntry.label);
					intent.putExtra("eventStartTime", this.selectedEntry.time);
					intent.putExtra("ceg", ceg);
					intent.putExtra("cel", cel);
					intent.putExtra("performanceEntries", parcel);
					startActivity(intent);
				}
				this.selectedEntry = null;
			}
			else
			{
				this.selectedEntry = null;
			}
			if (this.progressDialog != null)
			{
				this.progressDialog.dismissDialog();
			}
			break;
		// Cases 30 and 32 are handled identically: both remove the selected entry from the list.
		case 30:
			if (this.progressDialog != null)
			{
				this.progressDialog.cancel();
			}
			this.removeSelectedEntry();
			if (this.progressDialog != null)
			{
				this.progressDialog.dismissDialog();
			}
			break;
		case 32:
			if (this.progressDialog != null)
			{
				this.progressDialog.cancel();
			}
			this.removeSelectedEntry();
			if (this.progressDialog != null)
			{
				this.progressDialog.dismissDialog();
			}
			break;
		case 83:
			if (this.progressDialog != null)
			{
				this.progressDialog.cancel();
			}
			// A result of 1 applies the new name. On failure, selectedEntry and pendingName are
			// kept.
			if (i == 1)
			{
				Toast.makeText(this.context, this.getString(R.string.history_edit_name_message_ok), Toast.LENGTH_SHORT).show();
				if (this.selectedEntry != null && this.pendingName != null)
				{
					this.selectedEntry.label = this.pendingName;
					// notify the adapter that its data changed
					this.adapter.notifyDataSetChanged();
					this.selectedEntry = null;
					this.pendingName = null;
				}
			}
			else
			{
				Toast.makeText(this.context, this.getString(R.string.history_edit_name_message_failed), Toast.LENGTH_LONG).show();
			}
			if (this.progressDialog != null)
			{
				this.progressDialog.dismissDialog();
			}
			break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (TierStateManager.getInstance().hasTierData())
		{
			long strStartChecksum = TierStateManager.getInstance().getChecksum();
			// The adapter is given the current user's checksum before replies start arriving.
			this.adapter.currentUserId = strStartChecksum;

			UdpClient.getInstance().register(this);

		}
		else
		{
			popBackStack();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Unregistering comes first, so no reply reaches the fragment while its dialogs are being
		// closed.
		UdpClient.getInstance().unregister(this);
		cancelProgress();
		if (this.listTask != null)
		{
			this.listTask.dismissSafely();
			this.listTask = null;
		}
		if (this.updateTask != null)
		{
			this.updateTask.dismissSafely();
			this.updateTask = null;
		}
	}

	@Override
	public void onUpdate()
	{
		if (this.loadPending)
		{
			this.loadPending = false;
			loadEntries();
		}
	}
}
