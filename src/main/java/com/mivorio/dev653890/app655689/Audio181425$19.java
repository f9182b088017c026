package com.mivorio.dev653890.app655689;

import android.widget.Toast;

final class ToastOnFailureRunnable implements Runnable {

    final Audio181425 owner;

    ToastOnFailureRunnable(Audio181425 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before telling the user that track info could not be fetched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
