/*
 * Lists the user's private training events, offers the buttons that start training, and exchanges
 * packets with the server through UdpClient. loadPrivateEvents sends a 13-byte request through a
 * TransferSession, and replies reach onMessageReceived. There a case 35 reply is parsed by
 * parseEvents into privateEvents, pushed to the adapter, and followed 5 seconds later by a
 * RefreshRunnable. An event owned by the current user opens a ConfirmDialog whose
 * PrivateEventCallbacks lead back to openEventTracking or stopPrivateEvent. The stop request
 * records activeOwnerId and activeEventId, which replies 31 and 32 use to drop that entry locally.
 * Each method that sends, parses or opens tracking first checks TierStateManager for tier data and
 * pops the back stack when it is missing.
 */
package app.mainmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.dialog.ConfirmDialog;
import app.dialog.ConfirmDialog2;
import app.feed.PrivateEvent;
import app.feed.TrainingAdapter;
import app.map.BaseFragment;
import app.tier.state.TierStateManager;
import app.training.menu.TrainingMenuFragment;
import app.udp.callback.MessageListener;
import app.ui.ClickThrottle;
import tracking.EncodedTrack;

import com.privevex.R;
import com.privevex.activities.HistoryEntry_Activity;
import com.privevex.activities.Tracking_Activity;

import java.util.ArrayList;
import java.util.Iterator;

public class TrainingFragment extends BaseFragment implements TrainingAdapter.Listener, MessageListener {

	/**
	 * Feeds the RecyclerView. It is created in onCreateView, so the message and resume paths that
	 * use it expect the view to exist.
	 */
	public TrainingAdapter adapter;
	/**
	 * Container that is shown when the parsed list has events and hidden when it is empty or
	 * parsing fails.
	 */
	public LinearLayout trainingList;
	/**
	 * The current event list. It is restored in onCreate, saved in onSaveInstanceState, and
	 * replaced with a new list on each case 35 reply.
	 */
	public ArrayList<PrivateEvent> privateEvents = new ArrayList<PrivateEvent>();
	public ConfirmDialog popup;
	/**
	 * The in-flight request. It is closed and nulled by dismissProgress before each new request,
	 * so only one is held at a time.
	 */
	public TransferSession progressDialog;
	/**
	 * Main-looper handler that schedules the delayed refresh. It is created lazily in case 35 and
	 * cleared in onPause.
	 */
	public Handler handler;
	
