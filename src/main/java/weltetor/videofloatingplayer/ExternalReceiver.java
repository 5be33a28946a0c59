/*
 * Receives links, shared text and opened files from other apps and hands them to the player
 * services without showing a screen of its own. onCreate first checks storage and overlay
 * permissions. When both hold, it routes the intent either to handleInput, which turns text into a
 * URL and starts OnlineOverlay, or to playOfflineFile, which starts OfflineOverlay and broadcasts
 * that the offline service started. Without the permissions it opens MainActivity instead. The url
 * field carries the normalized address from handleInput to startOnlineOverlay.
 */
package weltetor.videofloatingplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import java.io.File;

public class ExternalReceiver extends Activity {
    //external receiver for intents
    String url;

    private void playOfflineFile(String filePath){
        //start service, send the intent to OfflineOverlay that service to play a local video file
        Intent startService = new Intent(this, OfflineOverlay.class);
        // Action 1 is the value OfflineOverlay treats as load; it stores the path and marks the
        // player as loaded.
        startService.putExtra(getString(R.string.action), 1);
        startService.putExtra("filePath", filePath);
        startService.putExtra("name", new File(filePath).getName().replace("%20", " "));
        startService.putExtra("isUri", true);
        startService(startService); //starting the service

        Intent broadcastServiceStarted = new Intent("BGvideo offline service started");
        // MainActivity listens for this action and refreshes its offline controls bar.
        sendBroadcast(broadcastServiceStarted); //send broadcast to main activity for updating the player controls
    }

    void startOnlineOverlay(){
        Intent onlineService = new Intent(this, OnlineOverlay.class);
        onlineService.putExtra(getString(R.string.action), 1);
        onlineService.putExtra("url", url);
        startService(onlineService);
        onResume();
    }

    void handleInput(String dataString){
        //if extra is not empty then send it to the online player service
        if(!dataString.trim().equals("")){
            // The normalized address is kept in the field because startOnlineOverlay reads url
            // from there, not from an argument.
            url = normalizeUrl(dataString);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) { //ask for display over apps permission
                    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
                    // On this branch the online service is not started; only the overlay settings
                    // screen opens.
                    this.startActivityForResult(i, 1);
                }
                else
                    startOnlineOverlay();
            }
            else
                startOnlineOverlay();
        }
    }

    String normalizeUrl(String dataString){
        if(!Patterns.WEB_URL.matcher(dataString).matches())
            dataString = "https://www.google.com/search?as_q="+Uri.encode(dataString.trim().replaceAll("\\s", " "), " ").replace(' ', '+');
        else{
            if(!(dataString.startsWith("https://") || dataString.startsWith("http://")))
                dataString = "https://"+dataString;
        }
        return dataString;
    }

    boolean hasRequiredPermissions(){
        boolean hasFilesPerm, hasOverlayPerm, permissions[] = new boolean[]{false, false};

        //check for read media permission
        hasFilesPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED? true: false;
        if(hasFilesPerm)
            permissions[0] = true;

        // Before Android M overlay drawing needs no runtime grant, so it counts as granted.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(Settings.canDrawOverlays(this))
                permissions[1] = true;
        }
        else
            permissions[1] = true;

        if(!permissions[0] || !permissions[1])
            return false;
        else
            return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //if permissions are not granted, load the MainActivity, it will ask for permissions
        if(hasRequiredPermissions()) {
            try {
                // The checks run in order: a browser link first, then shared text, and anything
                // else is treated as a local file URI.
                if (getIntent().hasCategory(Intent.CATEGORY_BROWSABLE))
                    //link opened from a browser
                    handleInput(getIntent().getData().toString());
                else if (getIntent().getAction().equals(Intent.ACTION_SEND))
                    //shared text
                    handleInput(getIntent().getStringExtra(Intent.EXTRA_TEXT));
                else
                    //local files
                    playOfflineFile(getIntent().getData().toString());
            } catch (Exception e) {
                // Any exception while routing the intent is logged and reported with a toast.
                Log.d("BGvideo", e.getMessage());
                Toast.makeText(ExternalReceiver.this, getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
            }
            // Closes this activity together with the ones below it in the task.
            finishAffinity(); //quitting directly without loading MainActivity
        }
        else{
            startActivity(new Intent(this, MainActivity.class));
            this.finish(); //finish this activity
        }
    }
}
