/*
 * Shows one recorded rendition of a track: who sang it, the track and artist names, play buttons
 * for the full and matched audio, links to the user and song pages, and a share dialog. onCreate
 * resolves the track, recording and user from saved state, intent extras or objects nested in the
 * track, and draws them at once when a track name is known. It then fetches fresh recording
 * information in the background and, when that arrives, replaces the fields and draws again.
 * setupView inflates the layout once and must run before loadData, which writes into the views it
 * looks up. share and the user and song links read these same fields.
 */
package com.dradalin.motoradar.view;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APIRecording;
import com.dradalin.motoradar.api.APIRecordingInformation;
import com.dradalin.motoradar.api.APIShareMessage;
import com.dradalin.motoradar.api.APITrack;
import com.dradalin.motoradar.api.APIUser;
import com.dradalin.motoradar.audio.AudioPlayer;
import com.dradalin.motoradar.util.Util;

public class ViewRecording extends MidomiActivity {
    /**
     * Widths passed to Util.getResizedAPIImageUrl: the first for the large user picture, the
     * second for the small thumbnails in the user and song rows.
     */
    public static final int USER_IMAGE_WIDTH = 120;
    public static final int THUMBNAIL_WIDTH = 30;

    TextView username;
    TextView trackName;
    LinearLayout artistLine;
    TextView artistName;
    ImageView userImage;
    LinearLayout shareContainer;
    /**
     * Kept as a field so the share-message fetch started in share can update the dialog after it
     * is shown; a later share call replaces it, and an earlier fetch still pending then updates
     * the newer builder.
     */
    ShareDialogBuilder sdb;
    ImageView fullRenditionPlayButton;
    LinearLayout matchedPartContainer;
    ImageView matchedPartPlayButton;
    LinearLayout userInfoContainer;
    ImageView userInfoThumbnail;
    TextView userInfoText;
    LinearLayout songInfoContainer;
    ImageView songInfoThumbnail;
    TextView songInfoText;

    /**
     * Current model objects: onCreate fills them, the fetch callback may replace them, and
     * onSaveInstanceState stores track and recording but not the user, which is re-read from the
     * recording on recreation.
     */
    APIUser apiUser;
    APIRecording apiRecording;
    APITrack apiTrack;

    /**
     * Created with the activity, so it is bound to the looper of the thread that builds it; it is
     * handed to each fetchAsync call.
     */
    Handler handler = new Handler();

    /**
     * Guards setupView so the layout is inflated and the view fields looked up only once, although
     * both the cached path and the fetch callback call it.
     */
    private boolean viewSetup = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // Saved state comes first, so a recreated activity keeps the fetched objects instead of
        // falling back to the ones in the intent.
        apiTrack = savedInstanceState != null ? (APITrack) savedInstanceState.getSerializable("apiTrack")
                : null;

        if (apiTrack == null) {
            apiTrack = extras != null ? (APITrack) extras.getSerializable("apiTrack") : null;
        }

        apiRecording = savedInstanceState != null ? (APIRecording) savedInstanceState.getSerializable("apiRecording")
                : null;

        if (apiRecording == null) {
            apiRecording = extras != null ? (APIRecording) extras.getSerializable("apiRecording") : null;
        }

        // The user is the first APIUser nested in the recording; if there is none, apiUser stays
        // null and the user row is later drawn disabled.
        if (apiRecording != null) {
            APIObject subs[] = apiRecording.getSubObjects("APIUser");
            if (subs.length > 0) {
                apiUser = (APIUser) subs[0];
            }
        }

        // apiTrack must come from saved state or extras, because it is dereferenced here without a
        // check. A recording nested in the track is taken when none came above.
        APIObject subs[] = apiTrack.getSubObjects("APIRecording");
        // Only the first nested recording is used, and only when none came from state or extras;
        // its first nested user then replaces apiUser.
        if (subs.length > 0 && apiRecording == null) {
            apiRecording = (APIRecording) subs[0];
            subs = apiRecording.getSubObjects("APIUser");

            if (subs.length > 0) {
                apiUser = (APIUser) subs[0];
            }
        }

