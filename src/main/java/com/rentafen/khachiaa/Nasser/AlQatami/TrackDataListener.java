package com.rentafen.khachiaa.Nasser.AlQatami;

/**
 * Receives track data for an audio item and passes it on to the owner.
 */
final class TrackDataListener implements MediaSourceCallbacks.TrackListener {

    /**
     * Owner.
     */
    final Audio607624 owner;

    /**
     * The AudioItem.
     */
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param _owner The Audio607624 object that owns this listener.
     * @param _item The current AudioItem.
     */
    TrackDataListener(final Audio607624 _owner, final AudioItem _item) {
        this.owner = _owner;
        this.item = _item;
    }

    /**
     * Triggered when track data arrives.
     */
    @Override
    public final void onTrackData(final ShoutcastInfo trackData) {
        // This passes the item captured at construction, so the data is tied to the item this
        // listener was created for.
        owner.showTrackInfo(this.item, trackData);
    }

    /**
     * Triggered by a track listener failure.
     */
    @Override
    public final void onTrackError(final String url, final int statusCode) {
        // Only the codes -3 and -1 mark the URL as failed.
        final boolean statusCodeIsFailure = (statusCode == -3 || statusCode == -1);
        // Any other status code is dropped silently and leaves lastFailedUrl as it was.
        if (!statusCodeIsFailure) return;

        // Only the latest failed URL is kept, and each failure overwrites the previous one.
        owner.lastFailedUrl = url;
    }

}
