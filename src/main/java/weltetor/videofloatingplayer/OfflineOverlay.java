package weltetor.videofloatingplayer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;

public class OfflineOverlay extends Service implements View.OnClickListener{

    FloatingPlayer player;
    View overlayView;
    boolean loaded = false;
    String currentFilePath;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new FloatingPlayer(this, 0);
        //Inflating the offline player control overlay
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        overlayView = inflater.inflate(R.layout.player_overlay_layout, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //extras put intent to the service, to defined which action we are triggering
        int action;
        try {
            action = intent.getIntExtra(getString(R.string.action), 2);
        }catch (Exception e){
            action = 0;
        }
        //all the controls other than load (action 1) only work once "loaded" is true, which is set when action 1 loads a video
        if(action == 1) {
            currentFilePath = intent.getStringExtra("filePath");
            player.setTitle(intent.getStringExtra("name"));
            player.loadMedia(currentFilePath, intent.getBooleanExtra("isUri", true));
            loaded = true;
        }
        else if(action == 2 && loaded)
            player.resume();
        else if(action == 3 && loaded)
            player.resetPosition();
        else if(action == 4 && loaded)
            player.hideToBackground();
        else if(action == 5 && loaded)
            player.togglePlayback();
        else if(action == 0 && loaded)
            player.close();
        return super.onStartCommand(intent, flags, startId);
    }
}
