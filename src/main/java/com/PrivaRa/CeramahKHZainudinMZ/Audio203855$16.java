package com.PrivaRa.CeramahKHZainudinMZ;

final class Audio203855$16 implements AudioSourceResolver.PlayerCallback {

    final Audio203855 audio;
    final AudioItem item;

    Audio203855$16(Audio203855 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onAudioReady(AudioSource audioSource) {
        Audio203855.access$3000(audio, item, audioSource);
    }

    @Override
    public final void onStatusError(String errorMessage, int status) {

        // Only statuses -3 and -1 record the message; every other status is ignored here.
        switch (status) {

            case -3:
            case -1: {

                audio.errorMessage = errorMessage;

                break;
            }
        }
    }
}
