/*
 * Shows local video files in a list view, one row per path given to the constructor. Each row is
 * filled once, when first inflated: metadata read synchronously gives resolution and duration, a
 * background ThumbnailTask loads the thumbnail, and buttons open a prebuilt info dialog or confirm
 * deletion. Tapping a row starts the OfflineOverlay service for that file, first sending the user
 * to the overlay permission screen on Android M and later when drawing over other apps is not
 * allowed. The adapter does not drop deleted files from its own list; it broadcasts the path with
 * a success flag instead.
 */
package weltetor.videofloatingplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;

public class VideoListAdapter extends BaseAdapter{
    Vector<File> files;
    LayoutInflater inflater;
    Context context;
    VideoListAdapter(Context context,Vector<String> paths){
        this.context=context;
        files=new Vector<>(1);

        for(int cnt=0;cnt<paths.size();cnt++){
            // File objects are made from the paths without checking that the files exist.
            File file=new File(paths.elementAt(cnt));
            files.addElement(file);
        }
        inflater=(LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int i) {
        return files.elementAt(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, so recycled views only return to their own position and
        // getView need not rebind them.
        return position;
    }

    private String getExtension(File file){
        String ext= "-";
        try{
            // lastIndexOf gives -1 when there is no dot, so the whole name is returned: "clip.mp4"
            // gives "mp4", "README" gives "README"; "-" stays only if an exception is thrown.
            ext=file.getName().substring(file.getName().lastIndexOf('.')+1);
        }catch(Exception e){}
        return ext;
    }
    private String formatSize(File file){
        double size=file.length();
        String units="bytes";

        // Divides by 1024 at most three times: 5242880 bytes becomes 5120 KB, then 5 MB, formatted
        // as "5.00 MB". With pattern "#.00" a value under 1 has no leading zero, so an empty file
        // shows ".00 bytes".
        if(size>=1024){
            size/=1024;
            units="KB";
        }
        if(size>=1024){
            size/=1024;
            units="MB";
        }
        if(size>=1024){
            size/=1024;
            units="GB";
        }

        DecimalFormat df=new DecimalFormat("#.00");
        return df.format(size)+" "+units;
    }
    private void startOverlay(File file){
        Intent intent=new Intent(context, OfflineOverlay.class);
        // The action code 1 goes under a key taken from a string resource; isUri is false
        // alongside an absolute file path and the file's name.
        intent.putExtra(context.getString(R.string.action),1);
        intent.putExtra("filePath",file.getAbsolutePath());
        intent.putExtra("name",file.getName());
        intent.putExtra("isUri",false);
        context.startService(intent);
        // Broadcast right after asking for the service to start.
        context.sendBroadcast(new Intent("BGvideo offline service started"));
    }
    String formatDate(File file){
        // A new formatter on every call, using the default locale and a 12-hour clock with AM/PM
        // marker.
        SimpleDateFormat sdf=new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
        return sdf.format(file.lastModified());
    }
    /**
     * Takes milliseconds as text; for 3725000 it gives "1:02:05".
     */
    String formatDuration(String durMilli){
        // Integer division drops leftover milliseconds. Under an hour there is no hour part and
        // minutes stay padded, so 65000 gives "01:05". A null or non-numeric input throws
        // NumberFormatException, which getView catches so the duration stays "N/A".
        int dur=Integer.parseInt(durMilli)/1000;//in seconds
        int hours=dur/3600;
        dur-=(hours*3600);
        int minutes=dur/60;
        int seconds=dur-(minutes*60);

        String mins= String.format("%02d",minutes);
        String secs=String.format("%02d",seconds);

        String dura=mins+":"+secs;
        if(hours>0){
            dura=hours+":"+dura;
        }
        return dura;

    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view==null){
            view=inflater.inflate(R.layout.video_list_item,null);
            final File file=files.elementAt(i);
            String resolution="N/A";
            String duration="N/A";

            // Metadata is read on the thread building the view, once per newly inflated row.
            MediaMetadataRetriever mmr=new MediaMetadataRetriever();
            try{
                mmr.setDataSource(file.getAbsolutePath());
                String width=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                resolution=width+" X "+height;

                duration=formatDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            }catch(Exception ex){}
            // The retriever's native resources are released whether or not the metadata was read.
            try{mmr.release();}catch(Exception ex){}

            // The thumbnail loads off the UI thread; the task holds this row's view and position.
            new ThumbnailTask(view,i).execute();

            ((TextView)view.findViewById(R.id.videoName)).setText(file.getName());

            View.OnClickListener listener=new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The runtime overlay check exists only from Android M; earlier versions start
                    // the service directly. When permission is missing, only the settings screen
                    // opens and the user must tap the row again afterwards.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        if(!Settings.canDrawOverlays(context)){
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + context.getPackageName()));
                            context.startActivity(intent);
                        }
                        else{
                            startOverlay(file);
                        }
                    }
                    else{
                        startOverlay(file);
                    }
                }
            };

            view.setOnClickListener(listener);

            ImageButton delete=((ImageButton)view.findViewById(R.id.delete));

            // Captured as a final string so the delete listeners can use it after getView returns.
            final String absolutePath=file.getAbsolutePath();
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder dia=new AlertDialog.Builder(context);
                    dia.setTitle(context.getString(R.string.sureToDelete))
                            .setMessage(context.getString(R.string.thisFileWillBeDeleted)+" "+absolutePath.substring(absolutePath.lastIndexOf('/')+1))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent=new Intent("BGvideo file deleted");

                                    // The return value of delete is ignored; success is judged by
                                    // whether the file still exists afterwards.
                                    new File(absolutePath).delete();

                                    intent.putExtra("success",!(new File(absolutePath)).exists());
                                    intent.putExtra("path",absolutePath);
                                    context.sendBroadcast(intent);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel,null);
                    dia.show();
                }
            });
            ((TextView)view.findViewById(R.id.resolution)).setText(resolution);
            ((TextView)view.findViewById(R.id.fileSize)).setText(formatSize(file));

            // The info text is built once when the row is created, so size and last-modified
            // reflect that moment.
            String info=context.getString(R.string.name)+" "+file.getName()+"\n\n"+
                    context.getString(R.string.size)+" "+formatSize(file)+"\n\n"+
                    context.getString(R.string.resolution)+" "+resolution+"\n\n"+
                    context.getString(R.string.lastModified)+" "+formatDate(file)+"\n\n"+
                    context.getString(R.string.filePath)+" "+file.getAbsolutePath()+"\n\n"+
                    context.getString(R.string.extension)+" "+getExtension(file)+"\n\n"+
                    context.getString(R.string.duration)+" "+duration;
            // The builder is made once; each tap on the info button shows a new dialog from it.
            final AlertDialog.Builder dialog=new AlertDialog.Builder(context).setTitle(context.getString(R.string.fileInfo)).setMessage(info).setPositiveButton(android.R.string.ok,null);
            view.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.show();
                }
            });
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    /**
     * Raw AsyncTask: doInBackground runs on a worker thread and onPostExecute delivers its result
     * on the UI thread.
     */
    class ThumbnailTask extends AsyncTask{
        ImageView thumbnail;
        int position;
        ThumbnailTask(View view,int position){
            thumbnail=view.findViewById(R.id.videoThumbnail);
            this.position=position;
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            // Looks the file up by position in the adapter's vector.
            String filePath=files.elementAt(position).getAbsolutePath();
            // createVideoThumbnail can return null, in which case the image view is cleared.
            return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Bitmap bitmap=(Bitmap)o;
            thumbnail.setImageBitmap(bitmap);
        }
    }

}
