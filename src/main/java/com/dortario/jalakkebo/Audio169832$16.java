package com.dortario.jalakkebo;

final class Audio169832$16 implements TrackLookup.TrackLookupListener
{
    final AudioItem item;
    final Audio169832 owner;

    Audio169832$16(Audio169832 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackFound(TrackLookupResult result)
    {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onLookupError(String message, int code)
    {
        // Only codes -3 and -1 keep the message for the owner; every other code is dropped
        // silently.
        switch (code)
        {
            case -3:
            case -1:
                this.owner.lookupErrorMessage = message;
                break;
            default:
                break;
        }
    }
}
