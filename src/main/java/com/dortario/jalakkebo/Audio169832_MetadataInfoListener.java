package com.dortario.jalakkebo;

final class Audio169832_MetadataInfoListener implements TrackInfoTask.Listener
{
    final AudioItem item;
    final Audio169832 owner;

    Audio169832_MetadataInfoListener(Audio169832 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackResult info)
    {
        // The progress dialog is removed at once, but the info dialog opens only after every field
        // has been updated.
        this.owner.removeDialog(Audio169832.DIALOG_GETTING_TRACK_INFO);
        this.owner.hideProgress();
        this.owner.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings, never null; title and
        // description always come from the item.
        if (info != null)
        {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(Audio169832.DIALOG_TRACK_INFO);
    }
}
