package com.dortario.jalakkebo;

final class Audio169832$18 implements Runnable
{
    final AudioItem item;
    final Audio169832 owner;

    Audio169832$18(Audio169832 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback path: only the item's title and description are kept, yet the info still counts
        // as loaded and dialog 2 opens.
        this.owner.removeDialog(3);
        this.owner.hideProgress();
        this.owner.clearTrackInfoCache();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackCoverUrl = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.trackInfoLoaded = true;
        this.owner.showDialog(2);
    }
}
