/*
 * Shares one recorded event's performance as a link, map image, GPX file, Facebook share or Strava
 * export. onCreateDialog reads the event from its arguments, wires the buttons and prepares
 * subject and description texts. Buttons then call requestShareToken, requestStravaConnection or
 * uploadMap; each builds a binary request and starts a TransferSession kept in serverRequest.
 * Replies reach onMessageReceived only while the fragment is registered with UdpClient, between
 * onResume and onPause. Those replies drive the next step: handleShareToken, the image chooser,
 * updateStravaState or the authorization page. Every request path first checks TierStateManager
 * for tier data and dismisses the dialog when there is none.
 */
package app.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.map2.MapViewHelper;
import app.tier.state.TierStateManager;
import app.udp.callback.MessageListener;
import app.ui.ClickThrottle;
import model.parcel.SegmentData;
import settings.PreferenceStore;

import com.privevex.R;
import com.privevex.activities.FacebookShare_Activity;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PerformanceShareDialog extends BaseDialogFragment implements MessageListener {
  public MapViewHelper mapController;
  public LinearLayout mapPlaceHolder;
  public StravaShareDialog stravaDialog;
  public ImageButton stravaConnectButton;
  public ImageButton stravaButton;
  /**
   * Share token. It is 0 from the constructor, then a random unsigned 32-bit value from
   * onCreateDialog, then whatever a server reply carries.
   */
  public long requestToken;
  /**
   * When positive, it selects the training texts and puts the owner parameter into the share URL;
   * otherwise the race variant is used.
   */
  public long ownerId;
  public long userId;
  public int eventId;
  public String eventName;
  public long eventStartTime;
  /**
   * Parcelled from the arguments and must hold at least one entry, because onCreateDialog reads
   * the first and last elements.
   */
  public ArrayList<SegmentData> performanceEntries;
  public int elevationGain;
  public int elevationLoss;
  public String gpxSubject;
  public String shareUrl;
  public String shareSubject;
  public String shareDescription;
  /**
   * Set by requestShareToken. handleShareToken opens FacebookShare_Activity for 1, shares the map
   * image for 2, and for any other value only stores the URL.
   */
  public int shareType = 0;
  /**
   * The pending TransferSession. Each method that starts one first closes the previous one through
   * cancelServerRequest, so at most one is outstanding.
   */
  public TransferSession serverRequest = null;
  public Bitmap mapBitmap;
  public ProgressDialog progressDialog;
  /**
   * Runs the 10-second progress timeout; it is cleared in onPause so the timeout cannot fire on a
   * paused fragment.
   */
  public Handler handler;

  public PerformanceShareDialog() {
    this.requestToken = 0L;
  }

  /**
   * A no-op when nothing is pending, so it is safe to call before every new request and from
   * onPause.
   */
  public final void cancelServerRequest() {
    if(serverRequest != null) {
      serverRequest.close();
      serverRequest = null;
    }

  }

  /**
   * Both the 10-second timeout and onPause call this; resetting to null makes the second call a
   * no-op.
   */
  public final void dismissProgressDialog() {
    if(this.progressDialog != null) {
      this.progressDialog.dismiss();
      this.progressDialog = null;
    }

  }

  /**
   * Keeps the token and builds the share URL from event, user and token, adding the owner id first
   * only when ownerId is positive. For example, ownerId 0, eventId 7, userId 3 and token 99 give
   * parameters e=7, u=3 and t=99 in that order.
   */
  public final void handleShareToken(long shareToken) {
    this.requestToken = shareToken;
    if(ownerId > 0L) {
      this.shareUrl = new StringBuilder("https://performance.trailapp.example/index.php?o=").append(ownerId).append("&e=").append(eventId).append("&u=").append(userId).append("&t=").append(shareToken).toString();
    } else {
      this.shareUrl = new StringBuilder("https://performance.trailapp.example/index.php?e=").append(eventId).append("&u=").append(userId).append("&t=").append(shareToken).toString();
    }

    Intent intent;
    if(this.shareType == 1) {
      intent = new Intent(this.context, FacebookShare_Activity.class);
      // REORDER_TO_FRONT brings an already running instance forward instead of stacking a new one.
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      intent.putExtra("shareURLString", this.shareUrl);
      this.startActivity(intent);
    } else if(this.shareType == 2) {
      // Without a rendered map, it shows a progress dialog that closes itself after 10 seconds and
      // starts a MapViewHelper in mapPlaceHolder, calling onCreate, onStart and onResume in
      // lifecycle order. When a map is already kept, it is uploaded right away.
      if(this.mapBitmap == null) {
        this.progressDialog = new ProgressDialog(this.context, R.style.muvn_dialog_theme);
        this.progressDialog.setTitle(this.getString(R.string.performance_share_dialog_preparing_map));
        this.progressDialog.show();
        this.handler = new Handler();
        this.handler.postDelayed(() -> {
          this.dismissProgressDialog();
        }, 10000L);

        this.mapController = new MapViewHelper(1, this.context, this.mapPlaceHolder, null, new PerformanceMapLoadListener(this));
        this.mapController.onCreate(null);
        this.mapController.onStart();
        this.mapController.onResume();
      } else {
        this.uploadMap();
      }
    }

  }

  /**
   * Records the share type for handleShareToken, then sends the current token together with the
   * owner and event ids.
   */
  public final void requestShareToken(int shareType) {
    if (!TierStateManager.getInstance().hasTierData()) {
      // No tier data loaded yet: skip the request and close the dialog
      this.dismiss();
    } else {
      this.shareType = shareType;
      // Layout: byte 0 is the first byte of MapUtils.intToBytes('6'), bytes 1–12 are the tier
      // payload, and bytes 13–16 are the first four bytes of MapUtils.longToBytes(ownerId). Bytes
      // 17–18 are the first two bytes of the eventId's, and bytes 19–22 the first four of
      // requestToken's.
      final byte[] request = new byte[23];
      request[0] = MapUtils.intToBytes('6')[0];
      System.arraycopy(TierStateManager.getInstance().getPayload(), 0, request, 1, 12);
      System.arraycopy(MapUtils.longToBytes(this.ownerId), 0, request, 13, 4);
      System.arraycopy(MapUtils.longToBytes((long) this.eventId), 0, request, 17, 2);
      System.arraycopy(MapUtils.longToBytes(this.requestToken), 0, request, 19, 4);
      this.cancelServerRequest();
      // Failures of this session go to ShareFailureListener.
      this.serverRequest = new TransferSession(this.context, this.getString(R.string.performance_dialog_preparing_share), request, 3, 500L, 500L, new ShareFailureListener(this), 0, true);
    }
  }

  public final void requestStravaConnection(boolean connect) {
    if (!TierStateManager.getInstance().hasTierData()) {
      // No tier data loaded yet: skip the request and close the dialog
      this.dismiss();
    } else {

      // Byte 0 comes from ':', bytes 1–12 are the tier payload, and byte 13 is 1 to connect and 0
      // otherwise. The connect button sends 1 and onUpdate sends 0.
      final byte[] request = new byte[14];
      request[0] = MapUtils.intToBytes(':')[0];
      System.arraycopy(TierStateManager.getInstance().getPayload(), 0, request, 1, 12);
      request[13] = connect ? (byte) 1 : (byte) 0;
      this.cancelServerRequest();
      this.serverRequest = new TransferSession(this.context, this.getString(R.string.performance_share_dialog_preparing_strava), request, 3, 500L, 500L, new StravaPrepareFailureListener(this), 0, true);
    }
  }

  /**
   * Requires arguments holding at least one performance entry. Missing ids and times default to 0,
   * and the elevation values fall back to the fields' current contents, which are 0 on a new
   * instance.
   */
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.context, R.style.muvn_dialog_theme);
    View view = ((androidx.appcompat.app.AppCompatActivity)this.context).getLayoutInflater().inflate(R.layout.dialog_share, null);
    builder.setView(view);
    builder.setCancelable(true);
    this.setShowsDialog(true);
    this.cancelable = true;
    if (this.getDialog() != null) {
      this.getDialog().setCancelable(true);
    }

    Bundle args = this.getArguments();
    this.ownerId = args.getLong("ownerId", 0L);
    this.eventId = args.getInt("eventId", 0);
    this.userId = args.getLong("userId", 0L);
    this.eventName = args.getString("eventName");
    this.eventStartTime = args.getLong("eventStartTime", 0L);
    this.elevationGain = args.getInt("ceg", this.elevationGain);
    this.elevationLoss = args.getInt("cel", this.elevationLoss);

    this.performanceEntries = args.getParcelableArrayList("performanceEntries");
    // Only the Facebook overlay and the connect button go through ClickThrottle; the other buttons
    // call their listeners directly.
    view.findViewById(R.id.facebook_ShareButton).setEnabled(true);
    InviteFriendButtonListenerAlt facebookListener = new InviteFriendButtonListenerAlt(this);
    view.findViewById(R.id.facebookOverlay_ShareButton).setOnClickListener(new ClickThrottle(facebookListener));
    this.stravaConnectButton = view.findViewById(R.id.connectWithStrava_ImageButton);
    StravaConnectClickListener stravaConnectListener = new StravaConnectClickListener(this);
    this.stravaConnectButton.setOnClickListener(new ClickThrottle(stravaConnectListener));
    this.stravaButton = view.findViewById(R.id.strava_ImageButton);
    OpenStravaDialogClickListener stravaDialogListener = new OpenStravaDialogClickListener(this);
    this.stravaButton.setOnClickListener(stravaDialogListener);
    InviteFriendButtonListener shareLinkListener = new InviteFriendButtonListener(this);
    view.findViewById(R.id.shareLink_Button).setOnClickListener(shareLinkListener);
    ShareGpxClickListener shareGpxListener = new ShareGpxClickListener(this);


    view.findViewById(R.id.shareGPX_Button).setOnClickListener(shareGpxListener);
    SaveGpxClickListener saveGpxListener = new SaveGpxClickListener(this);
    view.findViewById(R.id.saveGPX_Button).setOnClickListener(saveGpxListener);

    this.mapPlaceHolder = view.findViewById(R.id.mapPlaceHolder_LinearLayout);

    // Duration is the last entry's type minus the first entry's. For example, 1000 and 4600 give
    // 3600, which MapUtils.formatSecondsAsHms formats.
    SegmentData segmentData = this.performanceEntries.get(this.performanceEntries.size() - 1);
    int heartRate = segmentData.heartRate;
    int startTime = this.performanceEntries.get(0).type;
    int duration = segmentData.type - startTime;

    String textHeartrate = String.format("%d m", new Object[]{heartRate});
    String textTime = MapUtils.formatSecondsAsHms(duration);
    String textCeg = String.format("%d m", new Object[]{this.elevationGain});
    String textCel = String.format("%d m", new Object[]{this.elevationLoss});

    // A fresh token and the texts are prepared only when eventId and userId are both positive.
    // Otherwise shareUrl is empty and the subject and description fields stay null.
    if (this.eventId > 0 && this.userId > 0L) {
      // The mask keeps the low 32 bits as an unsigned value, so -1 becomes 4294967295 and the
      // token always lies in 0..4294967295.
      this.requestToken = (long) (new SecureRandom()).nextInt() & 4294967295L;
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      // Multiplying by 1000L widens to long first, so seconds become milliseconds without int
      // overflow; e.g. 86400 becomes 86400000. The date uses the default locale and time zone.
      String timeStampMs = dateFormat.format(new Date(startTime * 1000L));
      if (ownerId > 0) {
        shareSubject = getString(R.string.performance_share_subject_training);
        gpxSubject = getString(R.string.performance_share_gpx_subject_training, eventName, timeStampMs);
        shareDescription = getString(R.string.performance_share_description, textHeartrate, textTime, textCeg, textCel);
      } else {
        shareSubject = getString(R.string.performance_share_subject_race, eventName);
        gpxSubject = getString(R.string.performance_share_gpx_subject_race, eventName, timeStampMs);
        shareDescription = getString(R.string.performance_share_description, textHeartrate, textTime, textCeg, textCel);
      }
    } else {
      this.shareUrl = "";
    }

    return builder.create();
  }

  /**
   * Drops the map bitmap reference so the image is not held after the fragment is gone.
   */
  public void onDestroy() {
    if (this.mapBitmap != null) {
      this.mapBitmap = null;
    }

    super.onDestroy();
  }

  /**
   * Reloads preferences before comparing so the static flag is current, and saves only when the
   * flag changes. When connected, the export button shows and the connect button hides; otherwise
   * the reverse, with the connect button made clickable again.
   */
  public final void updateStravaState(boolean enabled) {
    PreferenceStore.loadPreferences(this.context);
    if (PreferenceStore.connectedToStrava != enabled) {
      PreferenceStore.connectedToStrava = enabled;
      PreferenceStore.savePreferences(this.context);
    }

    if (enabled) {
      this.stravaConnectButton.setVisibility(View.GONE);
      this.stravaButton.setVisibility(View.VISIBLE);
    } else {
      this.stravaConnectButton.setClickable(true);
      this.stravaConnectButton.setVisibility(View.VISIBLE);
      this.stravaButton.setVisibility(View.GONE);
    }

  }

  /**
   * Sends a connection request with byte 13 set to 0.
   */
  public void onUpdate() {
    this.requestStravaConnection(false);
  }

  /**
   * Undoes onResume's registration. It stops the pending session, the progress timeout, the Strava
   * form and the progress dialog so none of them touches the UI while paused.
   */
  public void onPause() {
    super.onPause();
    UdpClient.getInstance().unregister(this);
    this.cancelServerRequest();
    if (this.handler != null) {
      this.handler.removeCallbacksAndMessages(null);
      this.handler = null;
    }

    if (this.stravaDialog != null) {
      this.stravaDialog.dismiss();
      this.stravaDialog = null;
    }

    this.dismissProgressDialog();
  }

  public void onMessageReceived(Message msg) {
    // Replies are ignored while the fragment is paused. Each handled case cancels the pending
    // request before acting on it.
    if (!super.paused) {

      switch(msg.what) {
        case 48:
          if (this.serverRequest != null) {
            this.serverRequest.cancel();
          }

          // arg1 2 carries a new token, read as an unsigned int from offset 0 of rawData. arg1 1
          // reuses the current token, and any other value reports failure and closes the session's
          // dialog.
          if (msg.arg1 == 2) {
            Bundle data = msg.getData();
            byte[] rawData = data.getByteArray("rawData");
            this.requestToken = MapUtils.readUnsignedInt(rawData, 0);
            this.handleShareToken(this.requestToken);
          } else if (msg.arg1 == 1) {
            this.handleShareToken(this.requestToken);
          } else {
            Toast.makeText(this.context, this.getString(R.string.performance_dialog_share_failed), Toast.LENGTH_SHORT).show();
            if (this.serverRequest != null) {
              this.serverRequest.dismissDialog();
            }
          }
          break;
        case 49:
          Toast.makeText(this.context, this.getString(R.string.performance_dialog_share_failed), Toast.LENGTH_SHORT).show();
          break;
        case 51:
          if (this.serverRequest != null) {
            this.serverRequest.cancel();
          }

          // Only for map sharing, and mapBitmap must be set by then. The PNG round trip produces a
          // separate Bitmap that is stored in MediaStore. It is then offered in a chooser with the
          // subject, "URL description" text and the image stream, and this dialog closes.
          if (this.shareType == 2) {

            ByteArrayOutputStream bitmapBytes = new ByteArrayOutputStream();
            this.mapBitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapBytes);
            byte[] byteArray = bitmapBytes.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            ContentResolver contentResolver = this.context.getContentResolver();
            String bitmapUrl = MediaStore.Images.Media.insertImage(contentResolver, bitmap, "TrailApp Map", (String) null);
            Uri uri = Uri.parse(bitmapUrl);
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/png");
            if (Build.VERSION.SDK_INT >= 21) {
              intent.addFlags(524288);
            } else {
              intent.addFlags(524288);
            }

            String shareMessage = this.shareUrl + " " + this.shareDescription;
            intent.putExtra("android.intent.extra.SUBJECT", this.shareSubject);
            intent.putExtra("android.intent.extra.TEXT", shareMessage);
            intent.putExtra("android.intent.extra.STREAM", uri);
            String mapTitle = this.getString(R.string.performance_share_chooser_title);
            Intent chooserIntent = Intent.createChooser(intent, mapTitle);
            this.startActivity(chooserIntent);
            this.dismiss();
          }

          if (this.serverRequest != null) {
            this.serverRequest.dismissDialog();
          }
          break;
        case 52:
          if (this.serverRequest != null) {
            this.serverRequest.cancel();
          }

          // arg1 0 and 1 set the connection state off and on. arg1 2 opens the authorization page
          // in a browser, with a state made of the tier checksum, the message's request token and
          // the device language joined by underscores, and then closes this dialog.
          if (msg.arg1 == 0) {
            this.updateStravaState(false);
          } else if (msg.arg1 == 1) {
            this.updateStravaState(true);
          } else if (msg.arg1 == 2) {
            long requestToken = msg.getData().getLong("requestToken");
            if (TierStateManager.getInstance().hasTierData()) {
              String authorizeUrl = "https://www.strava.com/oauth/authorize?client_id=STRAVA_CLIENT_ID&redirect_uri=https://strava.trailapp.example/&response_type=code&approval_prompt=auto&scope=write&state="
                      + TierStateManager.getInstance().getChecksum() + "_" + requestToken + "_" + Locale.getDefault().getLanguage();
              this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(authorizeUrl)));
            }

            this.dismiss();
          }

          if (this.serverRequest != null) {
            this.serverRequest.dismissDialog();
          }
          break;
        case 53:
          if (this.serverRequest != null) {
            this.serverRequest.cancel();
          }

          // arg1 1 reports a successful export and closes the export form. arg1 2 reports failure
          // and leaves the form open for another try; other values only end the session.
          if (msg.arg1 == 1) {
            Toast.makeText(this.context, R.string.performance_share_exporting_strava_successful, Toast.LENGTH_SHORT).show();
            if (this.stravaDialog != null) {
              this.stravaDialog.dismiss();
              this.stravaDialog = null;
            }
          } else if (msg.arg1 == 2) {
            Toast.makeText(this.context, R.string.performance_share_exporting_strava_failed, Toast.LENGTH_SHORT).show();
          }

          if (this.serverRequest != null) {
            this.serverRequest.dismissDialog();
          }
          break;
        default:
          // Do nothing:
      }

    }
  }

  /**
   * Sends the map as a JPEG at quality 70 behind a 19-byte header. The header is laid out as in
   * requestShareToken, but with '9' in byte 0 and no token. For example, a 50000-byte image makes
   * a 50019-byte request.
   */
  public final void uploadMap() {
    if (!TierStateManager.getInstance().hasTierData()) {
      // No tier data loaded yet: skip the request and close the dialog
      this.dismiss();
    } else {

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      this.mapBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
      byte[] bitmapBytes = out.toByteArray();
      byte[] request = new byte[bitmapBytes.length + 19];
      request[0] = MapUtils.intToBytes('9')[0];
      System.arraycopy(TierStateManager.getInstance().getPayload(), 0, request, 1, 12);
      System.arraycopy(MapUtils.longToBytes(this.ownerId), 0, request, 13, 4);
      System.arraycopy(MapUtils.longToBytes((long) this.eventId), 0, request, 17, 2);
      System.arraycopy(bitmapBytes, 0, request, 19, bitmapBytes.length);
      cancelServerRequest();
      // Passes a Handler on the main looper, and the listener shows the same failure toast
      // whatever errorCode it gets.
      serverRequest = TransferSession.startPending(context, getString(R.string.performance_share_dialog_uploading_map), request, 1, 1500L, 1500L,
              new TransferSession.ProgressListener() {
                @Override
                public void onProgress(int errorCode) {
                  Toast.makeText(context, getString(R.string.performance_share_dialog_uploading_map_failed), Toast.LENGTH_SHORT).show();
                }
              },
              0, true, new Handler(Looper.getMainLooper()));
    }
  }

  /**
   * Registers for UdpClient replies only when tier data exists, which is the same check each
   * request method makes.
   */
  public void onResume() {
    super.onResume();
    if (!TierStateManager.getInstance().hasTierData()) {
      // No tier data loaded yet: skip registering and close the dialog
      this.dismiss();
    } else {
      UdpClient.getInstance().register(this);
    }
  }
}