        // With no recording from any source the screen has nothing to show and closes without
        // drawing.
        if (apiRecording == null) {
            finish();
        } else {
            // A cached track with a name is drawn right away so the screen is not blank while the
            // fetch runs; with an empty name no layout is set until the fetch returns, and none at
            // all if the response holds no track.
            if (!apiTrack.getString("track_name").equals("")) {
                setupView();
                loadData(apiTrack);
            }

            String recording_id = apiRecording.getString("recording_id");

            // The fetch is keyed by the recording id and runs even when cached data was already
            // drawn, so the screen is redrawn with the server's data.
            APIRecordingInformation recordingInfo = new APIRecordingInformation();
            recordingInfo.setId(recording_id);
            recordingInfo.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {

                @Override
                public void onFetchComplete(APIObject fetched) {
                    // If the response holds no track, nothing changes. Otherwise the fetched track
                    // replaces apiTrack, while its first nested recording and that recording's
                    // first user replace the others only when present, so a missing user keeps the
                    // earlier one.
                    APIObject subs[] = fetched.getSubObjects("APITrack");
                    if (subs.length > 0) {
                        apiTrack = ((APITrack) subs[0]);
                        subs = apiTrack.getSubObjects("APIRecording");

                        if (subs.length > 0) {
                            apiRecording = (APIRecording) subs[0];
                            subs = apiRecording.getSubObjects("APIUser");

                            if (subs.length > 0) {
                                apiUser = (APIUser) subs[0];
                            }
                        }
                        // setupView does nothing if the cached path already ran it, so loadData
                        // redraws into the same views.
                        setupView();
                        loadData(apiTrack);
                    }
                }
            });
            // from is inherited and not set here; its value travels with the request as a log
            // parameter.
            recordingInfo.setLogParam("from", from);
            recordingInfo.fetchAsync(getDatabase(), handler);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("apiTrack", apiTrack);
        outState.putSerializable("apiRecording", apiRecording);
    }

    /**
     * Inflates view_recording and stores every view loadData touches; any view newly used in
     * loadData has to be looked up here.
     */
    private synchronized void setupView() {
        if (!viewSetup) {
            setContentView(R.layout.view_recording);

            setQuickSearchButton();

            username = (TextView) findViewById(R.id.username);
            trackName = (TextView) findViewById(R.id.trackName);
            artistLine = (LinearLayout) findViewById(R.id.artistLine);
            artistName = (TextView) findViewById(R.id.artistName);
            userImage = (ImageView) findViewById(R.id.userImage);

            shareContainer = (LinearLayout) findViewById(R.id.shareContainer);
            // Focus starts on the share row; loadData moves it to the full-rendition play button
            // when that audio exists.
            shareContainer.requestFocus();

            fullRenditionPlayButton = (ImageView) findViewById(R.id.fullRenditionPlayButton);
            matchedPartContainer = (LinearLayout) findViewById(R.id.matchedPartContainer);
            matchedPartPlayButton = (ImageView) findViewById(R.id.matchedPartPlayButton);

            userInfoContainer = (LinearLayout) findViewById(R.id.userInfoContainer);
            userInfoThumbnail = (ImageView) findViewById(R.id.userInfoThumbnail);
            userInfoText = (TextView) findViewById(R.id.userInfoText);

            songInfoContainer = (LinearLayout) findViewById(R.id.songInfoContainer);
            songInfoThumbnail = (ImageView) findViewById(R.id.songInfoThumbnail);
            songInfoText = (TextView) findViewById(R.id.songInfoText);

            viewSetup = true;
        }
    }

    /**
     * May run twice, first with cached and then with fetched data, so most rows set both their
     * enabled and disabled states. Each call sets new listeners; an audio player already
     * registered for a URL is reused.
     */
    private void loadData(APITrack track) {
        // The username is written only when present, so an empty one leaves the text as it was.
        if (apiUser != null && !apiUser.getString("username").equals("")) {
            username.setText(apiUser.getString("username"));
        }

        if (!track.getString("track_name").equals("")) {
            trackName.setText(track.getString("track_name"));
            trackName.setVisibility(View.VISIBLE);
        } else {
            trackName.setVisibility(View.GONE);
        }

        if (!track.getString("artist_name").equals("")) {
            artistName.setText(track.getString("artist_name"));
            artistLine.setVisibility(View.VISIBLE);
        } else {
            artistLine.setVisibility(View.GONE);
        }

        // Image URLs that are empty or contain no_user_image are skipped, leaving userImage at its
        // layout visibility; otherwise the same source is requested twice, resized to 120 for the
        // header picture and 30 for the user-row thumbnail.
        if (apiUser != null && !apiUser.getString("user_primary_image").equals("")
                && apiUser.getString("user_primary_image").indexOf("no_user_image") == -1) {
            userImage.setVisibility(View.VISIBLE);
            loadImageAsync(Util.getResizedAPIImageUrl(apiUser.getString("user_primary_image"), USER_IMAGE_WIDTH),
                    userImage, null);
            loadImageAsync(Util.getResizedAPIImageUrl(apiUser.getString("user_primary_image"), THUMBNAIL_WIDTH),
                    userInfoThumbnail);
        }

        // Album art follows the same rule with the no_album_art marker, and only the 30-wide
        // song-row thumbnail is loaded.
        if (!track.getString("album_primary_image").equals("")
                && track.getString("album_primary_image").indexOf("no_album_art") == -1) {
            loadImageAsync(Util.getResizedAPIImageUrl(track.getString("album_primary_image"), THUMBNAIL_WIDTH),
                    songInfoThumbnail);
        }

        shareContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        // Players are looked up by URL, so a second loadData with the same full_url reuses the
        // existing player and only rebinds its icon and button, while a new URL registers a new
        // one. Without a URL the button shows the disabled icon and can be neither focused nor
        // clicked.
        if (!apiRecording.getString("full_url").equals("")) {
            AudioPlayer ap = getAudioPlayer(apiRecording.getString("full_url"));
            if (ap == null) {
                ap = registerAudioPlayer(apiRecording.getString("full_url"),
                        Uri.parse(apiRecording.getString("full_url")));
            }
            ap.setPlayIcon(getResources().getDrawable(R.drawable.play_user_button));
            ap.disableLogging();
            fullRenditionPlayButton.setFocusable(true);
            fullRenditionPlayButton.setClickable(true);
            fullRenditionPlayButton.requestFocus();
            ap.setButton(fullRenditionPlayButton);
        } else {
            fullRenditionPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_sound_disabled));
            fullRenditionPlayButton.setFocusable(false);
            fullRenditionPlayButton.setClickable(false);
        }

        // The matched-part row is made visible here and nothing in this class hides it, so its
        // hidden state before this point comes from the layout.
        if (!apiRecording.getString("matched_url").equals("")) {
            AudioPlayer ap = getAudioPlayer(apiRecording.getString("matched_url"));
            if (ap == null) {
                ap = registerAudioPlayer(apiRecording.getString("matched_url"),
                        Uri.parse(apiRecording.getString("matched_url")));
            }
            ap.setPlayIcon(getResources().getDrawable(R.drawable.play_user_button));
            ap.disableLogging();
            matchedPartPlayButton.setFocusable(true);
            matchedPartPlayButton.setClickable(true);
            ap.setButton(matchedPartPlayButton);

            matchedPartContainer.setVisibility(View.VISIBLE);
        }

        // A user with a username enables the row and links it to ViewUser; otherwise the row is
        // greyed and disabled and its listener removed, so a second call leaves no stale link.
        if (apiUser != null && !apiUser.getString("username").equals("")) {
            userInfoContainer.setFocusable(true);
            userInfoContainer.setClickable(true);
            userInfoContainer.setEnabled(true);
            userInfoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewUserInfo();
                }
            });
            userInfoText.setTextColor(Color.WHITE);
        } else {
            userInfoContainer.setFocusable(false);
            userInfoContainer.setClickable(false);
            userInfoContainer.setEnabled(false);
            userInfoContainer.setOnClickListener(null);
            userInfoText.setTextColor(Color.GRAY);
        }

        // The song row is enabled only when the track has a track_id, and then opens ViewTrack
        // with the whole apiTrack.
        if (!track.getString("track_id").equals("")) {
            songInfoContainer.setFocusable(true);
            songInfoContainer.setClickable(true);
            songInfoContainer.setEnabled(true);
            songInfoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewSongInfo();
                }
            });
            songInfoText.setTextColor(Color.WHITE);
        } else {
            songInfoContainer.setFocusable(false);
            songInfoContainer.setClickable(false);
            songInfoContainer.setEnabled(false);
            songInfoContainer.setOnClickListener(null);
            songInfoText.setTextColor(Color.GRAY);
        }
    }

    /**
     * The dialog opens at once with a local default: the track name, the artist name and a link
     * built from the recording id are filled into default_share_message_track, and the track name
     * becomes the subject. A share message is then fetched for this recording and overwrites both
     * when it arrives.
     */
    private void share() {
        sdb = new ShareDialogBuilder(this);
        sdb.setDefaultMessage(String.format(getResources().getString(R.string.default_share_message_track),
                apiTrack.getString("track_name"), apiTrack.getString("artist_name"), "http://www.midomi.com/?r="
                        + apiRecording.getId()));
        sdb.setDefaultSubject(apiTrack.getString("track_name"));
        // These log parameters tie any share sent from the dialog to this recording and track.
        sdb.apiLog.setParam("from", "recording");
        sdb.apiLog.setParam("recording_id", apiRecording.getId());
        sdb.apiLog.setParam("track_id", apiTrack.getId());
        sdb.show();

        APIShareMessage apiShareMessage = new APIShareMessage();
        apiShareMessage.setParam("recording_id", apiRecording.getId());
        apiShareMessage.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {

            @Override
            public void onFetchComplete(APIObject fetched) {
                // Writes to the sdb field, which may be a dialog already on screen.
                sdb.setDefaultMessage(fetched.getString("body"));
                sdb.setDefaultSubject(fetched.getString("subject"));
            }
        });
        apiShareMessage.fetchAsync(getDatabase(), handler);
    }

    private void viewUserInfo() {
        // Reached only from the enabled user row, which is wired only while apiUser is non-null;
        // the screen receives the current object, which may be the fetched one.
        Intent i = new Intent(this, ViewUser.class);
        i.putExtra("apiUser", apiUser);
        startActivity(i);
    }

    private void viewSongInfo() {
        Intent i = new Intent(this, ViewTrack.class);
        i.putExtra("apiTrack", apiTrack);
        startActivity(i);
    }

    // Handle the menu options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Builds the shared inner-page menu; returning true lets the menu be displayed.
        OptionsMenu optionsMenu = new OptionsMenu(this, menu);
        optionsMenu.setInnerPageMenu();

        return true;
    }
}
