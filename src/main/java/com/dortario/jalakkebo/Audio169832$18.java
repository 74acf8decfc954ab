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
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