	/**
	 * This pair identifies the event being stopped or the owned event found while parsing, and
	 * removeActiveEvent matches entries against it. Both values go back to 0 after a removal.
	 */
	public long activeOwnerId;
	public int activeEventId;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			// Restores the list written under the same key by onSaveInstanceState, so onCreateView
			// and onResume can show it before the server replies.
			privateEvents = savedInstanceState.getParcelableArrayList("privateEvents");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_menu_training, container, false);
		
		trainingList = (LinearLayout) view.findViewById(R.id.activeTraining_LinearLayout);

		//Setup the training buttons
		view.findViewById(R.id.trainOnTracks_Button).setOnClickListener(new ClickThrottle(new RestrictedRacesClickListener(this)));
		// Each button listener is wrapped in ClickThrottle before it is attached.
		view.findViewById(R.id.trainOnGPX_Button).setOnClickListener(new ClickThrottle(new GetContentClickListener(this)));
		view.findViewById(R.id.trainFree_Button).setOnClickListener(new ClickThrottle(new OpenDialogClickListener(this)));

		// Setup the list
		adapter = new TrainingAdapter(context, this);
		// Starts the adapter on the current list, which may be the restored one, so rows appear
		// without waiting for the network.
		adapter.setTrainings(privateEvents);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.activeTraining_RecyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
		dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycler_line_divider));
		recyclerView.addItemDecoration(dividerItemDecoration);
		recyclerView.setAdapter(adapter);
	        
		return view;
	}

	@Override
	public void onUpdate() {
		if (TierStateManager.getInstance().hasTierData()) {
			// With tier data present, reloads the list and shows the progress overlay
			// (showProgress true).
			loadPrivateEvents(true);
		} else {
			popBackStack();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles a picked file returned under request code 9071. Only a result of OK with a
		// non-null URI is processed.
		if (requestCode == 9071 && resultCode == Activity.RESULT_OK) {
			if (data.getData() != null) {
				EncodedTrack tra = new EncodedTrack();
				// Loading the track only checks that the file can be read. The URI itself, not the
				// parsed EncodedTrack, is what TrainingMenuFragment receives.
				if (tra.loadFromUri(context, data.getData())) {

					// Assign the extras to a bundle to pass to the fragment
					Bundle args = new Bundle();
					args.putParcelable("uri", data.getData());
					
					// Create the fragment and assign the arguments
					Fragment menuFragment = new TrainingMenuFragment();
					menuFragment.setArguments(args);
					replaceFragment(menuFragment);
				} else {
					//Show an unable to import error
					new ConfirmDialog2(
							getString(R.string.training_load_file_error),
							"",
							getString(R.string.training_load_file_error_ok),
							null).show(((AppCompatActivity) context).getSupportFragmentManager(), "GenericOkDialogFragment");
				}
			}
		}

		// Request code 10964 is the one used by both tracking launchers below, so this branch
		// handles the return from Tracking_Activity.
		if (requestCode == 10964) {

			if (data != null) {
				long ownerId = data.getLongExtra("ownerId", 0l);
				int eventId = data.getIntExtra("eventId", 0);
				String eventName = data.getStringExtra("eventName");
				long eventStartTime = data.getLongExtra("eventStartTime", 0l);
				int ceg = data.getIntExtra("ceg", 0);
				int cel = data.getIntExtra("cel", 0);
				ArrayList performanceEntries = data.getParcelableArrayListExtra("performanceEntries");

				// History opens only with two or more performance entries: 0 or 1 entries, or a
				// missing list, skip it.
				if(performanceEntries != null && performanceEntries.size() > 1) {
					Intent historyActIntent = new Intent(context, HistoryEntry_Activity.class);
					historyActIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					historyActIntent.putExtra("ownerId", ownerId);
					historyActIntent.putExtra("eventId", eventId);
					historyActIntent.putExtra("eventName", eventName);
					historyActIntent.putExtra("eventStartTime", eventStartTime);
					historyActIntent.putExtra("ceg", ceg);
					historyActIntent.putExtra("cel", cel);
					historyActIntent.putExtra("performanceEntries", performanceEntries);
					startActivity(historyActIntent);
				}
				
				// Runs whenever result data exists, whether or not the history screen was opened.
				popBackStack();
			}
		}
	}

	
	
	
	@Override
	public void onPause() {
		super.onPause();

		// Unregistering here, and re-registering in onResume, keeps replies from reaching a
		// fragment that is not in the foreground.
		UdpClient.getInstance().unregister(this);
		dismissProgress();
		dismissPopup();

		if(handler != null) {
			// Drops any pending RefreshRunnable, and nulling the field makes case 35 build a fresh
			// handler after resuming.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}
	
	public void openOwnEventTracking(PrivateEvent privateEvent) {
		// Opens the track activity with this event
		
		if (TierStateManager.getInstance().hasTierData()) {
			if (!TierStateManager.getInstance().hasTierData()) {
				popBackStack();
			}
	
			Intent trackingActIntent = new Intent(context, Tracking_Activity.class);
			trackingActIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// userType 3 marks this launch, while openEventTracking sends 4. Both wait for the
			// result under request code 10964.
			trackingActIntent.putExtra("userType", 3);
			trackingActIntent.putExtra("privateEvent", privateEvent);
			startActivityForResult(trackingActIntent, 10964);
		} else {
			popBackStack();
		}
	}
	
	
	public final void openEventTracking(PrivateEvent privateEvent) {
		// Opens the track activity with this event
		
		if (!TierStateManager.getInstance().hasTierData()) {
			popBackStack();
			return;
		}
		
		Intent trackingActIntent = new Intent(context, Tracking_Activity.class);
		trackingActIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		trackingActIntent.putExtra("userType", 4);
		trackingActIntent.putExtra("privateEvent", privateEvent);
		startActivityForResult(trackingActIntent, 10964);
	}
	
	
	/**
	 * Sends a 15-byte stop request for the given event and shows a "stopping" progress session.
	 * The reply is handled by onMessageReceived cases 31 and 32.
	 */
	public final void stopPrivateEvent(PrivateEvent privateEvent) {
		// Display an overlay while waiting for the response

		if (!TierStateManager.getInstance().hasTierData()) {
			popBackStack();
			return;
		}
		
		// Fields are cross-assigned on purpose to match removeActiveEvent. PrivateEvent's eventId
		// field is compared with the owner id and its userType field with the event id, the same
		// pairing that parseEvents uses.
		activeOwnerId = privateEvent.eventId;
		activeEventId = privateEvent.userType;
		
		
		// Layout: byte 0 is the first byte of MapUtils.intToBytes(32), bytes 1 to 12 are the tier
		// payload, and bytes 13 and 14 are the first two bytes of intToBytes(userType). That gives
		// 1 + 12 + 2 = 15 bytes.
		byte[] data = new byte[15];
		data[0] = MapUtils.intToBytes(32)[0];
		System.arraycopy(TierStateManager.getInstance().getPayload(), 0, data, 1, 12);
		System.arraycopy(MapUtils.intToBytes(privateEvent.userType), 0, data, 13, 2);

		// Closes the previous session first so the field never loses track of an open one.
		dismissProgress();
		progressDialog = new TransferSession(context, getString(R.string.training_stopping_training), data, 3, 1000L, 1000L, new TrainingTimeoutCallbackTwo(this), 0, true);
	}

	@Override
	public void onMessageReceived(Message msg) {
		// Messages that arrive while the fragment is marked paused are dropped without touching
		// the views.
		if (paused) {
			return;
		}
		
		switch (msg.what) {
			// Cases 32 and 31 run identical steps. The session is cancelled before the local
			// removal and its dialog is dismissed afterwards.
			case 32:
				if(progressDialog != null) {
					progressDialog.cancel();
				}
				
				removeActiveEvent();
				
				if(progressDialog != null) {
					progressDialog.dismissDialog();
				}
				break;

			case 31:
				if(progressDialog != null) {
					progressDialog.cancel();
				}
				
				removeActiveEvent();
				
				if(progressDialog != null) {
					progressDialog.dismissDialog();
				}
				break;
				
			case 35:
					if(progressDialog != null) {
						progressDialog.cancel();
					}
					
					// Reuses the handler and clears its queue, so at most one RefreshRunnable is
					// pending after each reply.
					if(handler == null) {
						handler = new Handler(Looper.getMainLooper());
					} else {
						handler.removeCallbacksAndMessages(null);
					}
					
					handler.postDelayed(new RefreshRunnable(this), 5000L);
					
					
					// Read the event counts from the raw buffer
					byte[] buffer = msg.getData().getByteArray("rawData");
					// Header: byte 0 is the count of the user's own events and byte 1 the count of
					// participations. Records begin at offset 2.
					int x = 0;
					int friendCount = MapUtils.readUnsignedByte(buffer, x);
					x++;
					
					int participationCount = MapUtils.readUnsignedByte(buffer, x);
					x++;
					
					//If a user has no events, don't process any data
					if (participationCount == 0 && friendCount == 0) {
						if (trainingList.getVisibility() != View.GONE) {
							trainingList.setVisibility(View.GONE);
						}

						// Clears both the stored list and the adapter so rows from an earlier
						// reply do not stay on screen.
						privateEvents = new ArrayList<PrivateEvent>();
						adapter.setTrainings(privateEvents);
						
						if (progressDialog != null) {
							progressDialog.dismissDialog();
						}
						
						break;
					}
					
					privateEvents = new ArrayList<PrivateEvent>();
					
					// Own events are parsed first so that the participation pass can skip pairs
					// already listed. The usable length comes from msg.arg1, not from the array
					// size.
					x = parseEvents(buffer, msg.arg1, x, friendCount, privateEvents, true);
					
					// The list is hidden and the adapter is not given the partial list parsed so
					// far.
					if(x == -1) {
						
						if(trainingList.getVisibility() != View.GONE) {
							trainingList.setVisibility(View.GONE);
						}
						
						if(progressDialog != null) {
							progressDialog.dismissDialog();
						}
						
						// End before we get an exception
						break;
					}

					x = parseEvents(buffer, msg.arg1, x, participationCount, privateEvents, false);
					
					if(x == -1) {
						
						if(trainingList.getVisibility() != View.GONE) {
							trainingList.setVisibility(View.GONE);
						}
						
						if(progressDialog != null) {
							progressDialog.dismissDialog();
						}

						// End before we get an exception
						break;
					}
					
					// Only a fully parsed reply reaches the adapter and makes the container
					// visible.
					adapter.setTrainings(privateEvents);
					if (trainingList.getVisibility() != View.VISIBLE) {
						trainingList.setVisibility(View.VISIBLE);
					}
					
					if (progressDialog != null) {
						progressDialog.dismissDialog();
					}

				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Shows the container only when there is something to list. An empty list leaves its
		// visibility as it was.
		if (privateEvents.size() > 0) {
			adapter.setTrainings(privateEvents);

			if (trainingList.getVisibility() != View.VISIBLE) {
				trainingList.setVisibility(View.VISIBLE);
			}
		}
		
		if (TierStateManager.getInstance().hasTierData()) {
			// Replies are received only while tier data is loaded; otherwise the fragment leaves
			// the back stack.
			UdpClient.getInstance().register(this);
		} else {
			popBackStack();
		}
	}

	public final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.close();
			progressDialog = null;
		}
	}
	
	
	public final void dismissPopup() {
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
	}


	/**
	 * Sends a 13-byte list request: the first byte of intToBytes(36), then the 12-byte tier
	 * payload. Failures go to PrivateEventLoadFailedCallback. showProgress decides whether the
	 * overlay is visible.
	 */
	public final void loadPrivateEvents(boolean showProgress) {
		if (!TierStateManager.getInstance().hasTierData()) {
			popBackStack();
			return;
		}
		
		byte[] data = new byte[13];
		data[0] = MapUtils.intToBytes(36)[0];
		System.arraycopy(TierStateManager.getInstance().getPayload(), 0, data, 1, 12);

		dismissProgress();
		progressDialog = new TransferSession(context, getString(R.string.private_event_loading), data, 3, 1000L, 1000L, new PrivateEventLoadFailedCallback(this), 0, showProgress);
	}


	// Each record: owner id (4), event id (2), name length (1) + name, start time (4), notes length (1) + notes
	public final int parseEvents(byte[] buffer, int buffersize, int startpos, int eventCount, ArrayList<PrivateEvent> eventList, boolean userEvent) {

		int x = startpos;
		
		if (!TierStateManager.getInstance().hasTierData()) {
			popBackStack();
			return -1;
		}
		
		for(int i=0; i<eventCount; i++) {
			
			// Each field's length is checked against buffersize before it is read, so a truncated
			// record stops parsing instead of reading past the data.
			if(buffersize < x + 4) {
				return -1;
			}
			
			long ownerId = MapUtils.readUnsignedIntOr(buffer, x, 0l);
			x += 4;
			
			if(buffersize < x + 2) {
				return -1;
			}
			
			int eventId = MapUtils.readUnsignedShort(buffer, x);
			x += 2;
			
			if(buffersize < x + 1) {
				return -1;
			}
			
			int nameLength = MapUtils.readUnsignedByte(buffer, x);
			x++;
			
			if(buffersize < x + nameLength) {
				return -1;
			}
			
			String name = MapUtils.readString(buffer, x, nameLength);
			x += nameLength;
			
			if(buffersize < x + 4) {
				return -1;
			}
			
			long eventStart = MapUtils.readUnsignedIntOr(buffer, x, 0l);
			x += 4;
			
			if(buffersize < x + 1) {
				return -1;
			}
			
			int notesLength = MapUtils.readUnsignedByte(buffer, x);
			x++;
			
			String notes = "";
			// With a notes length of 0, no read is made and notes stays an empty string. The
			// offset still advances by notesLength.
			if (notesLength > 0) {
				if(buffersize < x + notesLength) {
					return -1;
				}

				notes = MapUtils.readString(buffer, x, notesLength);
			}
			x += notesLength;
			
			// A participation is added only if no entry already holds the same owner and event
			// pair, so an event listed among the user's own is not shown twice.
			if (!userEvent) {
				
				boolean alreadyOwner = false;
				for (PrivateEvent track : eventList) {
					if (track.eventId == ownerId && track.userType == eventId) {
						alreadyOwner = true;
						break;
					}
				}
				
				if (!alreadyOwner) {
					eventList.add(new PrivateEvent(ownerId, eventId, name, eventStart, notes, false));
				}
				
			} else {
				PrivateEvent privateEvent = new PrivateEvent(ownerId, eventId, name, eventStart, notes, true);
				eventList.add(privateEvent);
				
				// An own event whose owner id equals the tier checksum triggers the
				// continue-or-stop prompt, and its ids are stored as the active pair.
				if(ownerId == TierStateManager.getInstance().getChecksum()) {
					activeOwnerId = ownerId;
					activeEventId = eventId;
					// Need to process this user event
					handler.removeCallbacksAndMessages(null);
					// If several records match, each replaces the previous prompt, leaving only
					// the last one open.
					dismissPopup();
					
					popup = new ConfirmDialog();
					((ConfirmDialog) popup).configure(
							getString(R.string.training_owns_event_title),
							getString(R.string.training_owns_event_description),
							getString(R.string.training_owns_event_continue),
							getString(R.string.training_owns_event_stop),
							new PrivateEventCallbacks(this, privateEvent));
					popup.show(((AppCompatActivity) context).getSupportFragmentManager(), "GenericBinaryPopupFragment");
				}
			}
		}
		
		return x;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("privateEvents", privateEvents);
	}


	/**
	 * Removes the first entry whose eventId equals activeOwnerId and whose userType equals
	 * activeEventId, then refreshes the adapter. The active pair is reset to 0 whether or not a
	 * match was found.
	 */
	public final void removeActiveEvent() {

		// Remove it locally
		Iterator<PrivateEvent> it = privateEvents.iterator();
		while (it.hasNext()) {
			PrivateEvent track = it.next();
			if (track.eventId == activeOwnerId && track.userType == activeEventId) {
				it.remove();
				adapter.setTrainings(privateEvents);
				break;
			}
		}

		activeOwnerId = 0;
		activeEventId = 0;
	}
	
	
}
