package com.PrivaRa.CeramahKHZainudinMZ;

/**
 * Fallback with no track info: fills the same fields as the null case of Audio203855$17.
 */
final class Audio203855$18 implements Runnable {

    final Audio203855 audio;

    final AudioItem item;

    Audio203855$18(Audio203855 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        Audio203855.access$5000(audio);

        // Unlike Audio203855$17, access$5200 runs here before the fields are filled and before
        // ready is set.
        Audio203855.access$5200(audio);

        audio.title = item.title;
        audio.artist = "";
        audio.album  = "";
        audio.genre = "";
        audio.subtitle = "";
        audio.duration = item.duration;

        Audio203855.access$4800(audio);

        audio.ready = true;

        audio.showDialog(2);
    }
}
