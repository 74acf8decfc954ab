package com.dortario.jalakkebo;

final class Audio169832_ItemInfoFallback implements Runnable
{
    final AudioItem item;
    final Audio169832 owner;

    Audio169832_ItemInfoFallback(Audio169832 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback path: only the item's title and description are kept, yet the info still counts
        // as loaded and the track info dialog opens.
        this.owner.removeDialog(Audio169832.DIALOG_GETTING_TRACK_INFO);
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
        this.owner.showDialog(Audio169832.DIALOG_TRACK_INFO);
    }
}
