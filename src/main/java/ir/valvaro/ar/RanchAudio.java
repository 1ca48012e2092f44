/*
 * Loads fifteen WAV assets into a SoundPool and, on each update, plays the world events whose
 * serial is higher than the last one handled. Each sound is panned from the listener's head and
 * right vector and passed a blocked flag when a prop lies in between. The first update after
 * construction, or after world time goes backwards, only records the newest serial, so earlier
 * events are not replayed. Muting still advances the serial, so events from a muted stretch stay
 * silent afterwards.
 */
package ir.valvaro.ar;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/* Spatial one-shot audio from simulation events. */
final class RanchAudio {
    private final SoundPool pool = new SoundPool.Builder().setMaxStreams(12)
            .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
    private final int[] sounds = new int[15];
    /**
     * Synchronized because SoundPool's load-complete callback may run on another thread. Only
     * samples that loaded with status 0 are added, and update skips all others.
     */
    private final Set<Integer> loaded = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * -1 means unsynchronised; the next update adopts the newest event serial without playing
     * anything.
     */
    private int serial = -1;
    private float time = -1f;
    volatile boolean muted;

    RanchAudio(Context context) {
        pool.setOnLoadCompleteListener((sound, id, status) -> {
            if (status == 0) loaded.add(id);
        });
        String[] names = {"shot", "hit", "crow", "explosion", "land", "death00", "death01",
                "death02", "death03", "death04", "death05", "death06", "death07", "death08",
                "death09"};
        // A missing or unreadable asset is skipped silently, and later loads continue.
        for (int index = 0; index < names.length; index++) try {
            AssetFileDescriptor source =
                    context.getAssets().openFd("audio/" + names[index] + ".wav");
            sounds[index] = pool.load(source, 1);
            source.close();
        } catch (Exception ignored) {
        }
    }

    void update(RanchWorld world, float[] head, float[] right) {
        // A drop in world time means a new or restarted world, so the serial is resynchronised.
        if (world.time < time) serial = -1;
        time = world.time;
        if (serial < 0) {
            serial = world.events.isEmpty() ? 0 : world.events.get(world.events.size() - 1).serial;
            return;
        }
        for (RanchWorld.Event event : world.events) {
            if (event.serial <= serial) continue;
            serial = event.serial;
            if (muted) continue;
            // A defeat picks one of ten death sounds by serial, e.g. serial 37 gives index 5 + 7 =
            // 12. Any kind not listed plays the hit sound.
            int which = event.kind == RanchWorld.SHOT ? 0
                    : event.kind == RanchWorld.DEFEAT ? 5 + event.serial % 10
                    : event.kind == RanchWorld.CROW ? 2
                    : event.kind == RanchWorld.BOOM ? 3
                    : event.kind == RanchWorld.CAPTURE ? 4 : 1;
            int sound = sounds[which];
            if (!loaded.contains(sound)) continue;
            float[] position = {event.x, event.y, event.z};
            float[] toSource = RanchMath.direction(
                    event.x - head[0], event.y - head[1], event.z - head[2]);
            float distance = (float) Math.sqrt(Math.pow(event.x - head[0], 2)
                    + Math.pow(event.y - head[1], 2) + Math.pow(event.z - head[2], 2));
            boolean blocked = false;
            for (RanchWorld.Prop prop : world.props)
                if (prop.ray(head, toSource) < distance - 0.005f) { blocked = true; break; }
            float scale = world.config.scale;
            float[] gain = SpatialSound.gain(
                    new float[]{position[0] * scale, position[1] * scale, position[2] * scale},
                    new float[]{head[0] * scale, head[1] * scale, head[2] * scale},
                    right, blocked);
            float volume = which == 0 ? 0.30f : 0.55f;
            // Playback rate varies between 0.94 and 1.06 by serial % 9, e.g. serial 37 gives 0.94
            // + 1 × 0.015 = 0.955.
            pool.play(sound, gain[0] * volume, gain[1] * volume, 1, 0,
                    0.94f + event.serial % 9 * .015f);
        }
    }

    void close() {
        pool.release();
    }
}
