/*
 * Feeds a vector of favourite video entries into a list view, one row per entry showing its
 * thumbnail and title. Tapping a row broadcasts the entry's url. The remove button asks for
 * confirmation, deletes the stored entry through VideoStorage by url, and then broadcasts so a
 * listener can reload the list. The adapter keeps the caller's vector as given and does not modify
 * it, so a removal shows only once the owner supplies new data.
 */
package weltetor.videofloatingplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

public class FavouriteAdapter extends BaseAdapter{
    Vector<VideoEntry> favourites;
    Context context;

    public FavouriteAdapter(Context context, Vector<VideoEntry> favourites) {
        this.favourites = favourites;
        this.context = context;
    }

    @Override
    public int getCount() {
        return favourites.size();
    }

    @Override
    public Object getItem(int i) {
        return favourites.elementAt(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, matching getViewTypeCount, so a recycled view is
        // handed back only for the position it was built for.
        return position;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Content and listeners are bound only when the row is first inflated; a reused view
        // already holds them for the same position because view types are per position.
        if(view==null){
            LayoutInflater inflater=(LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            view=inflater.inflate(R.layout.favourite_item,null);

            ((ImageView)view.findViewById(R.id.favourite_item_icon)).setImageBitmap(favourites.elementAt(i).thumbnail);
            ((TextView)view.findViewById(R.id.favourite_item_title)).setText(favourites.elementAt(i).title);

            view.findViewById(R.id.remove_favourite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(context).setTitle(context.getString(R.string.sureToRemoveFavourite))
                            .setMessage(favourites.elementAt(i).title)
                            .setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    VideoStorage vs=new VideoStorage();
                                    // Removal matches on url in storage; it returns false when no
                                    // stored entry has that url or when either stored file cannot
                                    // be deleted.
                                    boolean success=vs.removeByUrl(favourites.elementAt(i).url);
                                    if(success){
                                        Toast.makeText(context,context.getString(R.string.favouriteRemoved),Toast.LENGTH_SHORT).show();
                                    }
                                    else{
                                        Toast.makeText(context,context.getString(R.string.favouriteCouldNotBeRemoved),Toast.LENGTH_SHORT).show();
                                    }
                                    // Sent whether or not the removal succeeded, so a listener can
                                    // refresh in both cases.
                                    context.sendBroadcast(new Intent("BGvideo favourite broadcast"));
                                }
                            }).setNegativeButton(context.getString(android.R.string.cancel),null).show();
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The receiver gets the favourite's url in the "url" extra.
                    Intent intent=new Intent("BGvideo favourite listener");
                    intent.putExtra("url",favourites.elementAt(i).url);
                    context.sendBroadcast(intent);
                }
            });
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Type count equals item count, giving each position a distinct type.
        return getCount();
    }
}
