package com.cydevia.laguonedirection;

import android.widget.Toast;

/**
 * A Runnable that reports on the UI thread that the track info
 * could not be fetched
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio496465 activity;
    
    TrackInfoErrorRunnable(final Audio496465 audio)
    {
        this.activity = audio;
    }
    
    public final void run() 
    {
        // Dialog 3 is dismissed on failure too, as on the success paths, so it does not stay open.
        activity.removeDialog(3);
        
        // Notify the user of the error
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
