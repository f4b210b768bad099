/*
 * Opens the default OpenAL device and makes a context current, then synthesises eight clips with
 * Synth and uploads each one as a mono 16-bit buffer. It starts a looping wind source and creates
 * a pool of effect sources. If any step fails, enabled stays false, so the effect methods and
 * setVolume do nothing. Each effect method calls play, which takes the next pooled source in turn.
 * dispose deletes sources before buffers, and then the context and device.
 */
package com.dravilio.audio;

import com.dravilio.app.Log;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.system.MemoryUtil;

/**
 * OpenAL output plus a handful of one-shot sound effects. It degrades to a
 * silent no-op when no audio device is available, so the game never fails
 * to start because of sound.
 *
 * <p>Sources are pooled: the seamless wind loop on a dedicated source, and
 * effects round-robined over a few one-shot sources.
 */
public final class AudioEngine {
    /**
     * Used both for synthesis and in alBufferData; a mismatch would change the pitch and length of
     * every clip.
     */
    private static final int SAMPLE_RATE = 22_050;
    /**
     * At most this many effects sound at once; a further call cuts off the oldest one.
     */
    private static final int FX_SOURCES = 4;

    private boolean enabled;
    private long device;
    private long context;

    private int windBuffer;
    private int windSource;

    private int stepBuffer;
    private int jumpBuffer;
    private int chimeBuffer;
    private int swingBuffer;
    private int hitBuffer;
    private int crackBuffer;
    private int pickupBuffer;
    private final int[] fxSources = new int[FX_SOURCES];
    /**
     * Stays in the range 0 to FX_SOURCES-1 because of the modulo in play.
     */
    private int nextFx;

    /**
     * The fixed seed makes the pitch jitter sequence the same on every run.
     */
    private final Random rng = new Random(42);

    public AudioEngine() {
        try {
            // A null name requests the system's default output device.
            device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0L) {
                Log.warn("audio: no OpenAL device found, sound disabled");
                return;
            }
            ALCCapabilities alcCaps = ALC.createCapabilities(device);
            context = ALC10.alcCreateContext(device, (IntBuffer) null);
            if (context == 0L || !ALC10.alcMakeContextCurrent(context)) {
                Log.warn("audio: could not create an OpenAL context, sound disabled");
                return;
            }
            // AL capabilities need the context to be current, and they must exist before any AL10
            // call.
            AL.createCapabilities(alcCaps);

            windBuffer = upload(Synth.wind(SAMPLE_RATE, 4.0f));
            stepBuffer = upload(Synth.footstep(SAMPLE_RATE));
            jumpBuffer = upload(Synth.jump(SAMPLE_RATE));
            chimeBuffer = upload(Synth.chime(SAMPLE_RATE));
            swingBuffer = upload(Synth.swing(SAMPLE_RATE));
            hitBuffer = upload(Synth.hit(SAMPLE_RATE));
            crackBuffer = upload(Synth.crack(SAMPLE_RATE));
            pickupBuffer = upload(Synth.pickup(SAMPLE_RATE));

            windSource = AL10.alGenSources();
            AL10.alSourcei(windSource, AL10.AL_BUFFER, windBuffer);
            AL10.alSourcei(windSource, AL10.AL_LOOPING, AL10.AL_TRUE);
            // A source relative to the listener at the default position stays fixed to the
            // listener, so the wind does not pan when the listener moves.
            AL10.alSourcei(windSource, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            AL10.alSourcef(windSource, AL10.AL_GAIN, 0.15f);
            AL10.alSourcePlay(windSource);

            for (int i = 0; i < FX_SOURCES; i++) {
                fxSources[i] = AL10.alGenSources();
                AL10.alSourcei(fxSources[i], AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            }
            // Set only once every buffer and source exists, so play never touches an unset name.
            enabled = true;
            Log.info("audio: OpenAL ready (" + AL10.alGetString(AL10.AL_VERSION) + ")");
        } catch (Throwable t) {
            Log.warn("audio: initialisation failed, sound disabled: " + t);
            enabled = false;
        }
    }

    public boolean enabled() {
        return enabled;
    }

    public void setVolume(float volume) {
        if (enabled) {
            // Clamped to [0, 1], so 1.4 becomes 1 and -0.2 becomes 0. The listener gain scales
            // every source, the wind included.
            AL10.alListenerf(AL10.AL_GAIN, Math.max(0f, Math.min(1f, volume)));
        }
    }

    private static int upload(short[] pcm) {
        int buffer = AL10.alGenBuffers();
        // Off-heap memory is allocated because LWJGL passes a direct buffer to OpenAL.
        // alBufferData copies the samples into the AL buffer, so freeing the memory in finally is
        // fine.
        ShortBuffer data = MemoryUtil.memAllocShort(pcm.length);
        try {
            // flip sets the limit to pcm.length, so all samples are read from position zero.
            data.put(pcm).flip();
            AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, data, SAMPLE_RATE);
        } finally {
            MemoryUtil.memFree(data);
        }
        return buffer;
    }

