/*
 * Fills the owner's track fields from one audio item, blanking artist, album, year and stream
 * info, then refreshes the player UI and opens the track info dialog.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

/**
 * Runnable for showing the track info dialog.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio607624 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio607624 _owner, final AudioItem _item) {
        this.owner = _owner;
        this.item = _item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio607624.WAIT_DIALOG);
        owner.hideRefreshAction();
        owner.showRefreshAction();
        owner.trackTitleInfo = this.item.title;
        // Only the title and description come from the item; the other fields are set to empty so
        // values left from an earlier track are replaced.
        owner.trackArtistInfo = "";
        owner.trackAlbumInfo = "";
        owner.trackYearInfo = "";
        owner.trackShoutcastInfo = "";
        owner.trackDescriptionInfo = this.item.description;
        owner.updatePlayerUi();

        // Flag the track info as showing.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio607624.TRACK_INFO_DIALOG);
    }

}
