package com.example.arcade;

/** The Dance Dash song clock: song time from {@code System.nanoTime()}, a lead-in and a calibration offset. */
public final class DanceClock {
    private final long startNanos;
    private final double leadInMs, offsetMs;

    public DanceClock(long startNanos, double leadInMs, double offsetMs) {
        this.startNanos = startNanos;
        this.leadInMs = leadInMs;
        this.offsetMs = offsetMs;
    }

    /** Song time in ms; negative during the lead-in. */
    public double songMs(long nanos) {
        return (nanos - startNanos) / 1e6 - leadInMs;
    }

    /** Song time as used for judging: taps are late by the calibrated offset. */
    public double judgeMs(long nanos) {
        return songMs(nanos) - offsetMs;
    }

    public double offsetMs() {
        return offsetMs;
    }

    public static double pxPerMs(double pxPerBeat, double bpm) {
        return pxPerBeat * bpm / 60000.0;
    }

    /** Pixels between a note and the receptors; positive while the note is still below them. */
    public static double arrowDistance(double noteMs, double nowMs, double pxPerMs) {
        return (noteMs - nowMs) * pxPerMs;
    }
}
