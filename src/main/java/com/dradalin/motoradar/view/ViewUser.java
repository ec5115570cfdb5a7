/*
 * Shows one user's profile page and links to that user's photos, lists, homepage and biography.
 * onCreate takes an APIUser from the saved state or else the launching intent, and draws it at
 * once if it has a username. It then always fetches fresh user information by that username and
 * redraws when the fetch returns. setupView inflates the layout and looks up the widgets; loadData
 * writes into them, so setupView must run first. Each optional section is either enabled, with a
 * click handler and a white label, or disabled, with no handler and a grey label; the handlers
 * start other activities, toggle a local bookmark or open a share dialog.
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
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APIUser;
import com.dradalin.motoradar.api.APIUserInformation;
import com.dradalin.motoradar.db.BookmarksDbAdapter;
import com.dradalin.motoradar.util.Util;

import java.util.HashMap;

public class ViewUser extends MidomiActivity {
    APIObject[]  apiVideos;
    /**
     * Holds the share dialog builder from the latest share() call; each tap replaces it with a new
     * one.
     */
    ShareDialogBuilder sdb;
    /**
     * Created with the activity and passed to fetchAsync, so the user-information fetch can report
     * back through it.
     */
    Handler handler = new Handler ();
    /**
     * Becomes true once setupView has inflated the layout and never goes back to false, so later
     * calls skip the inflation and lookups.
     */
    private boolean viewSetup = false;
    /**
     * Width in pixels requested from Util.getResizedAPIImageUrl for the header image.
     */
    public static final int USER_IMAGE_WIDTH = 120;
    TextView hometown;
    TextView username;
    TextView photosCount;
    ImageView userImage;
    ImageView bookmarkImage;
    LinearLayout bookmarkContainer;
    LinearLayout viewPhotosContainer;
    TextView viewPhotosText;
    LinearLayout shareContainer;
    LinearLayout friendsContainer;
    TextView friendsText;
    TextView friendsCount;
    LinearLayout fansContainer;
    TextView fansText;
    TextView fansCount;
    LinearLayout recordingsContainer;
    TextView recordingsText;
    TextView recordingsCount;
    LinearLayout playlistContainer;
    TextView playlistText;
    TextView playlistCount;
    LinearLayout favoriteArtistsContainer;
    TextView favoriteArtistsText;
    TextView favoriteArtistsCount;
    LinearLayout favoriteUsersContainer;
    TextView favoriteUsersText;
    TextView favoriteUsersCount;
    LinearLayout homePageContainer;
    TextView homePageText;
    LinearLayout profileContainer;
    TextView profileText;
    /**
     * Stays null until loadData builds it. toggleBookmark relies on it, and the bookmark row only
     * gets its click handler in loadData, after this is set.
     */
    BookmarksDbAdapter bookmarksDb = null;
    /**
     * The user on screen. It starts as the saved or intent copy, the fetch result replaces it, and
     * it is saved for recreation.
     */
    APIUser apiUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras  = getIntent().getExtras();
        // Saved state takes priority over the intent extra, so a recreated activity keeps the last
        // fetched user instead of the one it was launched with.
        this.apiUser = savedInstanceState != null ? (APIUser) savedInstanceState.getSerializable("apiUser") : null;

        if (this.apiUser == null) {
            this.apiUser = extras != null ? (APIUser) extras.getSerializable("apiUser") : null;
        }

        // Draws at once only when the known user has a username; otherwise no layout is set until
        // the fetch below completes.
        if (!this.apiUser.getString("username").equals("")) {
            setupView();
            loadData(this.apiUser);
        }
        
        // The refresh runs even after an immediate draw, keyed by the username of the user already
        // held.
        String username = this.apiUser.getString("username");
        APIUserInformation userInformation = new APIUserInformation();
        userInformation.setId(username);
        userInformation.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
            public void onFetchComplete(APIObject api) {
                // A fetched object with an empty username is ignored, so whatever was drawn before
                // stays on screen.
                if (!api.getString("username").equals("")) {
                    setupView();
                    // apiUser is replaced before loadData so that later clicks, bookmarks and
                    // saved state all use the fetched data.
                    apiUser = (APIUser) api;
                    loadData(apiUser);
                }
            }
        });
        // Passes on the base activity's "from" value as a log parameter of the fetch.
        userInformation.setLogParam("from", this.from);
        userInformation.fetchAsync(getDatabase(), this.handler);
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // After a successful fetch this is the fetched user, which onCreate prefers on recreation.
        outState.putSerializable("apiUser", this.apiUser);
    }

    /**
     * Both the immediate path in onCreate and the fetch callback call this; the lock plus the
     * viewSetup flag keep inflation and lookups to a single run.
     */
    synchronized private void setupView() {
        if (!viewSetup) {
            setContentView(R.layout.view_user);
            setQuickSearchButton();
            username = (TextView)findViewById(R.id.username);
            hometown = (TextView)findViewById(R.id.hometown);
            userImage = (ImageView)findViewById(R.id.userImage);
            shareContainer = (LinearLayout)findViewById(R.id.shareContainer);
            bookmarkContainer = (LinearLayout)findViewById(R.id.bookmarkContainer);
            bookmarkContainer.requestFocus();
            bookmarkImage = (ImageView)findViewById(R.id.bookmarkImage);
            viewPhotosContainer = (LinearLayout)findViewById(R.id.viewPhotosContainer);
            viewPhotosText = (TextView)findViewById(R.id.viewPhotosText);
            photosCount = (TextView)findViewById(R.id.photosCount);
            recordingsContainer = (LinearLayout)findViewById(R.id.recordingsContainer);
            recordingsText = (TextView)findViewById(R.id.recordingsText);
            recordingsCount = (TextView)findViewById(R.id.recordingsCount);
            playlistContainer = (LinearLayout)findViewById(R.id.playlistContainer);
            playlistText = (TextView)findViewById(R.id.playlistText);
            playlistCount = (TextView)findViewById(R.id.playlistCount);
            fansContainer = (LinearLayout)findViewById(R.id.fansContainer);
            fansText = (TextView)findViewById(R.id.fansText);
            fansCount = (TextView)findViewById(R.id.fansCount);
            friendsContainer = (LinearLayout)findViewById(R.id.friendsContainer);
            friendsText = (TextView)findViewById(R.id.friendsText);
            friendsCount = (TextView)findViewById(R.id.friendsCount);
            favoriteArtistsContainer = (LinearLayout)findViewById(R.id.favoriteArtistsContainer);
            favoriteArtistsText = (TextView)findViewById(R.id.favoriteArtistsText);
            favoriteArtistsCount = (TextView)findViewById(R.id.favoriteArtistsCount);
            favoriteUsersContainer = (LinearLayout)findViewById(R.id.favoriteUsersContainer);
            favoriteUsersText = (TextView)findViewById(R.id.favoriteUsersText);
            favoriteUsersCount = (TextView)findViewById(R.id.favoriteUsersCount);
            homePageContainer = (LinearLayout)findViewById(R.id.homePageContainer);
            homePageText = (TextView)findViewById(R.id.homePageText);
            profileContainer = (LinearLayout)findViewById(R.id.profileContainer);
            profileText = (TextView)findViewById(R.id.profileText);
            viewSetup = true;
        }
    }

    /**
     * May run twice, once with the intent copy and once with fetched data, so most sections set
     * both their enabled and disabled states explicitly instead of relying on layout defaults.
     */
    private void loadData(final APIUser apiUser) {
        username.setText(apiUser.getString("username"));

        // An empty hometown uses GONE, so the line takes no space at all rather than leaving a
        // blank gap.
        if (!apiUser.getString("hometown").equals("")) {
            hometown.setText(apiUser.getString("hometown"));
            hometown.setVisibility(View.VISIBLE);
        } else {
            hometown.setVisibility(View.GONE);
        }

        // The image is loaded only for a non-empty URL that does not contain "no_user_image". For
        // example, a placeholder URL with that marker leaves the view as the layout defines it.
        if (!apiUser.getString("user_primary_image").equals("") && apiUser.getString("user_primary_image").indexOf("no_user_image") == -1) {
            userImage.setVisibility(View.VISIBLE);

            loadImageAsync(Util.getResizedAPIImageUrl(apiUser.getString("user_primary_image"), USER_IMAGE_WIDTH), userImage, null);
            // Tapping the picture opens the same gallery as the photos row.
            userImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    viewPhotos();
                }
            });
        }

        // A fresh adapter over the activity's database is made on each load. The icon is switched
        // on only when a TYPE_USER row exists for this user's id.
        bookmarksDb = new BookmarksDbAdapter(getDatabase());
        if (bookmarksDb.bookmarkExists(BookmarksDbAdapter.TYPE_USER, apiUser.getId())) {
            bookmarkImage.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_button_bookmark_on));
        }

        bookmarkContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUser.this.toggleBookmark(v);
            }
        });

        shareContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUser.this.share();
            }
        });

        if (!apiUser.getString("homepage_url").equals("") && !apiUser.getString("homepage_url").equals("http://")) {
            homePageContainer.setFocusable(true);
            homePageContainer.setClickable(true);
            homePageContainer.setEnabled(true);
            homePageContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewUser.this.viewHomePage();
                }
            });
            homePageText.setTextColor(Color.WHITE);
        } else {
            homePageContainer.setFocusable(false);
            homePageContainer.setClickable(false);
            homePageContainer.setEnabled(false);
            homePageContainer.setOnClickListener(null);
            homePageText.setTextColor(Color.GRAY);
        }

        // The profile row depends only on a non-empty biography, even though viewProfile hands
        // over the whole user object.
        if (!apiUser.getString("biography").equals("")) {
            profileContainer.setFocusable(true);
            profileContainer.setClickable(true);
            profileContainer.setEnabled(true);
            profileContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewUser.this.viewProfile();
                }
            });
            profileText.setTextColor(Color.WHITE);
        } else {
            profileContainer.setFocusable(false);
            profileContainer.setClickable(false);
            profileContainer.setEnabled(false);
            profileContainer.setOnClickListener(null);
            profileText.setTextColor(Color.GRAY);
        }

        // The count is the number of APIImage sub-objects inside the first APIUserImages. For
        // example, one APIUserImages holding 3 images shows "3". The row is enabled whenever any
        // APIUserImages exists, so a group with no images shows "0" and stays clickable.
        APIObject[] apiUserImages = apiUser.getSubObjects("APIUserImages");
        if (apiUserImages.length > 0) {
            photosCount.setText(String.valueOf(apiUserImages[0].getSubObjects("APIImage").length));
            photosCount.setVisibility(View.VISIBLE);
            viewPhotosContainer.setFocusable(true);
            viewPhotosContainer.setClickable(true);
            viewPhotosContainer.setEnabled(true);
            viewPhotosContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewUser.this.viewPhotos();
                }
            });
            viewPhotosText.setTextColor(Color.WHITE);
        } else {
            photosCount.setVisibility(View.GONE);
            viewPhotosContainer.setFocusable(false);
            viewPhotosContainer.setClickable(false);
            viewPhotosContainer.setEnabled(false);
            viewPhotosContainer.setOnClickListener(null);
            viewPhotosText.setTextColor(Color.GRAY);
        }
        
        // Counts arrive as strings and are shown as received. An empty string or a value not above
        // zero hides the count and disables the row: "0" disables it, while "12" shows "12" and
        // opens the recordings list.
        if (!apiUser.getString("recordings_count").equals("") && Integer.valueOf(apiUser.getString("recordings_count")).intValue() > 0) {
            recordingsCount.setText(apiUser.getString("recordings_count"));
            recordingsCount.setVisibility(View.VISIBLE);
            recordingsContainer.setFocusable(true);
            recordingsContainer.setClickable(true);
            recordingsContainer.setEnabled(true);
            recordingsContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewUser.this.viewRecordings();
                }
            });
            recordingsText.setTextColor(Color.WHITE);
        } else {
            recordingsCount.setVisibility(View.GONE);
            recordingsContainer.setFocusable(false);
            recordingsContainer.setClickable(false);
            recordingsContainer.setEnabled(false);
            recordingsContainer.setOnClickListener(null);
            recordingsText.setTextColor(Color.GRAY);
        }
        
        // Same rule as recordings, applied to the playlist count and viewPlaylist.
        if (!apiUser.getString("playlist_count").equals("") && Integer.valueOf(apiUser.getString("playlist_count")).intValue() > 0) {
            playlistCount.setText(apiUser.getString("playlist_count"));
            playlistCount.setVisibility(View.VISIBLE);
            playlistContainer.setFocusable(true);
            playlistContainer.setClickable(true);
            playlistContainer.setEnabled(true);
            playlistContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewUser.this.viewPlaylist();
                }
            });
            playlistText.setTextColor(Color.WHITE);
        } else {
            playlistCount.setVisibility(View.GONE);
            playlistContainer.setFocusable(false);
            playlistContainer.setClickable(false);
            playlistContainer.setEnabled(false);
            playlistContainer.setOnClickListener(null);
            playlistText.setTextColor(Color.GRAY);
        }
        
        // Same rule for the fans count; the row opens ViewUserFans, which fetches by username.
        if (!apiUser.getString("fans_count").equals("") && Integer.valueOf(apiUser.getString("fans_count")).intValue() > 0) {
            fansCount.setText(apiUser.getString("fans_count"));
            fansCount.setVisibility(View.VISIBLE);
            fansContainer.setFocusable(true);
            fansContainer.setClickable(true);
            fansContainer.setEnabled(true);
            fansContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewUser.this.viewFans();
                }
            });
            fansText.setTextColor(Color.WHITE);
        } else {
            fansCount.setVisibility(View.GONE);
            fansContainer.setFocusable(false);
            fansContainer.setClickable(false);
            fansContainer.setEnabled(false);
            fansContainer.setOnClickListener(null);
            fansText.setTextColor(Color.GRAY);
        }
        
        // Same rule for the friends count, opening ViewUserFriends.
        if (!apiUser.getString("friends_count").equals("") && Integer.valueOf(apiUser.getString("friends_count")).intValue() > 0) {
            friendsCount.setText(apiUser.getString("friends_count"));
            friendsCount.setVisibility(View.VISIBLE);
            friendsContainer.setFocusable(true);
            friendsContainer.setClickable(true);
            friendsContainer.setEnabled(true);
            friendsContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewUser.this.viewFriends();
                }
            });
            friendsText.setTextColor(Color.WHITE);
        } else {
            friendsCount.setVisibility(View.GONE);
            friendsContainer.setFocusable(false);
            friendsContainer.setClickable(false);
            friendsContainer.setEnabled(false);
            friendsContainer.setOnClickListener(null);
            friendsText.setTextColor(Color.GRAY);
        }
        
        // Same rule for the favourite artists count, opening ViewUserFavoriteArtists.
        if (!apiUser.getString("favorite_artists_count").equals("") && Integer.valueOf(apiUser.getString("favorite_artists_count")).intValue() > 0) {
            favoriteArtistsCount.setText(apiUser.getString("favorite_artists_count"));
            favoriteArtistsCount.setVisibility(View.VISIBLE);
            favoriteArtistsContainer.setFocusable(true);
            favoriteArtistsContainer.setClickable(true);
            favoriteArtistsContainer.setEnabled(true);
            favoriteArtistsContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewUser.this.viewFavoriteArtists();
                }
            });
            favoriteArtistsText.setTextColor(Color.WHITE);
        } else {
            favoriteArtistsCount.setVisibility(View.GONE);
            favoriteArtistsContainer.setFocusable(false);
            favoriteArtistsContainer.setClickable(false);
            favoriteArtistsContainer.setEnabled(false);
            favoriteArtistsContainer.setOnClickListener(null);
            favoriteArtistsText.setTextColor(Color.GRAY);
        }
        
        // Same rule for the favourite users count, opening ViewUserFavoriteUsers.
        if (!apiUser.getString("favorite_users_count").equals("") && Integer.valueOf(apiUser.getString("favorite_users_count")).intValue() > 0) {
            favoriteUsersCount.setText(apiUser.getString("favorite_users_count"));
            favoriteUsersCount.setVisibility(View.VISIBLE);
            favoriteUsersContainer.setFocusable(true);
            favoriteUsersContainer.setClickable(true);
            favoriteUsersContainer.setEnabled(true);
            favoriteUsersContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewUser.this.viewFavoriteUsers();
                }
            });
            favoriteUsersText.setTextColor(Color.WHITE);
        } else {
            favoriteUsersCount.setVisibility(View.GONE);
            favoriteUsersContainer.setFocusable(false);
            favoriteUsersContainer.setClickable(false);
            favoriteUsersContainer.setEnabled(false);
            favoriteUsersContainer.setOnClickListener(null);
            favoriteUsersText.setTextColor(Color.GRAY);
        }
    }

    /**
     * Sends the first APIUserImages object to the gallery, with a "showPhotos" log entry for it to
     * carry. Without such an object there is nothing to open.
     */
    private void viewPhotos() {
        APILog apiLog = new APILog();
        apiLog.setMethod("showPhotos");
        // apiUser.getId() serves as the username throughout this class: in logs, bookmark rows,
        // share text and intent extras.
        apiLog.setParam("username", apiUser.getId());
        APIObject[] apiUserImages = apiUser.getSubObjects("APIUserImages");
        if (apiUserImages.length == 0) {
            return;
        }
        Intent intent = new Intent(this, ViewImageGallery.class);
        intent.putExtra("apiImages", apiUserImages[0]);
        intent.putExtra("apiLog", apiLog);
        startActivity(intent);
    }

    private void toggleBookmark(View v) {
        // The current state is read from the database on every tap rather than from the icon, so
        // repeated taps alternate between deleting and adding the row.
        if (bookmarksDb.bookmarkExists(BookmarksDbAdapter.TYPE_USER, apiUser.getId())) {
            bookmarksDb.deleteRow(BookmarksDbAdapter.TYPE_USER, apiUser.getId());
            bookmarkImage.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_button_bookmark_off));
            APILog apiLog = new APILog();
            apiLog.setMethod("delete");
            apiLog.setParam("username", apiUser.getId());
            apiLog.setParam("from", "user");
            // Each branch sends its own log asynchronously with "from" set to "user": "delete" on
            // removal and "addBookmark" on addition.
            apiLog.sendAsync();
        } else {
            // The new bookmark row is stored as strings: the type as the decimal form of
            // TYPE_USER, the id under "username" and the primary image URL.
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("type", String.valueOf(BookmarksDbAdapter.TYPE_USER));
            values.put("username", apiUser.getId());
            values.put("user_image_url", apiUser.getString("user_primary_image"));
            bookmarksDb.createRow(values);
            bookmarkImage.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_button_bookmark_on));

            APILog apiLog = new APILog();
            apiLog.setMethod("addBookmark");
            apiLog.setParam("username", apiUser.getId());
            apiLog.setParam("from", "user");
            apiLog.sendAsync();
        }
    }

    private void share() {
        // A new builder is made on each tap. The default message fills the user-share resource
        // string with the id and a profile link built from the id, and the subject is the id.
        sdb = new ShareDialogBuilder(this);
        sdb.setDefaultMessage(String.format(getResources().getString(R.string.default_share_message_user), apiUser.getId(), "http://www.app.example/?action=main.profile&username=" + apiUser.getId()));
        sdb.setDefaultSubject(apiUser.getId());
        // Parameters are added to the builder's own log before show() so that they travel with the
        // share.
        sdb.apiLog.setParam("from", "user");
        sdb.apiLog.setParam("username", apiUser.getId());
        sdb.show();
    }

    private void viewHomePage() {
        Uri uri = Uri.parse(apiUser.getString("homepage_url"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void viewProfile() {
        Intent intent = new Intent(this, ViewUserProfile.class);
        // Unlike the list screens, which receive only the username, the profile screen gets the
        // whole user object.
        intent.putExtra("apiUser", apiUser);
        intent.putExtra("from", "user");
        startActivity(intent);
    }

    /**
     * The list screens all receive the username and a "from" of "user". The fans, friends and
     * favourite screens below read "username" and fetch the list themselves.
     */
    private void viewRecordings() {
        Intent intent = new Intent(this, ViewUserRecordings.class);
        intent.putExtra("username", apiUser.getId());
        intent.putExtra("from", "user");
        startActivity(intent);
    }

    private void viewPlaylist() {
        Intent intent = new Intent(this, ViewUserPlaylist.class);
        intent.putExtra("username", apiUser.getId());
        intent.putExtra("from", "user");
        startActivity(intent);
    }

    private void viewFans() {
        Intent intent = new Intent(this, ViewUserFans.class);
        intent.putExtra("username", apiUser.getId());
        intent.putExtra("from", "user");
        startActivity(intent);
    }

    private void viewFriends() {
        Intent intent = new Intent(this, ViewUserFriends.class);
        intent.putExtra("username", apiUser.getId());
        intent.putExtra("from", "user");
        startActivity(intent);
    }

    private void viewFavoriteArtists() {
        Intent intent = new Intent(this, ViewUserFavoriteArtists.class);
        intent.putExtra("username", apiUser.getId());
        intent.putExtra("from", "user");
        startActivity(intent);
    }

    private void viewFavoriteUsers() {
        Intent intent = new Intent(this, ViewUserFavoriteUsers.class);
        intent.putExtra("username", apiUser.getId());
        intent.putExtra("from", "user");
        startActivity(intent);
    }

    /**
     * Builds the shared inner-page menu; returning true lets Android display it.
     */
    @Override    
    public boolean onCreateOptionsMenu (Menu menu) {
        super.onCreateOptionsMenu(menu);
        OptionsMenu optionsMenu = new OptionsMenu(this, menu);
        optionsMenu.setInnerPageMenu();
        return true;
    }
}
