package com.dortario.jalakkebo;

final class Audio169832$17 implements TrackInfoCallback
{
    final AudioItem item;
    final Audio169832 owner;

    Audio169832$17(Audio169832 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed at once, but dialog 2 opens only after every field and view has been
        // updated.
        this.owner.removeDialog(3);
        this.owner.hideProgress();
        this.owner.trackTitle = this.item.title;
        // A null info leaves artist, album and cover as empty strings, never null; title and
        // description always come from the item.
        if (info != null)
        {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackCoverUrl = info.coverUrl;
        }
        else
        {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackCoverUrl = "";
        }
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.trackInfoLoaded = true;
        this.owner.clearTrackInfoCache();
        this.owner.showDialog(2);
    }
}
