package com.dravilio.audio;

import java.util.Random;

/**
 * Procedural sound synthesis in pure Java — no audio assets. Every sample is
 * computed from a seed or a formula.
 *
 * All buffers are mono 16-bit PCM at the given sample rate.
 */
public final class Synth {
    private Synth() {}

    /** Continuous wind: filtered noise whose gust strength swells over time. */
    public static short[] wind(int sampleRate, float seconds) {
        int n = (int) (sampleRate * seconds);
        float[] out = new float[n];
        Random rng = new Random(7);
        float lp1 = 0, lp2 = 0;
        for (int i = 0; i < n; i++) {
            float white = rng.nextFloat() * 2 - 1;
            // Cascaded one-pole low-pass.
            lp1 += 0.035f * (white - lp1);
            lp2 += 0.035f * (lp1 - lp2);
            double t = (double) i / sampleRate;
            // The phase makes one full turn over the clip, so the gust envelope ends where it
            // starts. It stays between 0.2 and 1.0 and never goes negative.
            double phase = t / seconds * Math.PI * 2.0;
            float gust = 0.6f + 0.25f * (float) Math.sin(phase)
                    + 0.15f * (float) Math.sin(3.0 * phase + 1.0);
            out[i] = lp2 * 6.0f * gust;
        }
        // Crossfade the tail into the head so the loop has no seam.
        int fade = sampleRate / 10;
        for (int k = 0; k < fade; k++) {
            float a = (float) k / fade;
            out[k] = out[k] * a + out[n - fade + k] * (1 - a);
        }
        // Loop points are the start and end buffer seam; trim to a whole loop.
        float[] loop = new float[n - fade];
        System.arraycopy(out, 0, loop, 0, loop.length);
        return toPcm(loop, 0.8f);
    }

    /** A soft "tap": short thump plus a little noise. */
    public static short[] footstep(int sampleRate) {
        int n = (int) (sampleRate * 0.14f);
        float[] out = new float[n];
        Random rng = new Random(11);
        float lp = 0;
        for (int i = 0; i < n; i++) {
            float t = (float) i / sampleRate;
            float white = rng.nextFloat() * 2 - 1;
            lp += 0.25f * (white - lp);
            float env = (float) Math.exp(-t * 40.0);
            float thump = (float) Math.sin(2.0 * Math.PI * 70.0 * t)
                    * (float) Math.exp(-t * 25.0);
            out[i] = lp * env * 0.8f + thump * 0.5f;
        }
        return toPcm(out, 0.7f);
    }

    /** A rising tone for jumping. */
    public static short[] jump(int sampleRate) {
        int n = (int) (sampleRate * 0.22f);
        float[] out = new float[n];
        double phase = 0;
        for (int i = 0; i < n; i++) {
            float t = (float) i / sampleRate;
            double freq = 220.0 + 330.0 * (t / 0.22f);
            // The phase is accumulated rather than computed as freq * t, so the sweep from 220 to
            // 550 Hz stays continuous.
            phase += 2.0 * Math.PI * freq / sampleRate;
            // The linear ramp reaches full level after 5 ms so the tone does not start with a
            // click.
            float env = (float) Math.exp(-t * 9.0) * Math.min(1f, t * 200f);
            out[i] = (float) Math.sin(phase) * env;
        }
        return toPcm(out, 0.6f);
    }

    /** A filtered-noise whoosh for swinging a tool. */
    public static short[] swing(int sampleRate) {
        int n = (int) (sampleRate * 0.18f);
        float[] out = new float[n];
        Random rng = new Random(21);
        float lp = 0, hp = 0;
        for (int i = 0; i < n; i++) {
            // Here t runs from 0 to 1 over the clip, not in seconds, so sin(t * PI) is zero at
            // both ends.
            float t = (float) i / n;
            float white = rng.nextFloat() * 2 - 1;
            // A band that rises then falls, like a fast arcing passage.
            float cutoff = 0.08f + 0.3f * (float) Math.sin(t * Math.PI);
            lp += cutoff * (white - lp);
            // hp follows only the slow part of lp, so lp - hp keeps a band.
            hp += 0.02f * (lp - hp);
            float env = (float) Math.sin(t * Math.PI);
            out[i] = (lp - hp) * env;
        }
        return toPcm(out, 0.5f);
    }

