/*
 * Searches a remote track catalogue page by page, lists the results, and opens, exports or trains
 * on a chosen track. searchTracks packs the country and filter values into a request sent through
 * a TransferSession. onMessageReceived, which this fragment gets from UdpClient between onResume
 * and onPause, parses each returned page into tracks, keeps the result bound and updates the
 * no-match views. Choosing a track goes through openTrackAction, which serves the path from the
 * Room cache or falls back to requestPathData. The path then reaches onPathReceived, which acts on
 * the mode and selectedTrack set beforehand. At most one request is in flight, because each new
 * TransferSession is created only after cancelPendingRequest closes the previous one.
 */
package app.tracks.menu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import app.feed.Track;
import app.feed.TrackAdapter;
import app.dialog.BaseDialogFragment;
import app.dialog.ConfirmDialog;
import app.dialog.FilterDialog;
import app.dialog.ThreeButtonDialog;
import app.performance.history.StravaAccountFragment;
import app.map2.OfflineRegionsCallback;
import app.map.BaseFragment;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.udp.callback.MessageListener;
import app.training.menu.TrainingMenuFragment;
import app.codec.MapUtils;
import app.ads.AdsManager;
import app.ui.ClickThrottle;
import app.cache.CacheDatabase;
import app.cache.dao.RaceTrackDao;
import app.cache.dao.TrackDao;
import app.model.records.BinaryRecord;
import app.model.records.TimedBlob;
import app.tier.state.TierStateManager;
import app.tier.state.TierState;
import tracking.EncodedTrack;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.privevex.R;
import com.privevex.activities.TrackInfo_Activity;
import com.privevex.content_providers.GPX_ContentProvider;
import com.privevex.room.Cache_Room;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class TracksSearchFragment extends BaseFragment implements MessageListener
{
	/**
	 * Mode meaning no track action is waiting; onPathReceived does nothing with a path while mode
	 * is NONE.
	 */
	public static final int NONE = 0;
	
	/**
	 * Actions a path can be fetched for: BROWSE opens the info screen, EXPORT offers GPX or
	 * offline storage, and TRAIN opens training. onPathReceived resets mode to NONE as soon as it
	 * handles one of them.
	 */
	private static final int BROWSE       = 1;
	private static final int EXPORT       = 2;
	private static final int TRAIN        = 3;
	
	public int mode = NONE;
	
	/**
	 * Track whose path is awaited; set by openTrackAction and cleared once its action finishes. A
	 * path response that arrives while it is null is dropped.
	 */
	public Track   selectedTrack = null;
	/**
	 * Decoded points kept between the export dialog and its GpxShareCallback buttons.
	 */
	public EncodedTrack gpxData = null;
	
	/**
	 * Recomputed on each searchTracks call. It is true when every filter equals its default, which
	 * selects the short 4-byte request and the country-wide no-match message.
	 */
	public boolean defaultFilters = true;
	/**
	 * Two-character code sent with each search and stamped on parsed tracks as their description;
	 * it starts as two spaces and is looked up again from the spinner on every search.
	 */
	public String countryCode = "  ";
	
	/**
	 * Filter bounds: level, difficulty and scale run 0 to 4, surface, terrain and rating run 0 to
	 * 8, and the remaining minimums start at 1. These initial values are exactly the defaults
	 * searchTracks compares against.
	 */
	public int filterMinLevel = 0;
	public int filterMaxLevel = 4;
	public int filterMinDifficulty = 0;
	public int filterMaxDifficulty = 4;
	public int filterMinScale = 0;
	public int filterMaxScale = 4;
	public int filterMinSurface = 0;
	public int filterMaxSurface = 8;
	public int filterMinTerrain = 0;
	public int filterMaxTerrain = 8;
	public int filterMinRating = 0;
	public int filterMaxRating = 8;
	public int filterMinLength = 1;
	public int filterMinClimb = 1;
	public int filterMinWeather = 1;
	public int filterMinTime = 1;
	public int filterMinSpeed = 1;
	public int filterMinPace = 1;
	public int filterMinCadence = 1;
	public int filterMinPower = 1;
	public int filterMinHeart = 1;
	public int filterMinAge = 1;
	public int filterMinWind = 1;
	public int filterMinTemp = 1;
	public int filterMinHumidity = 1;
	
	/**
	 * Upper bound on the page indexes that may be requested; resetResults sets it to 255, and a
	 * response without a page carries the real count.
	 */
	public int totalResults = 0;
	/**
	 * Page numbers whose rows are already in tracks, so a repeated page is neither requested nor
	 * appended again.
	 */
	public ArrayList<Integer> loadedIds = new ArrayList<Integer>();
	/**
	 * Read from the fragment arguments; it forces a non-default filter and hides the add-track
	 * button.
	 */
	public boolean restrictToRaces;
	/**
	 * The single in-flight request; every new request closes it first.
	 */
	public TransferSession pendingRequest;
	/**
	 * Indeterminate dialog shown while offline regions are listed; dismissProgress clears it.
	 */
	public ProgressDialog progressDialog;
	
	public TrackAdapter adapter;
	public ArrayList<Track> tracks = new ArrayList<>();
	
	public Spinner countrySpinner;
	/**
	 * Index last acted on; the spinner listener compares against it, so only a real change resets
	 * the search.
	 */
	public int     selectedCountryIndex;
	
	/**
	 * Popups are kept so onPause, onPathReceived and showLoginPrompt can dismiss an open one
	 * before anything else.
	 */
	public FilterDialog detailsPopup;
	public ConfirmDialog loginPopup;
	public ThreeButtonDialog trackPopup;
	
	public TextView noMatchText;
	public TextView noMatchCountryText;
	public Button addTrackButton;
	
	public com.google.android.gms.ads.AdView adView;
	
	/**
	 * Records the action and track, then serves the path from the local cache when it can,
	 * otherwise asks the server through requestPathData. A cache exception is reported to
	 * Crashlytics and treated as a miss, so the path is fetched again.
	 */
	public static void openTrackAction(TracksSearchFragment fragment, int mode, Track track)
   {
      fragment.mode = mode;
      fragment.selectedTrack = track;

      Cache_Room cacheDb = CacheDatabase.getDatabase( fragment.context.getApplicationContext() );
      if (track.isRace)
      {
         BinaryRecord blob = null;

         try
         {
            // Expired race paths are purged before the lookup, so an entry past its age limit is
            // not returned.
            RaceTrackDao raceDao = cacheDb.trackDao();
            // Cached paths expire after 180 days.
            long expiry = System.currentTimeMillis() - 6L * 30L * 24L * 60L * 60L * 1000L;
            raceDao.deleteBefore(expiry);
         }
         catch (Exception e)
         {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
         }

         try
         {
            RaceTrackDao raceDao = cacheDb.trackDao();
            // Race ids fit an int because the race flag bit was cleared when the page was parsed.
            blob = raceDao.findByRaceId((int)track.id);
         }
         catch (Exception e)
         {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
         }

         if (blob != null)
            fragment.onPathReceived(blob.payload);
         else
            fragment.requestPathData();
      }
      else
      {
         // Ordinary tracks are looked up first and, on a hit, get their timestamp refreshed. Paths
         // in use therefore keep renewing their 180-day window, while race entries age from the
         // time they were inserted.
         TimedBlob blob = null;

         try
         {
            TrackDao trackDao = cacheDb.raceDao();
            blob = trackDao.findById(track.id);
         }
         catch (Exception e)
         {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
         }

         if (blob != null)
         {
            blob.timeMillis = System.currentTimeMillis();

            try
            {
               TrackDao trackDao = cacheDb.raceDao();
               trackDao.update(blob);
               // The purge runs after the refresh, so the entry just touched survives it.
               trackDao = cacheDb.raceDao();
               long expiry = System.currentTimeMillis() - 6L * 30L * 24L * 60L * 60L * 1000L;
               trackDao.deleteBefore(expiry);
            }
            catch (Exception e)
            {
               com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }

            fragment.onPathReceived(blob.payload);
         }
         else
            fragment.requestPathData();
      }
   }
	@Override
	public void onMessageReceived(Message msg)
	{
      // Responses arriving while paused are dropped; paused is inherited from BaseFragment.
      if(paused) return;

	   TransferSession pendingReq;
	   switch(msg.what)
      {
         // Search response: arg1 above 0 means a page of rows whose number is arg2; otherwise arg2
         // is the total used as totalResults.
         case 55:
            pendingReq = pendingRequest;
            if(pendingReq!=null) pendingReq.cancel();
            if(msg.arg1>0)
            {
               Bundle data = msg.getData();
               int bundleNumber = msg.arg2;
               
               boolean add = true;
               // A page already listed is skipped, so a repeated response does not duplicate rows.
               for(Integer id : loadedIds) if(id==bundleNumber) add = false;
               if(add) loadedIds.add(bundleNumber);
               if(add)
               {
                  int i = 0;
                  byte[] uncompressedData = data.getByteArray("bundleData");
                  // Records are packed back to back, at most 10 per page: a 4-byte id, a 1-byte
                  // name length, the name, a 3-byte distance, a 2-byte ascent and a 2-byte
                  // descent. For example, a 5-byte name makes a 17-byte record. Parsing stops at
                  // the first field that would run past the buffer, and that partial record is
                  // dropped.
                  for(int count = 0; count<10; count++)
                  {
                     Track track = new Track();
                     // Every parsed track is tagged with the country code of the latest search.
                     track.description = countryCode;
                     track.type = 0;
                     track.timestamp = 0;
                     track.altitude = 0;
                     
                     int nameLen;
                     if(i+4>uncompressedData.length) break;
                     // The id is read as unsigned 32 bits, then the top bit is moved into isRace;
                     // 0x80000005 becomes race 5.
                     track.id = MapUtils.readUnsignedIntOr(uncompressedData, i, 0L);
                     // The top bit of the id marks a race.
                     if((track.id&0x80000000L)==0x80000000L)
                     {
                        track.isRace = true;
                        track.id&=0x7FFFFFFFL;
                     }
                     else
                     {
                        track.isRace = false;
                     }
                     i+=4;
                     if(i+1>uncompressedData.length) break;
                     nameLen = MapUtils.readUnsignedByte(uncompressedData, i);
                     i++;
                     // A name length above 48 ends the page, and the rest of the buffer is
                     // ignored.
                     if(nameLen>48) break;
                     if(i+nameLen>uncompressedData.length) break;
                     track.name = MapUtils.readString(uncompressedData, i, nameLen);
                     i+=nameLen;
                     if(i+3>uncompressedData.length) break;
                     track.distance = MapUtils.readUnsignedInt24(uncompressedData, i);
                     i+=3;
                     if(i+2>uncompressedData.length) break;
                     track.ascent = MapUtils.readUnsignedShort(uncompressedData, i);
                     i+=2;
                     if(i+2>uncompressedData.length) break;
                     track.descent = MapUtils.readUnsignedShort(uncompressedData, i);
                     i+=2;
                     
                     tracks.add(track);
                  }
                  
                  this.adapter.notifyDataSetChanged();
               }
            }
            else
            {
               totalResults = msg.arg2;
            }
            // Zero results clears the list; which message shows depends on whether filters were in
            // use.
            if(totalResults==0)
            {
               tracks.clear();
               this.adapter.notifyDataSetChanged();
               
               // With default filters nothing at all matched in the country, so the add-track
               // button is offered, except in race-only mode.
               if(defaultFilters)
               {
                  noMatchText.setVisibility(View.GONE);
                  noMatchCountryText.setVisibility(View.VISIBLE);
                  if(!restrictToRaces) addTrackButton.setVisibility(View.VISIBLE);
               }
               else
               {
                  noMatchText.setVisibility(View.VISIBLE);
                  noMatchCountryText.setVisibility(View.GONE);
                  addTrackButton.setVisibility(View.GONE);
               }
            }
            else
            {
               noMatchText.setVisibility(View.GONE);
               noMatchCountryText.setVisibility(View.GONE);
               addTrackButton.setVisibility(View.GONE);
            }

            // The session was cancelled on arrival; its dialog is dismissed only after the views
            // are updated.
            pendingReq = pendingRequest;
            if(pendingReq!=null) pendingReq.dismissDialog();
         break;
         
         // Path response; arg1 of 0 means the server has no path for the track.
         case 58:
            pendingReq = pendingRequest;
            if(pendingReq!=null) pendingReq.cancel();
            if(msg.arg1!=0)
            {
               // If the selection was cleared in the meantime, the response is discarded.
               if(selectedTrack!=null)
               {
                  Bundle data = msg.getData();
                  int dimension = data.getInt("uncompressedSize");
                  byte[] compressedData = data.getByteArray("compressedData");
                  byte[] uncompressedData = null;
                  boolean success = false;
                  // Deflate cannot expand data by more than about 1032 times its compressed size.
                  if(compressedData!=null && dimension>=0 && dimension<=compressedData.length*1032L)
                  {
                     // The buffer is allocated only after the bound check; for example, 100
                     // compressed bytes admit at most 103,200. The long product keeps the check
                     // from overflowing int, and a negative size fails without allocating. success
                     // is whatever inflatesToLength returns for this exact length.
                     uncompressedData = new byte[dimension];
                     success = MapUtils.inflatesToLength(compressedData, uncompressedData);
                  }
                  if(success)
                  {
                     Cache_Room cacheDb = CacheDatabase.getDatabase( context.getApplicationContext() );
                     
                     // The inflated path is cached in the store for its track kind before it is
                     // handed on, so the next openTrackAction for this id is served locally.
                     if(selectedTrack.isRace)
                     {
                        BinaryRecord blob = new BinaryRecord((int)selectedTrack.id, uncompressedData, System.currentTimeMillis());

                        try
                        {
                           RaceTrackDao raceDao = cacheDb.trackDao();
                           raceDao.insert(blob);
                        }
                        catch (Exception e)
                        {
                           com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                        }
                     }
                     else
                     {
                        TimedBlob blob = new TimedBlob( selectedTrack.id, uncompressedData, System.currentTimeMillis() );

                        try
                        {
                           TrackDao trackDao = cacheDb.raceDao();
                           trackDao.insert(blob);
                        }
                        catch (Exception e)
                        {
                           com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                        }
                     }
                     onPathReceived(uncompressedData);
                  }
                  else
                  {
                     Toast.makeText(this.context, getString(R.string.path_loading_failed), Toast.LENGTH_SHORT).show();
                  }
               }
            }
            else
            {
               Toast.makeText(this.context, getString(R.string.no_path_for_this_event), Toast.LENGTH_SHORT).show();
            }

            pendingReq = pendingRequest;
            if(pendingReq!=null) pendingReq.dismissDialog();
         break;
         
         // arg1 carries a tile limit. A non-cancelable progress dialog opens while Mapbox lists
         // the offline regions, and TileCountListener receives them together with that limit.
         case 77:
            pendingReq = pendingRequest;
            if(pendingReq!=null) pendingReq.cancel();
            final int maxTiles = msg.arg1;
            
            dismissProgress();
            progressDialog = new ProgressDialog(this.context, R.style.muvn_dialog_theme);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            
            TileCountListener listener = new TileCountListener(this, maxTiles);
            OfflineManager.getInstance(this.context).listOfflineRegions(new OfflineRegionsCallback(listener));
            
            pendingReq = pendingRequest;
            if(pendingReq!=null) pendingReq.dismissDialog();
         break;
            
         // Only closes the pending session; no views or dialogs are touched.
         case 78:
            pendingReq = pendingRequest;
            if(pendingReq!=null) pendingReq.close();
         break;
      }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savInsInst)
	{
		// getArguments() must be non-null. Race-only mode raises filterMinHumidity from its
		// default of 1 to 2, which makes defaultFilters false, so every search sends the full
		// 29-byte filter request.
		restrictToRaces = getArguments().getBoolean("restrictToRaces");
      if(restrictToRaces) filterMinHumidity = 2;
		View view = inflater.inflate(R.layout.fragment_initialization_task_tracks_search, container, false);
		
		this.noMatchText = (TextView)view.findViewById(R.id.noMatch_TextView);
		this.noMatchCountryText = (TextView)view.findViewById(R.id.noMatchCountry_TextView);
		this.addTrackButton = (Button)view.findViewById(R.id.addTrack_Button);
		this.addTrackButton.setOnClickListener( new ClickThrottle( new SearchClickListener(this) ) );
		
		EditText editText = (EditText)view.findViewById(R.id.search_EditText);
		editText.setFilters( new InputFilter[] { AlphanumericInputFilter.INSTANCE } );
		editText.setOnEditorActionListener( new SearchEditorActionListener(this) );
		
		view.findViewById(R.id.filter_Button).setOnClickListener( new ClickThrottle( new FilterClickListener(this) ) );

		this.countrySpinner = (Spinner)view.findViewById(R.id.country_Spinner);
		// Builds the country list from every available locale, deduplicated by display name, and
		// remembers the name whose code matches the device locale's country.
		Locale[] locales = Locale.getAvailableLocales();
		ArrayList<String> countries = new ArrayList<String>();
		String country = this.getResources().getConfiguration().locale.getCountry();
		String selectedCountry = "";
		for(Locale locale : locales)
		{
			String displayCountry = locale.getDisplayCountry().trim();
			if(!displayCountry.isEmpty() && !countries.contains(displayCountry))
			{
			   countries.add(displayCountry);
			   if(locale.getCountry().equals(country)) selectedCountry = displayCountry;
			}
		}
		String[] values = new String[countries.size()];
		Collator collator = Collator.getInstance();
		// PRIMARY strength makes the sort ignore case and accents, so accented names sort beside
		// their plain forms.
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(countries, (a, b) -> collator.compare(a, b));
		for(int i = 0; i<countries.size(); i++) values[i] = countries.get(i);
		this.countrySpinner.setAdapter( new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, values) );
		// If the device country is not found, selectedCountryIndex stays 0, which matches the
		// spinner's default first item.
		for(int i = 0; i<countries.size(); i++)
		{
			if(values[i].equals(selectedCountry))
			{
				this.selectedCountryIndex = i;
				this.countrySpinner.setSelection(i);
				break;
			}
		}
		// The listener is attached after the initial selection and compares against
		// selectedCountryIndex, so the spinner's first callback does not reset anything; only a
		// real change restarts the search at page 0.
		this.countrySpinner.setOnItemSelectedListener(
		   new AdapterView.OnItemSelectedListener()
		   {
			   @Override
			   public void onItemSelected(AdapterView<?> parent, View view, int index, long itemId)
			   {
				   if(index!=selectedCountryIndex)
				   {
					   selectedCountryIndex = index;
					   resetResults();
				   }
				}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		   }
		);
		
		RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.tracks_RecyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
		DividerItemDecoration divider = new DividerItemDecoration(this.context, LinearLayoutManager.VERTICAL);
		divider.setDrawable( this.getResources().getDrawable(R.drawable.recycler_line_divider) );
		recyclerView.addItemDecoration(divider);
		
		// Each item button routes through openTrackAction with its own mode. onLoadMore requests
		// the next page only below totalResults and returns false to mark the end of the list.
		this.adapter = new TrackAdapter(this.tracks, 1, new TrackAdapter.Listener()
		{
         @Override
         public void onInfo(Track track)
         {
            openTrackAction(TracksSearchFragment.this, BROWSE, track);
         }

         @Override
         public boolean onLoadMore(int nextPageIndex)
         {
            if(nextPageIndex<totalResults) searchTracks(nextPageIndex);
            else return false;
            return true;
         }

         @Override
         public void onDownload(Track track)
         {
            openTrackAction(TracksSearchFragment.this, EXPORT, track);
         }

         @Override
         public void onSelect(Track track)
         {
            openTrackAction(TracksSearchFragment.this, TRAIN, track);
         }
      });
		recyclerView.setAdapter(this.adapter);
		
		// A banner is shown only when the tier state reports expiry; otherwise adView stays null,
		// which the lifecycle methods check.
		if(TierState.getInstance().isExpired() )
		{
			LinearLayout adLayout = (LinearLayout)view.findViewById(R.id.adPlaceHolder);
			adLayout.setVisibility(View.VISIBLE);
			this.adView = AdsManager.getInstance(this.context.getApplicationContext()).createBanner(
			   this.context.getApplicationContext(),
			   adLayout, "ca-app-pub-0000000000000000/0000000000"
			);
		}
		
		return view;
	}
   @Override
   public void onDestroy()
   {
      if(this.adView!=null) this.adView.destroy();
      super.onDestroy();
   }
   @Override
   public void onUpdate()
   {
      // Any update from BaseFragment restarts the search at page 0 with the current filters and
      // country.
      resetResults();
   }
	/**
	 * Undoes what onResume sets up: stops listening, closes the request and dismisses every popup and
	 * the progress dialog.
	 */
	@Override
	public void onPause()
	{
      super.onPause();
      UdpClient.getInstance().unregister(this);
      cancelPendingRequest();
      BaseDialogFragment popup = detailsPopup;
      if(popup!=null)
      {
         popup.dismiss();
         detailsPopup = null;
      }
      popup = loginPopup;
      if(popup!=null)
      {
         popup.dismiss();
         loginPopup = null;
      }
      popup = trackPopup;
      if(popup!=null)
      {
         popup.dismiss();
         trackPopup = null;
      }
      dismissProgress();
		if(this.adView!=null) this.adView.pause();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Registering lets onMessageReceived receive the responses to this fragment's requests.
		UdpClient.getInstance().register(this);
		if(this.adView!=null) this.adView.resume();
	}
	
   /**
    * Closes and forgets the in-flight session; does nothing when none is pending.
    */
   public final void cancelPendingRequest()
   {
      TransferSession request = pendingRequest;
      if(request!=null)
      {
         request.close();
         pendingRequest = null;
      }
   }
	/**
	 * Acts on a path according to mode, setting mode to NONE first, so a second delivery for the
	 * same selection falls through the switch and is ignored.
	 */
	public final void onPathReceived(byte[] payload)
	{
			switch(mode)
			{
				case BROWSE:
					mode = NONE;
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(context, TrackInfo_Activity.class);
					// The info screen gets only the track fields, not the path bytes; the keys ceg
					// and cel carry ascent and descent.
					intent.putExtra("isRace", selectedTrack.isRace);
					intent.putExtra("id", selectedTrack.id);
					intent.putExtra("name", selectedTrack.name);
					intent.putExtra("distance", selectedTrack.distance);
					intent.putExtra("ceg", selectedTrack.ascent);
					intent.putExtra("cel", selectedTrack.descent);
					startActivity(intent);
					selectedTrack = null;
				break;
				
				case EXPORT:
					mode = NONE;
		         // selectedTrack stays set after a good decode, so the dialog callbacks can use it
		         // together with gpxData; a decode failure clears selectedTrack instead.
		         gpxData = new EncodedTrack();
		         if(gpxData.decode(payload))
		         {
                  // Any earlier export dialog is dismissed, so trackPopup holds at most one open
                  // dialog.
                  BaseDialogFragment popup = trackPopup;
                  if(popup!=null)
                  {
                     popup.dismiss();
                     trackPopup = null;
                  }
                  trackPopup = new ThreeButtonDialog();
		            ThreeButtonDialog.ButtonListener listener = new GpxShareCallback();
		            trackPopup.title = "GPX or Offline?";
		            trackPopup.message = "Do you want to download the GPX file or do you want to store the track's map area to be available when your Internet connection fails?";
		            trackPopup.positiveText = "GPX";
		            trackPopup.neutralText = "Cancel";
		            trackPopup.negativeText = "Offline";
		            trackPopup.callback = listener;
		            trackPopup.show( ((AppCompatActivity)TracksSearchFragment.this.context).getSupportFragmentManager(), "GenericTernaryPopupFragment" );
		         }
		         else
		         {
                  Toast.makeText(TracksSearchFragment.this.context, getString(R.string.path_loading_failed), Toast.LENGTH_SHORT).show();
                  selectedTrack = null;
		         }
				break;
				
				case TRAIN:
					mode = NONE;
					// Training needs tier data; without it the login prompt appears. The selection
					// is dropped in both cases.
					if(TierStateManager.getInstance().hasTierData())
               {
						Fragment fragment = new TrainingMenuFragment();
						Bundle arguments = new Bundle();
						arguments.putParcelable("track", selectedTrack);
						fragment.setArguments(arguments);
						replaceFragment(fragment);
					}
					else
               {
						this.showLoginPrompt();
					}
		         selectedTrack = null;
				break;
			}
	}
	
	/**
	 * Handles the export dialog's buttons using the selectedTrack and gpxData left set by
	 * onPathReceived.
	 */
	private class GpxShareCallback implements ThreeButtonDialog.ButtonListener {

      @Override
      public void onConfirm()
      {
         // GPX text is built from the decoded points with the current time, saved under the track
         // name through the content provider, and offered through a share chooser.
         String gpx = MapUtils.buildGpx(context, selectedTrack.name, System.currentTimeMillis(), gpxData.points);
         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("*/*");
         
         // On API 21 and later the share opens as a new document; older versions get the
         // deprecated clear-when-task-reset flag.
         if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
         else
         {
            @SuppressWarnings("deprecation")
            int flag = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
            intent.addFlags(flag);
         }
         
         // The provider instance is created here if none exists yet.
         if(GPX_ContentProvider.instance==null) GPX_ContentProvider.instance = new GPX_ContentProvider();
         Uri uri = GPX_ContentProvider.instance.saveGpx(gpx, selectedTrack.name+".gpx");
         intent.putExtra( Intent.EXTRA_STREAM, uri );
         startActivity( Intent.createChooser(intent, getString(R.string.performance_share_chooser_title)) );
         
         selectedTrack = null;
         gpxData = null;
      }
      
      /**
       * Sends a 13-byte request made of one type byte and the first 12 bytes of the tier payload,
       * which must hold at least 12 bytes or arraycopy throws. Without tier data the login prompt
       * appears instead.
       */
      @Override
      public void onCancel()
      {
         if(TierStateManager.getInstance().hasTierData())
         {
            byte[] data = new byte[13];
            data[0] = MapUtils.intToBytes(83)[0];
               
            byte[] payload = TierStateManager.getInstance().getPayload();
            System.arraycopy(payload, 0, data, 1, 12);

            cancelPendingRequest();
            TransferSession request = new TransferSession(context, getString(R.string.fragment_main_menu_search_tracks_request_used_tiles_requesting), data,
                  3, 1000L, 1000L, new SearchFailureListener(TracksSearchFragment.this), 0, true);
            pendingRequest = request;
         }
         else
         {
            showLoginPrompt();
         }
      }
      
      @Override
      public void onNeutral()
      {
         // Clearing both drops the export, so a later path delivery starts from a fresh selection.
         selectedTrack = null;
         gpxData = null;
      }
   }
   public final void dismissProgress()
   {
      if(this.progressDialog!=null)
      {
         this.progressDialog.dismiss();
         this.progressDialog = null;
      }
   }
   /**
    * Restarts paging: forgets loaded pages, clears the list and sets totalResults to 255 so that
    * page 0 and later pages pass the bound until the server reports the real count. The adapter is
    * not notified here; the next search response does that.
    */
   public final void resetResults()
   {
      loadedIds.clear();
      loadedIds = new ArrayList<Integer>();
      totalResults = 255;
      tracks.clear();
      searchTracks(0);
   }
   /**
    * A page is requested only if it is 0 or below totalResults, below 255, and not yet received. A
    * page counts as received only when its response arrives, so two calls for the same page before
    * then both send a request.
    */
   public final void searchTracks(int page)
   {
      if((page==0 || page<totalResults) && page<255)
      {
         for(Integer id : loadedIds) if(id==page) return;
         
         defaultFilters = filterMinLevel==0 && filterMaxLevel==4 && filterMinDifficulty==0 && filterMaxDifficulty==4
               && filterMinScale==0 && filterMaxScale==4 && filterMinSurface==0 && filterMaxSurface==8
               && filterMinTerrain==0 && filterMaxTerrain==8 && filterMinRating==0 && filterMaxRating==8
               && filterMinLength==1 && filterMinClimb==1 && filterMinWeather==1 && filterMinTime==1
               && filterMinSpeed==1 && filterMinPace==1 && filterMinCadence==1 && filterMinPower==1
               && filterMinHeart==1 && filterMinAge==1 && filterMinWind==1 && filterMinTemp==1 && filterMinHumidity==1;
         // Request: type, page, country code and, unless all filters are at their defaults, the filter values.
         byte[] data = defaultFilters ? new byte[4] : new byte[29];
         // Each field is a single byte; only element 0 of each MapUtils encoding is kept.
         data[0] = MapUtils.intToBytes(61)[0];
         data[1] = MapUtils.intToBytes(page)[0];
         // The spinner shows display names, so the code is recovered from the first locale whose
         // display country matches; if none matches, countryCode keeps its previous value.
         for(Locale locale : Locale.getAvailableLocales())
         {
            if(locale.getDisplayCountry().trim().equals(countrySpinner.getSelectedItem().toString()))
            {
               countryCode = locale.getCountry();
               break;
            }
         }
         // A code that is not two characters long, such as a three-digit region code, is replaced
         // by a fixed fallback code.
         if(countryCode.length()==2) System.arraycopy(MapUtils.stringToBytes(countryCode), 0, data, 2, 2);
         else System.arraycopy(MapUtils.stringToBytes("PT"), 0, data, 2, 2);
         if(!defaultFilters)
         {
            // Level, difficulty and scale run 0 to 4 and are stretched onto a byte range by 63.75:
            // 2 gives 127 after truncation and 4 gives 255. The other filters are sent unscaled.
            data[4] = MapUtils.intToBytes((int)(filterMinDifficulty*63.75))[0];
            data[5] = MapUtils.intToBytes((int)(filterMaxDifficulty*63.75))[0];
            data[6] = MapUtils.intToBytes((int)(filterMinLevel*63.75))[0];
            data[7] = MapUtils.intToBytes((int)(filterMaxLevel*63.75))[0];
            data[8] = MapUtils.intToBytes((int)(filterMinScale*63.75))[0];
            data[9] = MapUtils.intToBytes((int)(filterMaxScale*63.75))[0];
            data[10] = MapUtils.intToBytes(filterMinSurface)[0];
            data[11] = MapUtils.intToBytes(filterMaxSurface)[0];
            data[12] = MapUtils.intToBytes(filterMinTerrain)[0];
            data[13] = MapUtils.intToBytes(filterMaxTerrain)[0];
            data[14] = MapUtils.intToBytes(filterMinRating)[0];
            data[15] = MapUtils.intToBytes(filterMaxRating)[0];
            data[16] = MapUtils.intToBytes(filterMinLength)[0];
            data[17] = MapUtils.intToBytes(filterMinClimb)[0];
            data[18] = MapUtils.intToBytes(filterMinWeather)[0];
            data[19] = MapUtils.intToBytes(filterMinTime)[0];
            data[20] = MapUtils.intToBytes(filterMinSpeed)[0];
            data[21] = MapUtils.intToBytes(filterMinPace)[0];
            data[22] = MapUtils.intToBytes(filterMinCadence)[0];
            data[23] = MapUtils.intToBytes(filterMinPower)[0];
            data[24] = MapUtils.intToBytes(filterMinHeart)[0];
            data[25] = MapUtils.intToBytes(filterMinAge)[0];
            data[26] = MapUtils.intToBytes(filterMinWind)[0];
            data[27] = MapUtils.intToBytes(filterMinTemp)[0];
            data[28] = MapUtils.intToBytes(filterMinHumidity)[0];
         }
         cancelPendingRequest();
         pendingRequest = new TransferSession(context, getString(R.string.tracks_searching), data, 3, 1500L, 1000L, new TrackSearchFailureListener(this), 0, true);
      }
   }
   /**
    * Asks for the selected track's path with one type byte and four bytes taken from the start of
    * the id's long encoding; selectedTrack must be set. The progress listener shows a failure
    * toast whatever code it receives.
    */
   public final void requestPathData()
   {
      byte[] data = new byte[5];
      data[0] = MapUtils.intToBytes(65)[0];
      System.arraycopy(MapUtils.longToBytes(selectedTrack.getId()), 0, data, 1, 4);
      cancelPendingRequest();
      pendingRequest = TransferSession.startQueued(context, getString(R.string.path_loading_title), data, 1, 1500L, 1500L, new TransferSession.ProgressListener()
      {
         @Override
         public void onProgress(int code)
         {
            Toast.makeText(context, getString(R.string.path_loading_failed), Toast.LENGTH_SHORT).show();
         }
      }, 0, true, new Handler(Looper.getMainLooper()) );
   }
   /**
    * Replaces any open login prompt with a new one. Confirming swaps in StravaAccountFragment,
    * declining does nothing, and the host context must be an AppCompatActivity.
    */
   public final void showLoginPrompt()
   {
      BaseDialogFragment popup = loginPopup;
      if(popup!=null)
      {
         popup.dismiss();
         loginPopup = null;
      }
      loginPopup = new ConfirmDialog();
      loginPopup.configure(getString(R.string.need_to_login_title), getString(R.string.need_to_login_description),
            getString(R.string.need_to_login_yes), getString(R.string.need_to_login_no), new ConfirmDialog.ConfirmListener()
      {
         @Override
         public void onConfirm()
         {
            replaceFragment(new StravaAccountFragment());
         }
         @Override
         public void onCancel()
         {
         }
      });
      loginPopup.show(((AppCompatActivity)context).getSupportFragmentManager(), "GenericBinaryPopupFragment");
   }
}
