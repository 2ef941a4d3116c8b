package com.rentafen.khachiaa.Nasser.AlQatami;

import android.widget.Toast;

/**
 * Runnable for showing an error message if track info couldn't be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio607624 owner;

    TrackInfoErrorRunnable(final Audio607624 _owner) {
        this.owner = _owner;
    }

    @Override
    public final void run() {
        // Only the wait dialog is removed. The progress indicator and the track fields are left as they
        // were.
        owner.removeDialog(Audio607624.WAIT_DIALOG);
        // Display small error message.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
