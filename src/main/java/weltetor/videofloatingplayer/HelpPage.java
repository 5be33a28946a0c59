/*
 * Shows the help layout in an activity whose action bar offers a home/up button; nothing else runs
 * here.
 */
package weltetor.videofloatingplayer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class HelpPage extends AppCompatActivity {
    //just shows the help layout

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }
}
