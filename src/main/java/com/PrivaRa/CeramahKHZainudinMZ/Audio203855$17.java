package com.PrivaRa.CeramahKHZainudinMZ;

final class Audio203855$17 implements TrackInfoListener {

    final Audio203855 audio;
    final AudioItem item;

    Audio203855$17(Audio203855 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {

        audio.removeDialog(3);

        Audio203855.access$5000(audio);

        audio.title = item.title;

        // With no track info, artist, album and genre become empty strings, never null.
        if (null != trackInfo) {

            audio.artist = trackInfo.artist;
            audio.album = trackInfo.album;
            audio.genre = trackInfo.genre;
        } else {

            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }

        audio.subtitle = "";
        audio.duration = item.duration;

        // ready is set after the metadata fields and access$4800, and before access$5200 and
        // dialog 2; keep this order.
        Audio203855.access$4800(audio);

        audio.ready = true;

        Audio203855.access$5200(audio);
        audio.showDialog(2);
    }
}
