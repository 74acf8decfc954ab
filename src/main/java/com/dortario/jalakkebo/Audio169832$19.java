package com.dortario.jalakkebo;

import android.widget.Toast;

final class Audio169832$19 implements Runnable
{
    final Audio169832 owner;

    Audio169832$19(Audio169832 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 2 is not shown on this path.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
