package com.dortario.jalakkebo;

import android.widget.Toast;

final class Audio169832_TrackInfoFailure implements Runnable
{
    final Audio169832 owner;

    Audio169832_TrackInfoFailure(Audio169832 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(Audio169832.DIALOG_GETTING_TRACK_INFO);
        // The track info dialog is not shown on this path.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
