package com.PrivaRa.CeramahKHZainudinMZ;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast; metadata and ready are left untouched.
 */
final class Audio203855$19 implements Runnable {

    final Audio203855 audio;

    Audio203855$19(Audio203855 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
