package weltetor.videofloatingplayer;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener{
    //variable for navigation drawer
    DrawerLayout drawerLayout;
    NavigationView navigationView;

    //view for showing video list
    ListView videoList;
    VideoListAdapter videoAdapter;

    //permission layout, permission views and button
    TextView storagePermText, overlayPermText;
    Button askPermissionsButton;

    //layout & views for displaying after all permission is granted
    LinearLayout permissionLayout, noVideoLayout, alreadyPlayingBar, afterPermissionLayout;
    Button showButton, recenterButton, backgroundButton, closeButton;

    //ad
    AdView adView;
    AdRequest adRequest;

    //library file unpacked from the assets
    File libraryFile;

    //broadcast receivers for receiving broadcasts
    IntentFilter fileDeletedFilter, playerClosedFilter, serviceStartedFilter, resumeFilter;
    BroadcastReceiver fileDeletedReceiver, playerClosedReceiver, serviceStartedReceiver, resumeReceiver;

    //preferences
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    //deals with the navigation drawer click
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()){
            case R.id.onlineVideo:
                //before opening check for permissions. without them app won't work properly
                boolean[] permissions = checkPermissions();
                if(permissions[0] && permissions[1])
                    //if the user has already granted all the permissions then start the online player
                    startActivity(new Intent(this, OnlinePlayer.class));
                else
                    Toast.makeText(this, getString(R.string.grantPermissionsFirst), Toast.LENGTH_SHORT).show();
                break;
            case R.id.helpPage:
                startActivity(new Intent(this, HelpPage.class));
                break;
            case R.id.changelog:
                AlertDialog.Builder changelogDialog = new AlertDialog.Builder(this);
                changelogDialog.setTitle(getString(R.string.changelog));
                changelogDialog.setMessage(getString(R.string.version_1_0)+"\n"+getString(R.string.version_1_0_content)).setPositiveButton(android.R.string.ok, null).show();
                break;
            case R.id.about:
                //the about section is inflated from a layout
                new AlertDialog.Builder(this).setView(getLayoutInflater().inflate(R.layout.about_app, null)).setTitle(getString(R.string.about)).setPositiveButton(android.R.string.ok, null).show();
                break;
            case R.id.thanks:
                //thanks and credits
                new AlertDialog.Builder(this).setMessage(getString(R.string.thanksToAll)+"\n\nMay be useful "+getString(R.string.tester)+"\nRegards "+getString(R.string.logoAndDesign)).setPositiveButton(android.R.string.ok, null).show();
                break;
            case R.id.rate:
                //show the rating dialog although user had rated it previously
                showRatingDialog(true);
                break;
            default:
                break;
        }
        drawerLayout.closeDrawer(Gravity.START); //closing the navigation drawer after clicks
        return true;
    }

    void showRatingDialog(final boolean ratedBefore){
        AlertDialog.Builder ratingDialog = new AlertDialog.Builder(this);
        ratingDialog.setTitle("Your opinion is valuable").setIcon(R.drawable.ic_rate).setMessage("Please rate this app and leave a review for future improvements.").setPositiveButton("SURE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("market://details?id=com.example.videofloatingplayer");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                //user rated it. do not ask again
                preferencesEditor.putBoolean("askForRating", false);
                preferencesEditor.commit();
            }
        });

        //if user arrives this dialog from menu item, then just cancel other option!
        if(!ratedBefore) {
            ratingDialog.setNeutralButton("Never show", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    preferencesEditor.putBoolean("askForRating", false);
                    preferencesEditor.commit();
                    MainActivity.this.finish();
                }
            }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //if user clicks on "later" then just finish
                    MainActivity.this.finish();
                }
            });
        }
        else
            ratingDialog.setNegativeButton("Cancel", null);
        ratingDialog.show();
    }

    void refreshVideoList(){
        final Vector<String> videoPaths = queryVideoPaths();
        if(videoPaths != null && videoPaths.size() != 0){
            videoList.invalidate();
            videoAdapter = new VideoListAdapter(MainActivity.this, videoPaths);
            videoList.setAdapter(videoAdapter);
        }
        else{
            //if the video list is empty then tell the user no video was found
            afterPermissionLayout.setVisibility(View.GONE);
            noVideoLayout.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
        }
    }

    void updateOfflineControls(){
        //the function which checks whether the floatingplayer service is running to show/hide offline control bar layout
        if(isOverlayServiceRunning())
            alreadyPlayingBar.setVisibility(View.VISIBLE);
        else
            alreadyPlayingBar.setVisibility(View.GONE);
    }

    public Vector<String> queryVideoPaths(){
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String mediaProjection[] = { MediaStore.Video.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, mediaProjection, null, null, null);
        Vector<String> files = new Vector<>(1);
        if(cursor != null) { //sanity check
            while (cursor.moveToNext()) {
                files.addElement(cursor.getString(0));
            }
            cursor.close();
        }
        return files;
    }

    boolean[] checkPermissions(){
        //keeps track of what permissions are in place, what aren't
        boolean permissions[] = new boolean[]{false, false};

        //permission for storageReadWrite, mandatory!
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            permissions[0] = true;
        }

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this))
            //permission for drawing over apps, mandatory!
                permissions[1] = true;
        }
        else
            permissions[1] = true; //for old devices with no runtime permit system, overlay permission is internally true
        return permissions;
    }

    void requestPermissions(){
        boolean permissions[] = checkPermissions();
        if(!permissions[0]) {
            //ActivityCompat to support android pre-api 23, 0 is the request code for the storage permissions
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        if(!permissions[1]){
            //For overlay permission, just show an alert dialog and push the user to the settings fragment
            new AlertDialog.Builder(this).setTitle(getString(R.string.drawOverOtherApps)).setMessage(getString(R.string.drawOverOtherAppsDesc)).setIcon(R.drawable.ic_warn).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    boolean unpackLibrary(){
        boolean result = false;
        AssetManager assetManager = getAssets();
        //copy the bundled BGvideoLib.jar from the assets to the library file; both streams close either way
        try(InputStream inputStream = assetManager.open("BGvideoLib.jar");
            FileOutputStream fileOutputStream = new FileOutputStream(libraryFile)){
            int  read;
            byte[] buffer = new byte[1024];
            while((read = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, read);
            }
            result = true;
        }catch(Exception e){
            e.printStackTrace();
            libraryFile.delete();//a part-written library would pass for unpacked at the next resume
        }
        return result;
    }

    @Override
    public void onBackPressed(){
        if(drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START); //on back press, if navigation drawer is shown then just close it and stay in the main activity
        else{
            //ask user for rating, independent from later
            if(preferences.getBoolean("askForRating", true)){
                showRatingDialog(false);
            }
            else {
                //otherwise he is selecting the back button to destroy this app
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        //tasks for the offline controls goes here
        if(id == R.id.closeOfflineOverlay || id == R.id.showOfflineOverlay || id == R.id.recenterOfflineOverlay || id == R.id.backgroundOfflineOverlay){
            Intent startService = new Intent(this, OfflineOverlay.class);
            if(id == R.id.closeOfflineOverlay)
                startService.putExtra(getString(R.string.action), 0);
            else if(id == R.id.showOfflineOverlay)
                startService.putExtra(getString(R.string.action), 2);
            else if(id == R.id.recenterOfflineOverlay)
                startService.putExtra(getString(R.string.action), 3);
            else
                startService.putExtra(getString(R.string.action), 4);
            startService(startService);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        libraryFile = new File(getFilesDir(), "BGvideoLib.jar");//private to the app, so no other app can put code there

        //Code for implementing navigation drawer ---------------
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        //firstRun
        if(preferences.getBoolean("firstRun", true)){
            //default settings
            preferencesEditor.putBoolean("alwaysInScreen", false);
            preferencesEditor.putBoolean("firstRun", false);
            preferencesEditor.putBoolean("autoClose", true);
            preferencesEditor.putBoolean("autoHideControls", true);
            preferencesEditor.putBoolean("homeButtonHide", false);
            preferencesEditor.putInt("version", 1);
            preferencesEditor.commit();
            new AlertDialog.Builder(this).setTitle(getString(R.string.helloUser)).setMessage(R.string.firstRun).setPositiveButton(android.R.string.ok, null).setNeutralButton(getString(R.string.helpLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.startActivity(new Intent(MainActivity.this, HelpPage.class));
                }
            }).show();
        }
        //Initializing the action for navigation drawer clicks
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        //End code for implementing navigation drawer ------------------

        videoList = (ListView) findViewById(R.id.videoList);

        //initializing layout & views for permission page
        afterPermissionLayout = (LinearLayout) findViewById(R.id.afterPermissionGranted);
        permissionLayout = (LinearLayout) findViewById(R.id.permissionView);
        noVideoLayout = (LinearLayout) findViewById(R.id.noVideoView);
        storagePermText = (TextView) findViewById(R.id.storagePerm);
        overlayPermText = (TextView) findViewById(R.id.overlayPerm);

        //initializing the permission button
        askPermissionsButton = (Button) findViewById(R.id.askForPermissions);
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
            askPermissionsButton.setTextColor(Color.BLACK);
        askPermissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions();
            }
        });

        //initializing the BroadcastReceiver
        fileDeletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("success", false))
                    MediaScannerConnection.scanFile(MainActivity.this, new String[]{intent.getStringExtra("path")}, null, new MediaScannerConnection.OnScanCompletedListener() { //scan the deleted target file
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            MainActivity.this.sendBroadcast(new Intent("BGvideo main activity onResume"));
                        }
                    });
                else
                    Toast.makeText(context, getString(R.string.fileDeletionFailed), Toast.LENGTH_SHORT).show();
            }
        };
        fileDeletedFilter = new IntentFilter("BGvideo file deleted");
        //registering the BroadcastReceiver to deal with file deletion
        registerReceiver(fileDeletedReceiver, fileDeletedFilter);

        //initializing the layout & views for the offline controls
        alreadyPlayingBar = (LinearLayout) findViewById(R.id.alreadyPlayingOfflineControlsBar);
        showButton = (Button) findViewById(R.id.showOfflineOverlay);
        showButton.setOnClickListener(this);
        recenterButton = (Button) findViewById(R.id.recenterOfflineOverlay);
        recenterButton.setOnClickListener(this);
        backgroundButton = (Button) findViewById(R.id.backgroundOfflineOverlay);
        backgroundButton.setOnClickListener(this);
        closeButton = (Button) findViewById(R.id.closeOfflineOverlay);
        closeButton.setOnClickListener(this);

        //initializing the receivers for those actions. Example, showing the offline controls bar only when the playback is started
        playerClosedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity.this.updateOfflineControls();
            }
        };
        playerClosedFilter = new IntentFilter("BGvideo offline player closed");
        registerReceiver(playerClosedReceiver, playerClosedFilter);

        //initializing the receivers for those actions. Example, showing the offline controls bar only when the service is started
        serviceStartedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity.this.updateOfflineControls();
            }
        };
        serviceStartedFilter = new IntentFilter("BGvideo offline service started");
        registerReceiver(serviceStartedReceiver, serviceStartedFilter);

        //receivers to deal with perform "onResume()" from other extra classes
        resumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity.this.onResume();
            }
        };
        resumeFilter = new IntentFilter("BGvideo main activity onResume");
        registerReceiver(resumeReceiver, resumeFilter);

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView = (AdView) findViewById(R.id.main_ad);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                //the reason can be many. No internet, etc. In that case just hide this ad view
                adView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(fileDeletedReceiver); //unregistering the receiver
        unregisterReceiver(playerClosedReceiver); //unregistering the receiver
        unregisterReceiver(serviceStartedReceiver); //unregistering the receiver
        unregisterReceiver(resumeReceiver); //unregistering the receiver
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.preferences:
                startActivity(new Intent(this, PreferenceScreen.class));
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //update the visibility of stuffs after permission granting, after updating the permission
        storagePermText.setVisibility(View.GONE);
        overlayPermText.setVisibility(View.GONE);
        boolean[] result = checkPermissions();
        if(result[0] && result[1]){
            if(!libraryFile.exists()) {
                libraryFile.getParentFile().mkdirs();
                Toast.makeText(this, getString(R.string.unpackingLibrary), Toast.LENGTH_SHORT).show();
                if(unpackLibrary())
                    Toast.makeText(this, getString(R.string.libraryUnpacked), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, getString(R.string.libraryNotUnpacked), Toast.LENGTH_SHORT).show();
            }
            afterPermissionLayout.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
            noVideoLayout.setVisibility(View.GONE);
            refreshVideoList();
        }
        else{
            afterPermissionLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
            noVideoLayout.setVisibility(View.GONE);
            if(!result[0])
                storagePermText.setVisibility(View.VISIBLE);
            if(!result[1])
                overlayPermText.setVisibility(View.VISIBLE);
        }
        updateOfflineControls(); //update the offline playback controls
    }

    boolean isOverlayServiceRunning(){
        boolean serviceRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(OfflineOverlay.class.getName())) {
                serviceRunning = true;
                break;
            }
        }
        return serviceRunning;
    }
}
