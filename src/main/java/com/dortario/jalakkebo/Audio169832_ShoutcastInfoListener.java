package com.dortario.jalakkebo;

final class Audio169832_ShoutcastInfoListener implements TrackInfoTask.Listener
{
    final AudioItem item;
    final Audio169832 owner;

    Audio169832_ShoutcastInfoListener(Audio169832 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackResult result)
    {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onLookupError(String message, int code)
    {
        // Only codes -3 and -1 keep the message (the stream address) for the owner, which then
        // skips that address and tells of the failure; every other code is dropped silently.
        switch (code)
        {
            case -3:
            case -1:
                this.owner.lastBadHtml = message;
                this.owner.runOnUiThread(new Audio169832_TrackInfoFailure(this.owner));
                break;
            default:
                break;
        }
    }
}
