package com.rentafen.khachiaa.Nasser.AlQatami;

/**
 * Receives the fetched track info and shows the track info dialog.
 */
final class TrackInfoResultCallback implements TrackInfoTask.Listener {

    final Audio607624 owner;
    final AudioItem item;

    TrackInfoResultCallback(final Audio607624 _owner,
                            final AudioItem _item) {
        this.owner = _owner;
        this.item = _item;
    }

    @Override
    public final void onTrackInfo(final AudioItem info) {
        // The wait dialog is removed and the indicator stopped before the fields are filled in and
        // the track info dialog is shown.
        owner.removeDialog(Audio607624.WAIT_DIALOG);
        owner.hideRefreshAction();
        owner.trackTitleInfo = this.item.title;

        // Use the fetched track info if there is any.
        if (info != null) {
            owner.trackArtistInfo = info.artist;
            owner.trackAlbumInfo = info.album;
            owner.trackYearInfo = info.year;
        }
        // Otherwise leave these fields empty.
        else {
            // Empty strings rather than null clear values left over from an earlier track.
            owner.trackArtistInfo = "";
            owner.trackAlbumInfo = "";
            owner.trackYearInfo = "";
        }

        owner.trackShoutcastInfo = "";
        owner.trackDescriptionInfo = this.item.description;

        // Flag the track info as showing.
        owner.updatePlayerUi();
        // All track fields are set before the track info dialog is shown.
        owner.showingTrackInfo = true;
        owner.showRefreshAction();
        owner.showDialog(Audio607624.TRACK_INFO_DIALOG);
    }

}
