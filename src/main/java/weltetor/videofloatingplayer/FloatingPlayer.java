/*
 * Runs a movable, resizable overlay window above other apps that plays either a video file in a
 * VideoView (player type 0) or a web page in a WebView (player type 1). The constructor inflates
 * the layout, wires the touch listeners, adds the root layout as a window, registers receivers for
 * system-dialog dismissal, screen off and on, and two custom actions, then runs setupOffline or
 * setupOnline. Position and size live in the shared windowParams, which the drag handlers, the
 * resize handles, clampToScreen and snapToEdge all rewrite before calling updateViewLayout.
 * Controls move between shown, dimmed, faded, collapsed and fullscreen states through
 * showControls, hideControls, collapseControls and the fullscreen methods, with three
 * CountDownTimer subclasses fading controls and handles and advancing the seek bar. A background
 * task reports through onComplete whether a page may play while hidden, and close removes the
 * windows, receivers and notification and then stops the service.
 */
package weltetor.videofloatingplayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class FloatingPlayer implements View.OnClickListener, AsyncCallback{

    /**
     * Besides picking the setup path, the back-key branch, the notification intents and the
     * closing broadcast, this value is also the notification id, so the two player types post
     * separate notifications.
     */
    int playerType;//online: (player==1), offline: (player==0)
    Context context;
    /**
     * Flags are read from here each time they are checked (alwaysInScreen, homeButtonHide,
     * autoHideControls, autoClose), so a changed preference applies at the next check without
     * rebuilding the player.
     */
    SharedPreferences prefs;
    //dimension parameters
    int screenWidth, screenHeight, windowType, startWindowX, startWindowY, minWidth=200, minHeight=200, toolbarWidth=0, dragOffsetX, dragOffsetY, touchStartRawX, touchStartRawY;
    WindowManager windowManager;
    /**
     * windowParams places the main player window and is changed in place by every drag and resize;
     * touchOverlayParams places the transparent touchBlocker window, is rebuilt each time the
     * blocker is added, and follows windowParams while the blocker is dragged.
     */
    WindowManager.LayoutParams windowParams, touchOverlayParams;
    //notification tasks
    Intent contentIntent, recenterIntent, closeIntent, mediaIntent;
    /**
     * Text shown in the notification; a new page sets it to the page URL first and onReceivedTitle
     * replaces it with the page title.
     */
    String title = "";
    /**
     * Starts null; onPageStarted sets a default drawable and onReceivedIcon replaces it with the
     * page's favicon.
     */
    Bitmap icon = null;
    /**
     * Address of the current online page, checked against favourites to pick the filled or outline
     * star.
     */
    String url = "";
    //root layout
    View rootView;
    /**
     * Holds the view the WebChromeClient hands over for HTML fullscreen video so onHideCustomView
     * can remove that same view again.
     */
    View customView = null;
    RelativeLayout rootLayout;
    //media playback state
    boolean controlsVisible=true, offline = false, hidden=false;
    /**
     * Non-null only while the resize handles are counting down to fade out; cancelHandleTimer
     * clears it so the next touch can start a fresh countdown.
     */
    HandleTimer handleTimer = null;
    //web views
    WebView webView;
    /**
     * videoContainer and videoView stay null in online mode because only setupOffline creates
     * them.
     */
    RelativeLayout videoContainer = null;
    VideoView videoView=null;
    //offline media data
    long position=0, duration=0, tickInterval=50;
    /**
     * Drives the offline seek bar from elapsed time; null whenever playback is paused or the timer
     * has finished.
     */
    ProgressTimer progressTimer = null;
    /**
     * startControlsTimer creates a timer only while this is null, so repeated hideControls calls
     * do not restart a fade already under way.
     */
    ControlsTimer controlsTimer = null;
    //layouts
    LinearLayout.LayoutParams videoLayoutParams;
    RelativeLayout controlsContainer;
    Toolbar toolbar;
    /**
     * Transparent view added as a separate window over the video while controls are faded or
     * collapsed; the main window is untouchable in those states, so this view takes the drags that
     * move the player and the tap that brings controls back.
     */
    View touchBlocker;
    View contentView;
    //buttons and controls
    ImageButton closeButton, resizeToggleButton, favouriteButton, hideControlsButton, fullscreenButton, moveHandle, resizeBottomRight, resizeTopLeft, resizeBottomLeft, resizeTopRight;
    Button backgroundUrlButton;
    SeekBar seekBar;
    ProgressBar progressBar;
    //broadcast receivers
    BroadcastReceiver closeReceiver, screenOffReceiver, screenOnReceiver, bringInReceiver, hideControlsReceiver;
    IntentFilter closeFilter, screenOffFilter, screenOnFilter, bringInFilter, hideControlsFilter;
    //favourites
    VideoStorage favourites;

    /**
     * Builds the whole overlay and shows it at once; player 0 runs setupOffline, player 1 runs
     * setupOnline, and any other value runs neither setup.
     */
    FloatingPlayer(final Context context, final int player) {
        //initialize variables
        this.prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        this.context = context;
        this.playerType=player;

        //dimension settings
        windowType = WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach whatever lies beneath, and
        // FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE to rootLayout so an outside tap can dim
        // the controls.
        windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.RGBA_8888);
        // With no gravity bits set, x and y act as offsets of the window from the screen centre;
        // clampToScreen and resetPosition both depend on this.
        windowParams.gravity = Gravity.NO_GRAVITY;
        //set initial start positions
        windowParams.windowAnimations = android.R.style.Animation_Toast;
        // Both start at 0, the centred position.
        startWindowX = windowParams.x;
        startWindowY = windowParams.y;

        //This is main view
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.player_overlay_layout, null);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // Created here but put on screen only by collapseControls or ControlsTimer; restoreLayout,
        // hideToBackground and close remove it when it is attached.
        touchBlocker = new View(context);
        // A drag moves the blocker and the player window together; a gesture whose position never
        // moves more than one pixel from the start on either axis counts as a tap, which removes
        // the blocker and restores the controls.
        touchBlocker.setOnTouchListener(new View.OnTouchListener() {
            // Set once the drag passes the one-pixel threshold and kept for the rest of the
            // gesture, so a drag that returns to its starting point is still not a tap.
            boolean moved=false;
            int deltaX, deltaY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Remembering the offset between window origin and finger keeps the window
                    // from jumping under the finger: window x 100 with the finger at raw x 400
                    // gives offset -300, so a move to raw x 450 places the window at 150.
                    startWindowX = windowParams.x;
                    startWindowY = windowParams.y;
                    //get touch offset
                    dragOffsetX = startWindowX - (int)event.getRawX();
                    dragOffsetY = startWindowY - (int)event.getRawY();
                    //reset trigger
                    moved = false;
                }
                else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    //move window with the touch
                    windowParams.x = touchOverlayParams.x = (int) event.getRawX() + dragOffsetX;
                    windowParams.y = touchOverlayParams .y= (int) event.getRawY() + dragOffsetY;
                    // Online players, and offline ones only when the user asked for
                    // alwaysInScreen, are held inside the screen while dragging; otherwise an
                    // offline player may be dragged partly off screen.
                    if(!offline || prefs.getBoolean("alwaysInScreen", false)) {
                        //ensure it doesnot go off screen
                        int[] coordinates = clampToScreen(windowParams.x, windowParams.y);
                        //set start
                        touchOverlayParams.x = windowParams.x = coordinates[0];
                        touchOverlayParams.y = windowParams.y = coordinates[1];
                    }
                    //check movement
                    deltaX = startWindowX - windowParams.x;
                    deltaY = startWindowY - windowParams.y;
                    if(!moved) {
                        // Compared against the position at ACTION_DOWN rather than the previous
                        // move, so small jitter accumulates into one threshold check.
                        if (Math.abs(deltaX) > 1 || Math.abs(deltaY) > 1) {
                            moved = true;
                        }
                    }
                    // Both windows get the same x and y so the transparent blocker stays exactly
                    // over the video while it moves.
                    windowManager.updateViewLayout(touchBlocker, touchOverlayParams);
                    windowManager.updateViewLayout(rootLayout, windowParams);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(!moved) {//If not moved, show controls
                        // On a tap the blocker window is taken off first so touches reach the
                        // player again, then showControls makes the main window touchable and
                        // focusable.
                        windowManager.removeView(touchBlocker);
                        showControls();
                    }
                    else {//otherwise, snap to edge
                        if(!offline || prefs.getBoolean("alwaysInScreen", false)) {
                            snapToEdge();
                        }
                    }
                }
                // Returning false does not consume the gesture, so later events of the same
                // gesture still arrive here.
                return false;
            }
        });
        webView = (WebView) rootView.findViewById(R.id.webViewActual);
        // Keeps the WebView's normal-size parameters so exitFullscreen can put the window back to
        // this size; loadMedia replaces them once a video's size is known.
        videoLayoutParams = (LinearLayout.LayoutParams)webView.getLayoutParams();

        // Back is handled only when the key comes up: online it first walks back through WebView
        // history, then leaves fullscreen (the toolbar is GONE only in fullscreen), otherwise dims
        // the controls. Any other key goes to the normal dispatch.
        rootLayout = new RelativeLayout(context){
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK :
                        if(event.getAction()!=KeyEvent.ACTION_UP) return false;//act once a press, as the key comes up
                        // Each back press does only one of these steps, so leaving fullscreen on a
                        // page with history takes several presses.
                        if(playerType==1) {//online
                            if(webView.canGoBack()) webView.goBack();
                            else if(toolbar.getVisibility()==View.GONE) exitFullscreen();
                            else hideControls();
                        }
                        else if(playerType==0) {//offline
                            if(toolbar.getVisibility()==View.GONE) exitFullscreen();
                            else hideControls();
                        }
                        // Returns false without calling super, so the back key never reaches the
                        // default handling of the window.
                        return false;
                }
                // if code reached here, pass your task back to your system
                return super.dispatchKeyEvent(event);
            }
        };
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(contentParams);
        rootLayout.addView(rootView);
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
            }
        });
        // ACTION_OUTSIDE only arrives while windowParams carries FLAG_WATCH_OUTSIDE_TOUCH;
        // collapseControls and the controls fade drop that flag, so outside taps are ignored
        // there.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_OUTSIDE) {
                    hideControls();
                }
                return false;
            }
        });
        //get display width
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // Screen size is captured once here; every later clampToScreen call bounds the window with
        // these values.
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        //this is drag handle
        toolbar.setOnTouchListener(new View.OnTouchListener() {
            // The toolbar is the drag handle while controls are shown; unlike the blocker drag
            // there is no tap detection, and a press hides the resize handles and re-shows the
            // controls.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Pressing cancels any handle fade and makes the handles transparent and inert
                // before the drag starts.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    //stop handle timer
                    cancelHandleTimer();
                    //collapse handles
                    prepareResizeHandles();
                    //get window position
                    startWindowX = windowParams.x;
                    startWindowY = windowParams.y;
                    //get touch offset
                    dragOffsetX = startWindowX - (int)event.getRawX();
                    dragOffsetY = startWindowY - (int)event.getRawY();
                    //show controls maintaining automatic close policy
                    showControls();
                }
                else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    //move window with the touch
                    windowParams.x = (int) event.getRawX() + dragOffsetX;
                    windowParams.y = (int) event.getRawY() + dragOffsetY;
                    if(!offline || prefs.getBoolean("alwaysInScreen", false)) {
                        //ensure it doesnot go off screen
                        int[] coordinates = clampToScreen(windowParams.x, windowParams.y);
                        //set start
                        startWindowX = windowParams.x = coordinates[0];
                        startWindowY = windowParams.y = coordinates[1];
                    }
                    // Only the main window moves here; the blocker is not on screen while the
                    // toolbar can be touched.
                    windowManager.updateViewLayout(rootLayout, windowParams);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(!offline || prefs.getBoolean("alwaysInScreen", false)) {//make sure its on screen if offline
                        snapToEdge();
                    }
                }
                return false;
            }
        });

        //get toolbarWidth for resizing window and set values for minimum resizable dimensions of window and webView
        contentView = rootView.findViewById(R.id.content);
        // Posted so it runs after the first layout pass, when the toolbar has a width; before that
        // getWidth returns 0. Online, a 900 px toolbar gives a minimum of 600 x 400 and a WebView
        // 900 px wide.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                toolbarWidth = toolbar.getWidth();
                if(playerType == 1) {//online
                    minWidth = 2*toolbarWidth/3;
                    minHeight = 2*minWidth/3;
                    webView.getLayoutParams().width = toolbarWidth;
                }
            }
        });

        //this layout holds controls in bottom of webview
        controlsContainer = (RelativeLayout) rootView.findViewById(R.id.webViewControls);
        // Touching the bottom controls while the toolbar is shown calls showControls, which
        // cancels a pending fade; returning false lets the touch still reach the buttons.
        controlsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(toolbar.getVisibility()==View.VISIBLE) showControls();//hide timer
                return false;
            }
        });
        //client buttons
        closeButton = (ImageButton) rootView.findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        resizeToggleButton = (ImageButton) rootView.findViewById(R.id.toResize);
        resizeToggleButton.setOnClickListener(this);
        // No click listener is attached to this button in this class; setupOnline only swaps its
        // star image and setupOffline hides it.
        favouriteButton = (ImageButton) rootView.findViewById(R.id.addFavourite);
        hideControlsButton = (ImageButton) rootView.findViewById(R.id.hide_controls);
        hideControlsButton.setOnClickListener(this);
        backgroundUrlButton = (Button) rootView.findViewById(R.id.backgroundUrl);
        backgroundUrlButton.setOnClickListener(this);
        fullscreenButton = (ImageButton)rootView.findViewById(R.id.fullscreen);
        fullscreenButton.setOnClickListener(this);
        seekBar = (SeekBar)rootView.findViewById(R.id.offlineSeekbar);

        //initialize windowManager after adding all parent views
        windowManager.addView(rootLayout, windowParams);

        //initialize broadcast receivers
        closeReceiver = new BroadcastReceiver() {
            // ACTION_CLOSE_SYSTEM_DIALOGS is sent when system dialogs are dismissed, such as on a
            // home press. In fullscreen the player always hides; otherwise only when
            // homeButtonHide is set.
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                if(toolbar.getVisibility()==View.GONE) {//in fullscreen
                    hideToBackground();
                    // The receiver unregisters itself after hiding, and resume registers it again;
                    // the try blocks in unregisterReceivers absorb the error if it is already
                    // unregistered at close.
                    ctxt.unregisterReceiver(closeReceiver);//stop listening
                }
                else {//not in fullscreen, hide only if enabled in preferences
                    boolean shouldHide = prefs.getBoolean("homeButtonHide", false);
                    if(shouldHide) {
                        hideToBackground();
                        ctxt.unregisterReceiver(closeReceiver);//stop listening
                    }
                }
            }
        };
        // Registered against the context passed in, which must outlive the player until close
        // unregisters it.
        closeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(closeReceiver, closeFilter);
        screenOffReceiver = new BroadcastReceiver() {
            // Only the online WebView is paused when the screen turns off; offline VideoView
            // playback is left as it is.
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                //screen is off, stop playback
                if(!offline) {//only stop if its not offline
                    webView.onPause();
                    webView.pauseTimers();
                }
            }
        }; //end of screen off broadcast
        screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(screenOffReceiver, screenOffFilter);

        screenOnReceiver = new BroadcastReceiver() {
            // Resumes the WebView online, then restores fullscreen window settings if the player
            // was fullscreen and not sent to the background.
            public void onReceive(Context ctxt, Intent intent) {
                //screen is on, resume playback
                if(!offline) {//only resume if its online
                    webView.onResume();
                    webView.resumeTimers();
                }
                // hidden is set only by hideToBackground, so a player hidden from fullscreen stays
                // hidden instead of filling the screen again.
                if(!hidden && toolbar.getVisibility()==View.GONE) enterFullscreen();//re-enter fullscreen only if gone from screen using fullscreen
            }
        }; //end of screen on broadcast
        screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(screenOnReceiver, screenOnFilter);

        bringInReceiver = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                // Clamps the window back inside the screen regardless of player type or the
                // alwaysInScreen preference.
                snapToEdge();
            }
        }; //end of bring in broadcast
        // Custom action names; the same strings must be used by whatever sends these broadcasts
        // elsewhere in the app.
        bringInFilter = new IntentFilter("BGvideo bring in screen");
        context.registerReceiver(bringInReceiver, bringInFilter);

        hideControlsReceiver = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                // Acts only when controls are already dimmed, reapplying the dimmed state; when
                // they are shown the broadcast is ignored.
                if(!controlsVisible) {
                    hideControls();//restart timer
                }
            }
        }; //end of hide controls broadcast
        hideControlsFilter = new IntentFilter("BGvideo hide controls");
        context.registerReceiver(hideControlsReceiver, hideControlsFilter);

        //other things convenient for online player
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        //initialize window resize handles
        resizeTopLeft = (ImageButton) rootView.findViewById(R.id.resizeTopLeft);
        resizeTopRight = (ImageButton) rootView.findViewById(R.id.resizeTopRight);
        resizeBottomLeft = (ImageButton) rootView.findViewById(R.id.resizeBottomLeft);
        resizeBottomRight = (ImageButton) rootView.findViewById(R.id.resizeBottomRight);
        moveHandle = (ImageButton) rootView.findViewById(R.id.move_window);
        // Both setups run after the window is added and the receivers registered, so their
        // listeners attach to views already on screen.
        if(playerType==0) {//offline
            setupOffline();
        }
        else if(playerType==1) {//online player
            setupOnline();
        }

        //initialize favourites
        favourites = new VideoStorage();
    }

    /**
     * Offline, playback state and the progress timer flip together because the seek bar follows
     * only the timer, not the player; the notification is then rebuilt with the matching play or
     * pause icon. Online, the WebView and its timers are paused and resumed straight after one
     * another.
     */
    void togglePlayback() {
        if(playerType==0) {
            //toggle playback
            if(videoView.isPlaying()) {
                videoView.pause();
                // Cancelling freezes position at the last tick, which startProgressTimer later
                // uses to size the remaining countdown.
                cancelProgressTimer();
            }
            else {
                videoView.start();
                startProgressTimer();
            }
            // Passing false makes showNotification read isPlaying for the icon.
            showNotification(false);
        }
        else {
            //not possible for online video to toggle playback
            webView.onPause();
            webView.pauseTimers();
            webView.onResume();
            webView.resumeTimers();
        }
    }
    void setTitle(String title) {
        this.title = title;
    }

    /**
     * Relies on videoView and videoContainer, which only setupOffline creates. Metadata is read
     * first so an unreadable file or one without size or duration fails before anything changes: a
     * toast is shown and the player closes. Otherwise, after the next layout pass, the WebView is
     * sized to the toolbar width and the media's proportions, the video container is placed inside
     * it and playback starts.
     */
    void loadMedia(final String url, final boolean isLocal) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Clears WebView history so the back key leaves fullscreen or dims controls instead of
            // navigating.
            webView.clearHistory();
            // A remote source is given as a URL string; a local one is parsed as a Uri and
            // resolved through the context.
            if (!isLocal) {
                retriever.setDataSource(url);
            } else {
                retriever.setDataSource(context, Uri.parse(url));
            }
            //read the media dimensions and duration here, where a file that lacks them is caught
            final int mediaHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            final int mediaWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            final int mediaDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            //set correct media dimensions
            showControls();
            // Controls are shown first so the toolbar is visible and measured; the post waits for
            // that layout before its width is read.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    //set video source
                    videoView.setVideoPath(url);
                    // The toolbar's measured width sets the player width, so the video always
                    // starts as wide as the toolbar.
                    int videoWidth = toolbar.getMeasuredWidth();
                    int videoHeight;
                    // Landscape video keeps its aspect ratio: 1920 x 1080 at width 900 gives
                    // height 900 * 1080 / 1920 = 506.
                    if(mediaHeight<mediaWidth) {
                        videoHeight = videoWidth * mediaHeight / mediaWidth;
                    }
                    else {
                        // Portrait or square video divides its height by the whole-number ratio of
                        // widths, rounded up: 1080 x 1920 at width 900 gives scale 2 and height
                        // 960, while 720 x 1280 gives scale 1 and the full 1280; a width of 0
                        // gives scale 0 and the full height.
                        int scale =(int)Math.ceil(mediaWidth*1.0/videoWidth);
                        videoHeight = scale>0?(mediaHeight/scale):(mediaHeight);
                    }
                    // The new parameters are also stored as videoLayoutParams so exitFullscreen
                    // returns to this size rather than the layout's default.
                    webView.setLayoutParams(new LinearLayout.LayoutParams(videoWidth, videoHeight));
                    videoLayoutParams = (LinearLayout.LayoutParams) webView.getLayoutParams();
                    //attach video player
                    webView.removeAllViews();
                    // The WebView serves only as the host frame here; earlier children, such as a
                    // previous video container, are removed first.
                    webView.addView(videoContainer);
                    //set new minimums
                    minWidth = 2 * videoWidth / 3;
                    // The new minimums bound later corner resizes; the height minimum is a third
                    // of the WebView's height as currently laid out.
                    minHeight = webView.getHeight() / 3;
                    //start playing
                    duration = mediaDuration;
                    // duration must be set before startProgressTimer because the countdown length
                    // is duration minus position.
                    videoView.start();
                    // Resetting position makes the timer run the full length of the new video.
                    position=0;
                    startProgressTimer();//set the new timer
                    // true forces the pause icon without asking the player, which has only just
                    // been started.
                    showNotification(true);
                }
            });
        }
        catch(Exception ex) {//data corrupt
            // Any failure here, including a null metadata value making parseInt throw, ends in the
            // toast and close.
            ex.printStackTrace();
            Toast.makeText(context, context.getString(R.string.cantPlay), Toast.LENGTH_SHORT).show();
            close();
        }
        //release the retriever's native resources, whether or not the file could be read
        try { retriever.release(); } catch(Exception ex) {}
    }

    /**
     * Rebuilds and reposts the ongoing media notification on each call under id playerType,
     * replacing the previous one. Actions are added as close, recenter, media, and each sends the
     * player's service an intent carrying an action code in its extras.
     */
    void showNotification(boolean show) {
        // Add notification
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        NotificationCompat.MediaStyle actionStyle = new NotificationCompat.MediaStyle();
        // Indices refer to the order of addAction calls below, so all three buttons show when the
        // notification is collapsed.
        actionStyle.setShowActionsInCompactView(0,1,2);
        mBuilder.setStyle(actionStyle);
        mBuilder.setSmallIcon(R.drawable.ic_notification_icon);
        if(playerType==0) {//offline
            mBuilder.setContentTitle(context.getString(R.string.notificationHeadOffline));
        }
        else if(playerType==1) {//online
            mBuilder.setContentTitle(context.getString(R.string.notificationHeadOnline));
        }
        mBuilder.setContentText(title);

        // Distinct request codes 1 to 4 keep the four PendingIntents apart, because intents
        // differing only in extras would otherwise match the same PendingIntent.
        PendingIntent contentPending = PendingIntent.getService(context, 1, contentIntent, 0);
        PendingIntent recenterPending = PendingIntent.getService(context, 2, recenterIntent, 0);
        PendingIntent closePending = PendingIntent.getService(context, 3, closeIntent, 0);
        PendingIntent playPausePending = PendingIntent.getService(context, 4, mediaIntent, 0);

        // Add the intent
        mBuilder.setContentIntent(contentPending).setOngoing(true);
        NotificationCompat.Action actionRecenter = new NotificationCompat.Action(R.drawable.ic_recenter,"Recenter",recenterPending);
        NotificationCompat.Action actionMedia;
        if(playerType==0) {//offline
            // show true picks the pause icon without querying the player; otherwise the icon
            // reflects whether the VideoView is playing.
            if(show) actionMedia = new NotificationCompat.Action(R.drawable.ic_player_pause,"Media control",playPausePending);
            else {
                if(videoView.isPlaying()) actionMedia = new NotificationCompat.Action(R.drawable.ic_player_pause,"Media control",playPausePending);
                else actionMedia = new NotificationCompat.Action(R.drawable.ic_player_resume,"Media control",playPausePending);
            }
        }
        else {//online
            actionMedia = new NotificationCompat.Action(R.drawable.ic_play_pause,"Media control",playPausePending);
        }
        NotificationCompat.Action actionClose = new NotificationCompat.Action(R.drawable.ic_cancel,"Close",closePending);

        // Changing this order changes which indices setShowActionsInCompactView refers to.
        mBuilder.addAction(actionClose);
        mBuilder.addAction(actionRecenter);
        mBuilder.addAction(actionMedia);
        // Reposting under the same id updates the existing notification in place.
        mNotificationManager.notify(playerType, mBuilder.build());
    }

    /**
     * Receives BackgroundCheckTask's result on the main thread; data[0] names the check and only
     * check 1 is handled. A page that may play in the background gets a minimum of two thirds of
     * the toolbar width and two thirds of that in height (900 gives 600 x 400); otherwise the
     * window is pulled on screen and its minimum is a square of four fifths (900 gives 720 x 720).
     */
    @Override
    public void onComplete(Object[] data) {
        int process = (Integer) data[0];
        switch(process) {
            case 1://background check
                offline = (Boolean)data[1];
                // offline is reused here for online pages, so an allowed page can then be hidden
                // and dragged off screen like a local video.
                if(!offline) {//cannot play in background, keep on screen
                    snapToEdge();
                    minWidth = 4 * toolbarWidth / 5;
                    minHeight = minWidth;
                }
                else {//can play in background
                    minWidth = 2 * toolbarWidth / 3;
                    minHeight = 2 * minWidth / 3;
                }
                break;
        }
    }

    /**
     * Treats x and y as offsets of the window centre from the screen centre and limits each to
     * half of the free space on that axis, keeping the sign. With a 1080 px screen and a 600 px
     * wide player the limit is 240, so x -300 becomes -240 while x 100 is kept.
     */
    int[] clampToScreen(int currentX, int currentY) {
        int[] offset = new int[2];
        int width = webView.getWidth();
        // Height counts the WebView plus the bottom controls bar; the toolbar height is not
        // included.
        int height = webView.getHeight() + controlsContainer.getHeight();
        int offsetX = (screenWidth - width);
        int offsetY = (screenHeight - height);
        // If the player is larger than the screen on an axis, this limit is negative and any
        // offset is replaced by that negative limit times the offset's sign.
        int maxX = offsetX / 2;
        int maxY = offsetY / 2;
        int offsetMultiplierX, offsetMultiplierY;
        offset[0] = currentX;
        if (Math.abs(currentX) > maxX) {
            offset[0] = maxX;
            offsetMultiplierX = (currentX >= 0) ? 1 : -1;
            offset[0] = offset[0] * offsetMultiplierX;
        }
        offset[1] = currentY;
        if (Math.abs(currentY) > maxY) {
            offset[1] = maxY;
            offsetMultiplierY = (currentY >= 0) ? 1 : -1;
            offset[1] = offset[1] * offsetMultiplierY;
        }
        return offset;
    }

    /**
     * Each receiver is released in its own try block, so one that was already unregistered, as
     * closeReceiver is after hiding, does not stop the others from being released.
     */
    void unregisterReceivers() {
        try{
            if(closeReceiver!=null) {
                context.unregisterReceiver(closeReceiver);
            }
        }
        catch(Exception ex) {}
        try{
            if(screenOffReceiver!=null) {
                context.unregisterReceiver(screenOffReceiver);
            }
        }
        catch(Exception ex) {}
        try{
            if(screenOnReceiver!=null) {
                context.unregisterReceiver(screenOnReceiver);
            }
        }
        catch(Exception ex) {}
        try{
            if(bringInReceiver!=null) {
                context.unregisterReceiver(bringInReceiver);
            }
        }
        catch(Exception ex) {}
        try{
            if(hideControlsReceiver!=null) {
                context.unregisterReceiver(hideControlsReceiver);
            }
        }
        catch(Exception ex) {}
    }

    /**
     * The countdown covers only what is left: duration 60000 ms and position 15000 ms give a 45000
     * ms timer ticking every 50 ms, whose first tick puts position back at 15000.
     */
    void startProgressTimer() {
        if(progressTimer!=null) progressTimer.cancel();
        // Any older timer is cancelled first so only one timer writes position and the seek bar.
        progressTimer = new ProgressTimer(duration - position, tickInterval);
        progressTimer.start();
    }

    void cancelProgressTimer() {
        if(progressTimer!=null) progressTimer.cancel();
        progressTimer = null;
    }

    /**
     * Handles stay fully shown for the first ticks, start fading around two seconds in, and are
     * made invisible when the four-second countdown ends.
     */
    void startHandleTimer() {
        if(handleTimer!=null) handleTimer.cancel();
        // Total length is millisBefore plus fadeMs, 1000 + 3000 = 4000 ms, with a tick each
        // second.
        handleTimer = new HandleTimer(1000, 1000, 3000);
        handleTimer.start();
    }

    void cancelHandleTimer() {
        if(handleTimer!=null) handleTimer.cancel();
        handleTimer = null;
    }

    /**
     * Controls start fading about 800 ms after this call and are made invisible at 1700 ms; a
     * timer already running is left alone.
     */
    void startControlsTimer() {
        if(controlsTimer==null) {
            // 700 ms plus a 1000 ms fade gives 1700 ms, with ticks every 100 ms.
            controlsTimer = new ControlsTimer(700, 100, 1000);
            controlsTimer.start();
        }
    }

    /**
     * Clearing the field is what lets the next startControlsTimer create a new timer.
     */
    void cancelControlsTimer() {
        if(controlsTimer!=null) controlsTimer.cancel();
        controlsTimer = null;
    }

    //Offline video specific task
    void setupOffline() {
        // Offline setup builds a black container with a full-size VideoView but does not attach
        // it; loadMedia later places it inside the WebView. It also hides the online and favourite
        // controls, shows the seek bar and points the notification intents at the offline service.
        offline = true;
        //make progressBar invisible
        progressBar.setVisibility(View.GONE);
        //initialize video container layout
        videoContainer = new RelativeLayout(context);
        // Both container and video fill their parent, and the centred gravity keeps the picture in
        // the middle of the black area.
        RelativeLayout.LayoutParams videoContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoContainer.setLayoutParams(videoContainerParams);
        videoContainer.setGravity(Gravity.CENTER);
        videoContainer.setBackgroundColor(Color.BLACK);
        //initialize videoView
        videoView = new VideoView(context);
        videoContainer.addView(videoView);
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(videoParams);
        //set listeners
        videoView.setOnTouchListener(new View.OnTouchListener() {
            // A press toggles playback only while controls are shown, so the first touch on dimmed
            // controls does not also pause the video.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    // controlsVisible is set by showControls and cleared by hideControls.
                    if (controlsVisible) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                            cancelProgressTimer();
                        } else {
                            videoView.start();
                            startProgressTimer();
                        }
                        showNotification(false);
                    }
                }
                return false;
            }
        });

        // Unless autoClose is turned off, the end of the video closes the whole player.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                boolean autoClose = prefs.getBoolean("autoClose", true);
                if(autoClose) {
                    close();
                }
            }
        });
        //hide unnecessary controls
        favouriteButton.setVisibility(View.GONE);
        //hide online controls
        rootView.findViewById(R.id.onlineControls).setVisibility(View.GONE);
        //enable offlineSeekbar
        seekBar.setVisibility(View.VISIBLE);
        // Progress is handled as a percentage of duration; this also runs when the timer calls
        // setProgress, because fromUser is not checked, so position follows the percentage: 25
        // with a 60000 ms video gives 15000.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                position = (long)((progress / 100.0) * duration);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking restarts the countdown from the new position, so the seek bar carries on
                // from the chosen point.
                videoView.seekTo((int)position);
                startProgressTimer();
            }
        });
        //specific code for notification
        contentIntent = new Intent(context, OfflineOverlay.class).putExtra(context.getString(R.string.action), 2);
        // The action extra carries a code, 2 for content, 3 for recenter, 0 for close and 5 for
        // media control; the service reads it under the same string resource key.
        recenterIntent = new Intent(context, OfflineOverlay.class).putExtra(context.getString(R.string.action), 3);
        closeIntent = new Intent(context, OfflineOverlay.class).putExtra(context.getString(R.string.action), 0);
        mediaIntent = new Intent(context, OfflineOverlay.class).putExtra(context.getString(R.string.action), 5);

        //specific code for webview
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Video may start without a user gesture, needed because loadMedia calls start with no
        // tap.
        webView.setWebChromeClient(new WebChromeClient());
        //show controls on touch
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Touches on the host WebView re-show controls, except in fullscreen where the toolbar
            // is GONE.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(toolbar.getVisibility() != View.GONE) showControls();
                return false;
            }
        });
    }

    //---------------------------------------- Online video specific task -----------------------------------------------------
    void setupOnline() {
        // Online setup starts with offline false, so dragging is clamped to the screen until a
        // background check reports otherwise; it enables JavaScript and DOM storage, sets the page
        // and chrome clients and points the notification intents at the online service.
        offline = false;
        //specific code for notification
        contentIntent = new Intent(context, OnlineOverlay.class).putExtra(context.getString(R.string.action), 2);
        // Same action codes as the offline setup, sent to the online service instead.
        recenterIntent = new Intent(context, OnlineOverlay.class).putExtra(context.getString(R.string.action), 3);
        closeIntent = new Intent(context, OnlineOverlay.class).putExtra(context.getString(R.string.action), 0);
        mediaIntent = new Intent(context, OnlineOverlay.class).putExtra(context.getString(R.string.action), 5);
        //specific code for webview
        WebIconDatabase.getInstance().open(context.getDir("icons", Context.MODE_PRIVATE).getPath());
        // Favicons are stored under the app's private icons directory, the store from which
        // onReceivedIcon can deliver page icons.
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are turned on because web video players typically need both.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        //perform tasks using broadcasts when loading of certain data is complete
        webView.setWebViewClient(new WebViewClient() {

            // After each page finishes, listeners are told to refresh their back and forward
            // buttons.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                context.sendBroadcast(new Intent("refreshNavigation"));//refresh back forward button
            }

            // A new page resets the per-page state: current url, star image, title set to the URL,
            // and a default icon. It then starts the background check, whose answer arrives in
            // onComplete, clears the in-memory cache while keeping disk files, and reposts the
            // notification.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                FloatingPlayer.this.url=url;
                //check for favourite
                if(favourites.hasUrl(FloatingPlayer.this.url)==true) {
                    // The star is decided here from the started URL and again at full progress
                    // from the original URL.
                    favouriteButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_favourite_filled));
                }
                else {
                    favouriteButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_favourite_outline));
                }
                //new page, check if the page is one that can be played in background
                title=url;
                icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_online_video);//set default icon
                // Argument 1 selects the background check in runBackgroundCheck and comes back as
                // data[0].
                new BackgroundCheckTask().execute(1, url);
                webView.clearCache(false);
                showNotification(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The failed page is replaced with plain text giving the error description and the
                // address that failed.
                webView.loadData(description+" "+failingUrl, "text", "UTF-8");
            }

            // http and https links load inside the WebView; any other scheme is offered to the
            // system as ACTION_VIEW, and if no app can take it an error message is shown in the
            // page. Both non-web cases return true so the WebView does not try to load the scheme
            // itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the scheme prefix is checked, so the comparison is case-sensitive.
                if(url.startsWith("http:")||url.startsWith("https:")) {//if its not prefixed by these, then its a scheme from some app running in device.
                    return false;
                }
                // true tells the WebView the navigation was handled here, whether or not the
                // system found an app.
                boolean result = true;
                // Otherwise allow the OS to handle it
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//the player runs in a service, outside any activity's task
                    context.startActivity(intent);
                }
                catch(Exception ex) {
                    //show user what went wrong while processing
                    webView.loadUrl("about:blank");
                    // The page is cleared first so the message replaces it rather than mixing with
                    // it.
                    webView.loadData(context.getString(R.string.failedToProcess)+" "+ex.getMessage(), "text", "utf-8");
                }
                return result;
            }//end of shouldOverrideUrlLoading()
        }); //end of webViewClient---------------------------------------------------------------------------------
        //set webChromeClient
        webView.setWebChromeClient(new WebChromeClient() {

            // Ends HTML fullscreen video by removing the view held in customView and returning the
            // background to translucent.
            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                //hide the custom view
                webView.removeView(customView);
                rootView.setBackgroundColor(contentView.getResources().getColor(R.color.translucent));
            }

            // override the onProgressChanged
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Below 100 the bar is shown; at 100 the url is refreshed from getOriginalUrl, the
                // address first requested, the star updated, listeners told, and the bar hidden.
                super.onProgressChanged(view, progress);
                if(progress<100) progressBar.setVisibility(View.VISIBLE);
                else {//completely loaded
                    // This overwrites the url set in onPageStarted, so favourites are matched
                    // against the requested address rather than any later one.
                    url=webView.getOriginalUrl();
                    //check for favourite
                    if(favourites.hasUrl(FloatingPlayer.this.url)==true) {
                        favouriteButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_favourite_filled));
                    }
                    else {
                        favouriteButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_favourite_outline));
                    }
                    // Tells other components that the online page finished loading.
                    context.sendBroadcast(new Intent("BGvideo online url loaded"));
                    progressBar.setVisibility(View.GONE);
                }
                progressBar.setProgress(progress);
            }

            // The favicon replaces the default icon set in onPageStarted, and a broadcast tells
            // listeners it arrived.
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                FloatingPlayer.this.icon = icon;
                context.sendBroadcast(new Intent("BGvideo online icon received"));
                super.onReceivedIcon(view, icon);
            }

            // The page title replaces the URL as the notification text, listeners are told, and
            // the notification is reposted with it.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setTitle(title);
                context.sendBroadcast(new Intent("BGvideo online title received"));
                showNotification(false);
            }

            // Start video in fullscreen mode
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback)
            {
                // HTML fullscreen video is shown by adding its view inside the WebView instead of
                // a separate window, over a black background; the callback is not kept.
                super.onShowCustomView(view, callback);
                rootView.setBackgroundColor(Color.BLACK);
                customView = view;
                // customView remembers the view so onHideCustomView removes exactly this one.
                webView.addView(view);
            }
        });
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Cached copies are used when present even if stale; the network is used only for what is
        // not cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //show controls on touch
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(toolbar.getVisibility() != View.GONE) showControls();
                return false;
            }
        });
    }

    //-----------------------------------------------------------------------------------------
    void prepareResizeHandles() {
        // Handles stay VISIBLE but fully transparent with no touch listeners, so they keep their
        // space in the layout and ignore touches; showResizeHandles undoes all three. onClick
        // reads the bottom-right handle's alpha to tell these states apart.
        moveHandle.setAlpha(0.0f);
        moveHandle.setVisibility(View.VISIBLE);
        moveHandle.setOnTouchListener(null);
        //corner handles
        resizeBottomLeft.setAlpha(0.0f);
        resizeBottomLeft.setVisibility(View.VISIBLE);
        resizeBottomLeft.setOnTouchListener(null);
        resizeBottomRight.setAlpha(0.0f);
        resizeBottomRight.setVisibility(View.VISIBLE);
        resizeBottomRight.setOnTouchListener(null);
        resizeTopLeft.setAlpha(0.0f);
        resizeTopLeft.setVisibility(View.VISIBLE);
        resizeTopLeft.setOnTouchListener(null);
        resizeTopRight.setAlpha(0.0f);
        resizeTopRight.setVisibility(View.VISIBLE);
        resizeTopRight.setOnTouchListener(null);
    }

    /**
     * Hides controls at once without a fade: a transparent blocker window the size of the WebView
     * is added at the player's position, and the main window becomes untouchable and unfocusable.
     * A tap on the blocker brings controls back. The blocker is added without checking, so it must
     * not already be on screen.
     */
    void collapseControls() {
        touchOverlayParams = new WindowManager.LayoutParams(webView.getWidth(), webView.getHeight(), windowType, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
        // A fully transparent colour keeps the blocker invisible while it still receives touches.
        touchBlocker.setBackgroundColor(Color.argb(0,0,0,0));
        touchOverlayParams.x = windowParams.x;
        touchOverlayParams.y = windowParams.y;
        windowManager.addView(touchBlocker, touchOverlayParams);
        // FLAG_WATCH_OUTSIDE_TOUCH is dropped too, so outside taps are ignored while controls are
        // collapsed.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        windowManager.updateViewLayout(rootLayout, windowParams);
        toolbar.setAlpha(0f);
        controlsContainer.setAlpha(0f);
        prepareResizeHandles();
        cancelHandleTimer();
        // INVISIBLE rather than GONE keeps the layout size and keeps the fullscreen checks, which
        // look for GONE, false.
        toolbar.setVisibility(View.INVISIBLE);
        controlsContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * GONE removes the handles from layout entirely; enterFullscreen uses this, whereas
     * prepareResizeHandles only makes them transparent.
     */
    void hideResizeHandles() {
        moveHandle.setVisibility(View.GONE);
        //corner handles
        resizeBottomLeft.setVisibility(View.GONE);
        resizeBottomRight.setVisibility(View.GONE);
        resizeTopLeft.setVisibility(View.GONE);
        resizeTopRight.setVisibility(View.GONE);
    }
    /**
     * Running fade animations are cancelled first, because they would otherwise keep lowering
     * alpha after it is set to 1. New listeners are attached on every call. Each corner changes
     * width and height by the drag increment and shifts the centre-based window position by half
     * of it, so the opposite corner stays put.
     */
    void showResizeHandles() {
        moveHandle.animate().cancel();
        moveHandle.setVisibility(View.VISIBLE);
        moveHandle.setAlpha(1.0f);
        resizeBottomLeft.animate().cancel();
        resizeBottomLeft.setVisibility(View.VISIBLE);
        resizeBottomLeft.setAlpha(1.0f);
        resizeBottomRight.animate().cancel();
        resizeBottomRight.setVisibility(View.VISIBLE);
        resizeBottomRight.setAlpha(1.0f);
        resizeTopLeft.animate().cancel();
        resizeTopLeft.setVisibility(View.VISIBLE);
        resizeTopLeft.setAlpha(1.0f);
        resizeTopRight.animate().cancel();
        resizeTopRight.setVisibility(View.VISIBLE);
        resizeTopRight.setAlpha(1.0f);
        //touch listeners
        resizeTopLeft.setOnTouchListener(new View.OnTouchListener() {
            // lastDx and lastDy hold how much of this gesture has already been applied, so each
            // move applies only the new part, diffX minus lastDx.
            int newRootWidth, newRootHeight, newVideoWidth, newVideoHeight;
            int lastDx=0, lastDy=0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each press stores its own start point in the shared touchStart fields and resets
                // the applied totals.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    startWindowX = windowParams.x;
                    startWindowY = windowParams.y;
                    touchStartRawX = (int) event.getRawX();
                    touchStartRawY = (int) event.getRawY();
                    lastDx=0;
                    lastDy=0;
                    //stop handle timer
                    cancelHandleTimer();
                    //re-enter handle mode
                    showResizeHandles();
                    //show controls maintaining automatic close policy
                    showControls();
                }
                else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    //width manipulation
                    int diffX = touchStartRawX - (int) event.getRawX();
                    // Dragging the top-left corner left gives a positive diffX: start at raw x 500
                    // and finger at 460 gives 40, so the width grows by 40 and x moves left by 20.
                    newRootWidth = rootLayout.getWidth() + (diffX - lastDx);
                    newVideoWidth = webView.getWidth() + (diffX - lastDx);
                    // Both the root and the WebView must stay at or above minWidth; a rejected
                    // step still advances lastDx below, so that part of the drag is dropped rather
                    // than kept for later.
                    if (newRootWidth >= minWidth && newVideoWidth >= minWidth) {
                        rootLayout.getLayoutParams().width = newRootWidth;
                        webView.getLayoutParams().width = newVideoWidth;
                        //set new x position to adjust extra width created
                        windowParams.x = windowParams.x - ((diffX - lastDx) / 2);
                    }
                    // Updated even when the resize was refused, so the next move does not reapply
                    // the same increment.
                    lastDx = diffX;
                    //height manipulation
                    int diffY = touchStartRawY - (int) event.getRawY();
                    newRootHeight = rootLayout.getHeight() + (diffY - lastDy);
                    newVideoHeight = webView.getHeight() + (diffY - lastDy);
                    // Only the WebView height is checked against minHeight; the root height
                    // changes by the same amount.
                    if (newVideoHeight >= minHeight) {
                        rootLayout.getLayoutParams().height = newRootHeight;
                        webView.getLayoutParams().height = newVideoHeight;
                        //set new y position for proper resize
                        windowParams.y = windowParams.y - ((diffY - lastDy) / 2);
                    }
                    lastDy = diffY;
                    windowManager.updateViewLayout(rootLayout, windowParams);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    //start new timers to hide handles
                    startHandleTimer();
                }
                return false;
            }
        });
        // Unlike the other corners, a press here restarts the handle timer instead of cancelling
        // it and re-showing the handles. Width grows as the finger moves right, and x shifts right
        // by half the change.
        resizeTopRight.setOnTouchListener(new View.OnTouchListener() {
            int newRootWidth, newRootHeight, newVideoWidth, newVideoHeight;
            int lastDx=0, lastDy=0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The handle timer started on press keeps running during the drag, so handles may
                // start fading while still in use.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    startWindowX = windowParams.x;
                    startWindowY = windowParams.y;
                    touchStartRawX = (int) event.getRawX();
                    touchStartRawY = (int) event.getRawY();
                    lastDx=0;
                    lastDy=0;
                    //show controls maintaining automatic close policy
                    showControls();
                    startHandleTimer();
                }
                else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    //width manipulation
                    int diffX = (int) event.getRawX() - touchStartRawX;
                    // Here diffX is current minus start, so dragging right widens the window and
                    // the window position moves right by half of that.
                    newRootWidth = rootLayout.getWidth() + (diffX - lastDx);
                    newVideoWidth = webView.getWidth() + (diffX - lastDx);
                    if (newRootWidth >= minWidth && newVideoWidth >= minWidth) {
                        rootLayout.getLayoutParams().width = newRootWidth;
                        webView.getLayoutParams().width = newVideoWidth;
                        //set new x position to adjust extra width created
                        windowParams.x = windowParams.x + ((diffX - lastDx) / 2);
                    }
                    lastDx = diffX;
                    //height manipulation
                    int diffY = touchStartRawY - (int) event.getRawY();
                    newRootHeight = rootLayout.getHeight() + (diffY - lastDy);
                    newVideoHeight = webView.getHeight() + (diffY - lastDy);
                    if (newVideoHeight >= minHeight) {
                        rootLayout.getLayoutParams().height = newRootHeight;
                        webView.getLayoutParams().height = newVideoHeight;
                        //set new y position for proper resize
                        windowParams.y = windowParams.y - ((diffY - lastDy) / 2);
                    }
                    lastDy = diffY;
                    windowManager.updateViewLayout(rootLayout, windowParams);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    //start new timers to hide handles
                    startHandleTimer();
                }
                return false;
            }
        });
        // Bottom-left grows the width as the finger moves left and the height as it moves down,
        // shifting x left and y down by half the change.
        resizeBottomLeft.setOnTouchListener(new View.OnTouchListener() {
            int newRootWidth, newRootHeight, newVideoWidth, newVideoHeight;
            int lastDx=0, lastDy=0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    startWindowX = windowParams.x;
                    startWindowY = windowParams.y;
                    touchStartRawX = (int) event.getRawX();
                    touchStartRawY = (int) event.getRawY();
                    lastDx=0;
                    lastDy=0;
                    //show controls maintaining automatic close policy
                    showControls();
                    //stop handle timer
                    cancelHandleTimer();
                    //re-enter handle mode
                    showResizeHandles();
                }
                else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    //width manipulation
                    int diffX = touchStartRawX - (int) event.getRawX();
                    // Width handling matches the top-left corner: start minus current, window
                    // shifted left.
                    newRootWidth = rootLayout.getWidth() + (diffX - lastDx);
                    newVideoWidth = webView.getWidth() + (diffX - lastDx);
                    if (newRootWidth >= minWidth && newVideoWidth >= minWidth) {
                        rootLayout.getLayoutParams().width = newRootWidth;
                        webView.getLayoutParams().width = newVideoWidth;
                        //set new x position to adjust extra width created
                        windowParams.x = windowParams.x - ((diffX - lastDx) / 2);
                    }
                    lastDx = diffX;
                    //height manipulation
                    int diffY = (int) event.getRawY() - touchStartRawY;
                    // Height handling matches the bottom-right corner: current minus start, window
                    // shifted down.
                    newRootHeight = rootLayout.getHeight() + (diffY - lastDy);
                    newVideoHeight = webView.getHeight() + (diffY - lastDy);
                    if (newVideoHeight >= minHeight) {
                        rootLayout.getLayoutParams().height = newRootHeight;
                        webView.getLayoutParams().height = newVideoHeight;
                        //set new y position for proper resize
                        windowParams.y = windowParams.y + ((diffY - lastDy) / 2);
                    }
                    lastDy = diffY;
                    windowManager.updateViewLayout(rootLayout, windowParams);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    //start new timers to hide handles
                    startHandleTimer();
                }
                return false;
            }
        });
        // Bottom-right grows width to the right and height downward, shifting x right and y down
        // by half of each change.
        resizeBottomRight.setOnTouchListener(new View.OnTouchListener() {
            int newRootWidth, newRootHeight, newVideoWidth, newVideoHeight;
            int lastDx=0, lastDy=0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    startWindowX = windowParams.x;
                    startWindowY = windowParams.y;
                    touchStartRawX = (int) event.getRawX();
                    touchStartRawY = (int) event.getRawY();
                    lastDx=0;
                    lastDy=0;
                    //show controls maintaining automatic close policy
                    showControls();
                    //stop handle timer
                    cancelHandleTimer();
                    //re-enter handle mode
                    showResizeHandles();
                }
                else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    //width manipulation
                    int diffX = (int) event.getRawX() - touchStartRawX;
                    // With start raw x 300 and the finger at 340, diffX is 40, the width grows by
                    // 40 and x moves right by 20.
                    newRootWidth = rootLayout.getWidth() + (diffX - lastDx);
                    newVideoWidth = webView.getWidth() + (diffX - lastDx);
                    if (newRootWidth >= minWidth && newVideoWidth >= minWidth) {
                        rootLayout.getLayoutParams().width = newRootWidth;
                        webView.getLayoutParams().width = newVideoWidth;
                        //set new x position to adjust extra width created
                        windowParams.x = windowParams.x + ((diffX - lastDx) / 2);
                    }
                    lastDx = diffX;
                    //height manipulation
                    int diffY = (int) event.getRawY() - touchStartRawY;
                    newRootHeight = rootLayout.getHeight() + (diffY - lastDy);
                    newVideoHeight = webView.getHeight() + (diffY - lastDy);
                    if (newVideoHeight >= minHeight) {
                        rootLayout.getLayoutParams().height = newRootHeight;
                        webView.getLayoutParams().height = newVideoHeight;
                        //set new y position for proper resize
                        windowParams.y = windowParams.y + ((diffY - lastDy) / 2);
                    }
                    lastDy = diffY;
                    windowManager.updateViewLayout(rootLayout, windowParams);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    //start new timers to hide handles
                    startHandleTimer();
                }
                return false;
            }
        });
        //handle drag
        moveHandle.setOnTouchListener(new View.OnTouchListener() {
            // The move handle drags the window the same way as the toolbar, but on release it also
            // restarts the handle timer so the handles fade again.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    //stop handle timer
                    cancelHandleTimer();
                    //re-enter handle mode
                    showResizeHandles();
                    //get window position
                    startWindowX = windowParams.x;
                    startWindowY = windowParams.y;
                    //get touch offset
                    dragOffsetX = startWindowX - (int)event.getRawX();
                    dragOffsetY = startWindowY - (int)event.getRawY();
                    //show controls maintaining automatic close policy
                    showControls();
                }
                else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    //move window with the touch
                    windowParams.x = (int) event.getRawX() + dragOffsetX;
                    windowParams.y = (int) event.getRawY() + dragOffsetY;
                    // Clamping here also updates startWindowX and startWindowY, keeping them equal
                    // to the clamped position.
                    if(!offline || prefs.getBoolean("alwaysInScreen", false)) {
                        int[] coordinates = clampToScreen(windowParams.x, windowParams.y);
                        //set start
                        startWindowX = windowParams.x = coordinates[0];
                        startWindowY = windowParams.y = coordinates[1];
                    }
                    windowManager.updateViewLayout(rootLayout, windowParams);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    // On release the position is clamped once more, under the same condition as
                    // during the drag.
                    if(!offline || prefs.getBoolean("alwaysInScreen", false)) {//make sure its on screen if offline
                        snapToEdge();
                    }
                    //start new timers to hide handles
                    startHandleTimer();
                }
                return false;
            }
        });
    }

    /**
     * Returns controls to fully shown: removes the blocker window if attached and sets the toolbar
     * and bottom controls back to VISIBLE and full alpha.
     */
    void restoreLayout() {
        // A non-null window token means the blocker is currently attached; removing a view that is
        // not attached would throw.
        if(touchBlocker.getWindowToken()!=null) {
            windowManager.removeView(touchBlocker);
        }
        toolbar.clearAnimation();
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setAlpha(1.0f);
        controlsContainer.clearAnimation();
        controlsContainer.setVisibility(View.VISIBLE);
        controlsContainer.setAlpha(1.0f);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; buttons without a case here, such as the favourite button, are
        // ignored.
        switch(v.getId()) {
            case R.id.close: close(); break;
            case R.id.hide_controls: collapseControls(); break;
            case R.id.backgroundUrl:
                hideToBackground();
                break;
            case R.id.fullscreen: {
                // A VISIBLE toolbar means not fullscreen; in fullscreen it is GONE.
                if(toolbar.getVisibility()==View.VISIBLE) {
                    enterFullscreen();
                }
                else {//already fullscreen
                    exitFullscreen();
                }
            } break;
            case R.id.toResize: {//toggle resize handles
                showControls();
                // Below half alpha catches both handles made transparent by prepareResizeHandles
                // and handles partly faded by the timer.
                if(resizeBottomRight.getAlpha()<0.5f) {//hidden or going to hide
                    showResizeHandles();
                    startHandleTimer();
                }
                else {//shown
                    // Hiding through the toggle makes the handles transparent at once rather than
                    // fading them.
                    cancelHandleTimer();
                    prepareResizeHandles();
                }
            }break;
        }
    }

    //USER INTERFACE======================================================================================
    void close() {
        // Teardown runs in order: timers, offline playback, both windows if still attached,
        // receivers, notification, a closing broadcast, then stopService. Any exception ends the
        // sequence quietly, leaving the remaining steps undone.
        cancelControlsTimer();
        try {
            // Offline resources are released before the windows are removed; the online WebView is
            // only invalidated.
            if(playerType==0) {//offline, release all resources
                cancelProgressTimer();
                if(videoContainer!=null) {
                    videoContainer.removeAllViews();
                    videoContainer.invalidate();
                }
                if(videoView!=null) {
                    videoView.stopPlayback();
                    videoView.invalidate();
                }
            }
            webView.invalidate();
            // Window tokens are checked so a player whose windows were already removed does not
            // throw here.
            if(rootLayout.getWindowToken() != null) windowManager.removeView(rootLayout);
            if(touchBlocker.getWindowToken()!=null) windowManager.removeView(touchBlocker);
            // Receivers are released before stopping the service so none fires on a player whose
            // windows are gone.
            unregisterReceivers();
            cancelNotification();
            //send broadcast to inform window closing
            if(playerType==1) {//online
                context.sendBroadcast(new Intent("BGvideo online player closed"));
            }
            else {//offline
                context.sendBroadcast(new Intent("BGvideo offline player closed"));
            }
            // Stops the service whose class is the context's own class, which assumes the context
            // passed in is that service.
            context.stopService(new Intent(context, context.getClass()));
        }
        catch(Exception ex) {
        }
    }

    /**
     * Cancels the notification posted under playerType; any error is ignored.
     */
    void cancelNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(playerType);
        }
        catch(Exception ex) {}//was not showing notification
    }

    /**
     * Undoes hideToBackground: exitFullscreen ends in showControls, which applies windowParams
     * again and replaces the zero-size background parameters, then home presses are listened for
     * again.
     */
    void resume() {
        exitFullscreen();
        // Registered again here because closeReceiver unregisters itself when it hides the player.
        context.registerReceiver(closeReceiver, closeFilter);
        hidden = false;
    }

    /**
     * Stops the timers, makes the handles inert and removes the blocker, then, when offline is
     * true, shrinks the window to zero size at the bottom-right corner so it leaves the screen
     * while its views stay attached and keep playing.
     */
    void hideToBackground() {
        cancelControlsTimer();
        cancelHandleTimer();
        prepareResizeHandles();
        //remove touchBlocker from screen if any
        if(touchBlocker.getWindowToken()!=null) windowManager.removeView(touchBlocker);
        // offline is true for local video and for online pages that passed the background check;
        // other pages only get a toast.
        if(offline) {
            // Zero size and no touch or focus take the player off screen without removing it from
            // the window manager.
            WindowManager.LayoutParams backgroundParams = new WindowManager.LayoutParams(0,0,windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,PixelFormat.TRANSPARENT);
            backgroundParams.windowAnimations = android.R.style.Animation_Toast;
            backgroundParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            // windowParams itself is left unchanged, so resume can put the window back where it
            // was.
            windowManager.updateViewLayout(rootLayout, backgroundParams);
            //show up notification
            showNotification(false);
            hidden = true;
        }
        else {
            // The window stays as it was; only a short message is shown.
            Toast.makeText(context, context.getString(R.string.hidingNotAllowed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets both offsets to 0, the screen centre, and applies them through showControls, which
     * pushes windowParams to the window.
     */
    void resetPosition() {
        cancelHandleTimer();
        prepareResizeHandles();
        // startWindowX and startWindowY are reset too so the next drag starts from the centre.
        windowParams.x = startWindowX = 0;
        windowParams.y = startWindowY = 0;
        showControls();
        hidden = false;
    }

    /**
     * Sets the toolbar GONE, the state that the back key, fullscreen button and screen-on receiver
     * read as fullscreen, and gives the window a fresh full-screen parameter set while
     * windowParams stays untouched for exitFullscreen.
     */
    void enterFullscreen() {
        cancelControlsTimer();
        cancelHandleTimer();
        hideResizeHandles();
        // restoreLayout removes any blocker and makes controls fully visible before the toolbar is
        // taken out.
        restoreLayout();
        // A separate parameter object keeps windowParams holding the floating position and size.
        WindowManager.LayoutParams fullscreenParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType,WindowManager.LayoutParams.FLAG_FULLSCREEN,PixelFormat.RGBA_8888);
        fullscreenParams.windowAnimations = android.R.style.Animation_Toast;
        //adjust controls
        controlsContainer.setBackgroundColor(Color.BLACK);
        // GONE removes the toolbar from layout, unlike the INVISIBLE used by collapse and fade.
        toolbar.setVisibility(View.GONE);
        //adjust webView in portrait mode
        LinearLayout.LayoutParams fullscreenLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Resources.getSystem().getDisplayMetrics().heightPixels + toolbar.getHeight() - controlsContainer.getHeight(),1.0f);
        // Height is screen height plus toolbar height minus the controls bar: 1920 + 150 - 120
        // gives 1950; the toolbar height is still its last laid-out value here.
        webView.setLayoutParams(fullscreenLayoutParams);
        // Hides the status and navigation bars; the sticky immersive flag lets them reappear
        // briefly on a swipe and hide again.
        rootLayout.setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        fullscreenButton.setImageResource(R.drawable.ic_restore);
        // Only the window update applies the new size and flags; the view changes above take
        // effect together with it.
        windowManager.updateViewLayout(rootLayout, fullscreenParams);
    }

    /**
     * Restores the toolbar, controls colour and saved WebView size, clears the system UI flags and
     * then calls showControls, whose updateViewLayout replaces the full-screen parameters with
     * windowParams.
     */
    void exitFullscreen() {
        cancelHandleTimer();
        prepareResizeHandles();
        controlsContainer.setBackgroundColor(context.getResources().getColor(R.color.lightOrange));
        toolbar.setVisibility(View.VISIBLE);
        //restore previous video size
        webView.setLayoutParams(videoLayoutParams);
        // 0 clears the fullscreen and hide-navigation flags set in enterFullscreen.
        rootLayout.setSystemUiVisibility(0);
        fullscreenButton.setImageResource(R.drawable.ic_fullscreen);
        // Last on purpose: showControls is what puts windowParams back on the window.
        showControls();
    }

    /**
     * Shows the controls fully and makes the window touchable and focusable, so the back key
     * reaches dispatchKeyEvent, with outside touches watched so a tap elsewhere can dim them
     * again.
     */
    void showControls() {
        restoreLayout();
        cancelControlsTimer();
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        rootView.findViewById(R.id.topRightControls).setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        controlsContainer.setBackgroundColor(context.getResources().getColor(R.color.lightOrange));
        // NOT_FOCUSABLE and NOT_TOUCHABLE are left out, undoing the flags set by hideControls,
        // collapseControls and the controls fade.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        windowManager.updateViewLayout(rootLayout, windowParams);
        controlsVisible=true;
    }

    /**
     * Dims the controls to grey and makes the window unfocusable, so keys go to whatever is
     * beneath, while it stays touchable and still watches outside touches. With autoHideControls,
     * on by default, a fade timer starts if the controls are visible; with it off the controls
     * stay fully shown.
     */
    void hideControls() {
        cancelHandleTimer();
        prepareResizeHandles();
        // Visibility is checked so a fade is not started when the controls are already invisible.
        if(prefs.getBoolean("autoHideControls", true)) {//automatically hide controls
            if(controlsContainer.getVisibility()==View.VISIBLE) {
                startControlsTimer();
            }
        }
        else {
            cancelControlsTimer();
            restoreLayout();
        }
        // Set after the timer starts; the timer's own fade later replaces these flags with
        // untouchable ones.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        toolbar.setBackgroundColor(Color.GRAY);
        rootView.findViewById(R.id.topRightControls).setBackgroundColor(Color.GRAY);
        controlsContainer.setBackgroundColor(Color.GRAY);
        windowManager.updateViewLayout(rootLayout, windowParams);
        controlsVisible = false;
    }

    /**
     * Moves the window back within the bounds from clampToScreen and records the result as the new
     * start position; a window already inside the bounds stays where it is.
     */
    void snapToEdge() {
        int[] coordinates = clampToScreen(windowParams.x, windowParams.y);
        //set start
        windowParams.x = startWindowX = coordinates[0];
        windowParams.y = startWindowY = coordinates[1];
        windowManager.updateViewLayout(rootLayout, windowParams);
    }


    /**
     * Advances the seek bar from elapsed time rather than the player's real position, so it must
     * be cancelled on pause and restarted after a seek or a new video.
     */
    class ProgressTimer extends CountDownTimer {
        public ProgressTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            //set position to zero
            position = 0L;
            // Clearing the field lets cancelProgressTimer and startProgressTimer treat the
            // finished timer as absent.
            progressTimer = null;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // With duration 60000 ms and 45000 ms remaining, position is 15000 and progress is 25.
            position = duration - millisUntilFinished;
            int progress = (int)((position*1.0/duration) * 100.0);
            seekBar.setProgress(progress);
        }
    }

    /**
     * Counts down the display time plus the fade; after about millisBefore it fades the controls,
     * adds the transparent blocker and makes the main window untouchable, and at the end marks the
     * controls invisible.
     */
    class ControlsTimer extends CountDownTimer {
        long totalMs, fadeMs;
        boolean faded;
        public ControlsTimer(long millisBefore, long countDownInterval, long fadeMs) {
            // The countdown runs for millisBefore plus fadeMs, so the fade can finish inside it.
            super(millisBefore+fadeMs, countDownInterval);
            this.totalMs = millisBefore + fadeMs;
            this.fadeMs = fadeMs;
            faded = false;
        }

        @Override
        public void onFinish() {
            // INVISIBLE keeps the layout while controls are hidden, and restoreLayout shows them
            // again.
            toolbar.setVisibility(View.INVISIBLE);
            controlsContainer.setVisibility(View.INVISIBLE);
            // Clears the controlsTimer field so the next hideControls can start a new timer.
            cancelControlsTimer();
            prepareResizeHandles();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The fade starts once the remaining time drops to fadeMs minus one tick; faded makes
            // sure the blocker window is added once per timer.
            if(!faded && millisUntilFinished <= fadeMs - 100)	{
                //perform the fade out animation if fadeTime has finished
                toolbar.animate().alpha(0.0f).setDuration(fadeMs);
                controlsContainer.animate().alpha(0.0f).setDuration(fadeMs);
                //add touch overlay so the window can still be dragged
                touchOverlayParams = new WindowManager.LayoutParams(webView.getWidth(), webView.getHeight(), windowType, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
                touchBlocker.setBackgroundColor(Color.argb(0,0,0,0));
                touchOverlayParams.x = windowParams.x;
                touchOverlayParams.y = windowParams.y;
                windowManager.addView(touchBlocker, touchOverlayParams);
                // Outside-touch watching is dropped with touchability, so only the blocker takes
                // touches until controls return.
                windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
                windowManager.updateViewLayout(rootLayout, windowParams);
                //fade only once
                faded = true;
            }
        }
    }

    /**
     * Counts down a short delay plus a fade for the resize handles; ticks start the fade
     * animations and onFinish makes the handles invisible.
     */
    class HandleTimer extends CountDownTimer {
        long totalMs, fadeMs;
        public HandleTimer(long millisBefore, long countDownInterval, long fadeMs) {
            super(millisBefore+fadeMs, countDownInterval);
            this.totalMs = millisBefore + fadeMs;
            this.fadeMs = fadeMs;
        }

        @Override
        public void onFinish() {
            // INVISIBLE rather than GONE keeps the handles' layout space; onClick's alpha check
            // then treats them as hidden.
            moveHandle.setVisibility(View.INVISIBLE);
            resizeBottomLeft.setVisibility(View.INVISIBLE);
            resizeBottomRight.setVisibility(View.INVISIBLE);
            resizeTopLeft.setVisibility(View.INVISIBLE);
            resizeTopRight.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Elapsed time is the total length minus what remains; with the 4000 ms timer, 2000 ms
            // remaining means 2000 ms elapsed.
            long elapsedTime = totalMs - millisUntilFinished;
            // From fadeMs minus one second onward each tick starts the alpha animation again, so
            // the fade restarts on every later tick.
            if(elapsedTime >= fadeMs - 1000)	{
                //perform the fade out animation if fadeTime has finished
                moveHandle.animate().alpha(0.0f).setDuration(fadeMs);
                resizeBottomLeft.animate().alpha(0.0f).setDuration(fadeMs);
                resizeBottomRight.animate().alpha(0.0f).setDuration(fadeMs);
                resizeTopLeft.animate().alpha(0.0f).setDuration(fadeMs);
                resizeTopRight.animate().alpha(0.0f).setDuration(fadeMs);
            }
        }
    }

    /**
     * Decides on a worker thread whether an online page may play in the background by loading a
     * checker class from a jar in the app's files directory and calling it with the page URL. Any
     * failure, such as a missing jar or class, gives false, and the result goes to onComplete on
     * the main thread.
     */
    public class BackgroundCheckTask extends AsyncTask<Object, Void, Object[]> {
        /**
         * The enclosing player receives the result, so the task reports to the player that started
         * it.
         */
        AsyncCallback callback = FloatingPlayer.this;

        protected Object[] runBackgroundCheck(Object... args) {
            int process = (Integer)args[0];
            //dexLoader to load data from library
            String libraryPath = new File(context.getFilesDir(), "BGvideoLib.jar").getAbsolutePath();
            final File optimizedDexOutputPath = context.getDir("dex", Context.MODE_PRIVATE);
            Object[] result = new Object[2];
            // The app's own class loader is the parent, so classes in the jar can use the app's
            // classes; optimized code goes to the private dex directory.
            ClassLoader dexLoader = new DexClassLoader(libraryPath, optimizedDexOutputPath.getAbsolutePath(), null, context.getClass().getClassLoader());
            switch(process) {
                case 1://check if online webpage can be played in background using jar
                    result[0]=1;
                    try {
                        // Expects a public method isValidBackgroundSite on a class built from a
                        // single String, here the page URL.
                        Class<?> bgClassType = dexLoader.loadClass("weltetor.videofloatingplayerlib.CheckBackgroundable");
                        Constructor<?> constructor = bgClassType.getDeclaredConstructor(String.class);
                        Object bgClass = constructor.newInstance(args[1]);
                        Method method = bgClassType.getMethod("isValidBackgroundSite");
                        // The returned value is stored as is; onComplete casts it to Boolean.
                        result[1]=method.invoke(bgClass);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                        // Any reflection or loading failure counts as not allowed to play in the
                        // background.
                        result[1]=false;
                    }
                    break;
            }
            return result;
        }

        @Override
        protected Object[] doInBackground(Object[] params) {
            // Runs off the main thread, so runBackgroundCheck must not touch views.
            return runBackgroundCheck(params);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // onPostExecute runs on the main thread, which lets onComplete update views and the
            // window safely.
            notifyResult(result);
        }

        protected void notifyResult(Object[] result) {
            // Calls the base AsyncTask hook first, then hands the result to the callback.
            super.onPostExecute(result);
            //notify callback
            callback.onComplete(result);
        }
    }
}