    /** A dull impact for landing a blow. */
    public static short[] hit(int sampleRate) {
        int n = (int) (sampleRate * 0.16f);
        float[] out = new float[n];
        Random rng = new Random(33);
        float lp = 0;
        for (int i = 0; i < n; i++) {
            float t = (float) i / sampleRate;
            float white = rng.nextFloat() * 2 - 1;
            lp += 0.35f * (white - lp);
            float thump = (float) Math.sin(2.0 * Math.PI * (95.0 - 40.0 * t / 0.16) * t)
                    * (float) Math.exp(-t * 28.0);
            float click = lp * (float) Math.exp(-t * 90.0);
            out[i] = thump * 0.8f + click * 0.6f;
        }
        return toPcm(out, 0.8f);
    }

    /** A sharper crack with a rattle, for breaking a block. */
    public static short[] crack(int sampleRate) {
        int n = (int) (sampleRate * 0.45f);
        float[] out = new float[n];
        Random rng = new Random(45);
        float lp = 0;
        for (int i = 0; i < n; i++) {
            float t = (float) i / sampleRate;
            float white = rng.nextFloat() * 2 - 1;
            lp += 0.5f * (white - lp);
            float burst = (float) Math.exp(-t * 18.0);
            // The rattle: sparse decaying clicks.
            float rattle = (rng.nextFloat() < 0.02f ? 1f : 0.15f) * (float) Math.exp(-t * 6.0);
            float low = (float) Math.sin(2.0 * Math.PI * 60.0 * t)
                    * (float) Math.exp(-t * 20.0);
            out[i] = lp * (burst + rattle * 0.8f) + low * 0.5f;
        }
        return toPcm(out, 0.85f);
    }

    /** A bright two-note pop for picking an item up. */
    public static short[] pickup(int sampleRate) {
        int n = (int) (sampleRate * 0.16f);
        float[] out = new float[n];
        double phase = 0;
        for (int i = 0; i < n; i++) {
            float t = (float) i / sampleRate;
            double freq = t < 0.06f ? 780.0 : 1170.0;
            // Accumulating the phase avoids a click where the pitch switches from 780 to 1170 Hz
            // at 0.06 s.
            phase += 2.0 * Math.PI * freq / sampleRate;
            float env = Math.min(1f, t * 300f) * (float) Math.exp(-t * 16.0);
            out[i] = (float) (Math.sin(phase) + 0.25 * Math.sin(2.0 * phase)) * env;
        }
        return toPcm(out, 0.55f);
    }

    /** The start-up chime: two harmonious bell tones, the second ringing on. */
    public static short[] chime(int sampleRate) {
        float seconds = 1.1f;
        int n = (int) (sampleRate * seconds);
        float[] out = new float[n];
        addNote(out, sampleRate, 440.0, 0.0f, 0.6f);
        // This note starts at 0.28 s and would end at 1.08 s, inside the 1.1 s buffer. The notes
        // add together, and toPcm rescales the sum.
        addNote(out, sampleRate, 659.25, 0.28f, 0.8f);
        return toPcm(out, 0.6f);
    }

    private static void addNote(float[] out, int sampleRate, double freq,
                                float start, float length) {
        int s = (int) (start * sampleRate);
        // The note is clipped at the buffer end. If start lies past the end, n is negative and
        // nothing is written.
        int n = Math.min(out.length - s, (int) (length * sampleRate));
        for (int i = 0; i < n; i++) {
            float t = (float) i / sampleRate;
            // Full level is reached after about 17 ms.
            float attack = Math.min(1f, t * 60f);
            float decay = (float) Math.exp(-t * 4.5);
            double w = 2.0 * Math.PI * freq * t;
            float tone = (float) (Math.sin(w) + 0.3 * Math.sin(2 * w) + 0.1 * Math.sin(3 * w));
            out[s + i] += tone * attack * decay;
        }
    }

    /** Normalise to the given peak and quantise to 16-bit PCM. */
    static short[] toPcm(float[] samples, float peak) {
        // The small floor avoids dividing by zero, so all-zero input stays all zero.
        float max = 1e-6f;
        for (float v : samples) {
            max = Math.max(max, Math.abs(v));
        }
        // With peak 0.8 and max 0.5, scale is 52427, and the loudest sample becomes 26214. Because
        // peak never exceeds 1, rounding stays within the short range.
        float scale = peak * Short.MAX_VALUE / max;
        short[] pcm = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            pcm[i] = (short) Math.round(samples[i] * scale);
        }
        return pcm;
    }
}
