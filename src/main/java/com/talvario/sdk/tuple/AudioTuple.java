package com.talvario.sdk.tuple;

/** Audio output route, music volume and whether music plays. */
public class AudioTuple {
    public enum AudioRoute { DEFAULT, HEADPHONES, SPEAKERPHONE, BLUETOOTHA_2DP, BLUETOOTH_HEADSET }

    public final AudioRoute route;
    public final int volume;
    public final boolean musicActive;

    public AudioTuple(AudioRoute route, int volume, boolean musicActive) {
        this.route = route;
        this.volume = volume;
        this.musicActive = musicActive;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioTuple)) return false;
        AudioTuple t = (AudioTuple) o;
        return route == t.route && volume == t.volume && musicActive == t.musicActive;
    }

    @Override
    public int hashCode() {
        return (route.hashCode() * 31 + volume) * 31 + (musicActive ? 1 : 0);
    }

    @Override
    public String toString() {
        return "AudioTuple{route=" + route + ", volume=" + volume + ", musicActive=" + musicActive + '}';
    }
}