    private void play(int buffer, float gain, float pitch) {
        if (!enabled) {
            return;
        }
        // Round robin: with four sources, the fifth call reuses source 0.
        int src = fxSources[nextFx];
        nextFx = (nextFx + 1) % FX_SOURCES;
        // A source has to be stopped before its buffer is swapped, and stopping also restarts a
        // clip that is still playing.
        AL10.alSourceStop(src);
        AL10.alSourcei(src, AL10.AL_BUFFER, buffer);
        AL10.alSourcef(src, AL10.AL_GAIN, gain);
        // Pitch plays the clip faster or slower: 1.2 plays it 20% faster and higher.
        AL10.alSourcef(src, AL10.AL_PITCH, pitch);
        AL10.alSourcePlay(src);
    }

    // --- sound effects ----------------------------------------------------

    public void footstep() {
        // nextFloat is in [0,1), so the pitch ranges from 0.9 up to just under 1.1, which keeps
        // repeated steps from sounding identical.
        play(stepBuffer, 0.45f, 0.9f + rng.nextFloat() * 0.2f);
    }

    public void jump() {
        play(jumpBuffer, 0.3f, 1.0f);
    }

    public void land() {
        play(stepBuffer, 0.7f, 0.6f); // a heavier, lower thud
    }

    public void swing() {
        play(swingBuffer, 0.35f, 0.9f + rng.nextFloat() * 0.2f);
    }

    public void hit() {
        play(hitBuffer, 0.7f, 0.9f + rng.nextFloat() * 0.2f);
    }

    public void crack() {
        // The wider spread of 0.85 to 1.15 varies repeated breaks more than the other effects.
        play(crackBuffer, 0.8f, 0.85f + rng.nextFloat() * 0.3f);
    }

    public void pickup() {
        play(pickupBuffer, 0.45f, 0.95f + rng.nextFloat() * 0.15f);
    }

    public void drop() {
        play(swingBuffer, 0.3f, 1.35f); // a higher, shorter whoosh
    }

    public void playStartupChime() {
        play(chimeBuffer, 0.35f, 1.0f);
    }

    // --- lifecycle --------------------------------------------------------

    public void dispose() {
        // A failed start may have opened a device or context but no AL objects, so only those two
        // are released.
        if (!enabled) {
            if (context != 0L) {
                ALC10.alcDestroyContext(context);
            }
            if (device != 0L) {
                ALC10.alcCloseDevice(device);
            }
            return;
        }
        AL10.alSourceStop(windSource);
        AL10.alDeleteSources(windSource);
        for (int src : fxSources) {
            AL10.alSourceStop(src);
            AL10.alDeleteSources(src);
        }
        AL10.alDeleteBuffers(windBuffer);
        AL10.alDeleteBuffers(stepBuffer);
        AL10.alDeleteBuffers(jumpBuffer);
        AL10.alDeleteBuffers(chimeBuffer);
        AL10.alDeleteBuffers(swingBuffer);
        AL10.alDeleteBuffers(hitBuffer);
        AL10.alDeleteBuffers(crackBuffer);
        AL10.alDeleteBuffers(pickupBuffer);
        // The context is detached before it is destroyed, because destroying the current context
        // is not allowed.
        ALC10.alcMakeContextCurrent(0L);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
        // Later effect calls become no-ops once the device is closed.
        enabled = false;
    }
}
