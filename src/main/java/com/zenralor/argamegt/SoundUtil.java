/*
 * Plays short sound effects through one SoundPool that allows up to 10 streams at once, keyed by
 * raw resource id. init must run first: it loads each resource and stores the pool's sample id
 * under its resource id. playMakeCallSounds then looks up that sample and plays it on a
 * single-thread executor, collecting each returned stream id so that stopMakeCallSounds can stop
 * them all. stop shuts the executor down and the next play call creates a new one; release also
 * frees the pool.
 */
package com.zenralor.argamegt;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundUtil {
    private static SoundUtil mInstance;
    private SoundPool soundPool;
    /**
     * Stream ids returned by play. A copy-on-write list lets the executor thread append while a
     * caller on another thread iterates and clears it in stopMakeCallSounds.
     */
    private List<Integer> ids = new CopyOnWriteArrayList<>();
    private ExecutorService executor;
    private SparseIntArray sounds;

    private SoundUtil() {
        executor = Executors.newSingleThreadExecutor();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(10)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .setFlags(AudioAttributes.FLAG_LOW_LATENCY)
                        .build()).build();
    }

    public static SoundUtil getInstance() {
        if (null == mInstance) {
            mInstance = new SoundUtil();
        }
        return mInstance;
    }

    /**
     * 初始化音效音频
     *
     * @param sound 音频资源id，如R.raw.bassdrum
     */
    public void init(int... sound) {
        // Each init call replaces the whole map, so resources from an earlier call can no longer
        // be found by id.
        sounds = new SparseIntArray();
        for (int i : sound) {
            // SoundPool.load runs asynchronously, so a play issued before a sample has finished
            // loading may produce no sound.
            sounds.put(i, soundPool.load(UnityPlayer.currentActivity.getApplicationContext(), i, 1));
        }
    }


    /**
     * 停止播放音效
     */
    public void stopMakeCallSounds() {
        try {
            for (int i = 0; i < ids.size(); i++) {
                soundPool.stop(ids.get(i));
            }
            ids.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放音效，在单线程执行器中播放
     *
     * @param id      音频资源id
     * @param timeout 未使用
     */
    public synchronized void playMakeCallSounds(final int id, final int timeout) {
        // stop() shuts the executor down and sets it to null, so a new one is created here to let
        // playback work again after stop.
        if (null == executor || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(() -> {
            try {
                // If init was never called, sounds is null and the exception is caught below.
                // Plays once (loop 0) at full volume on both channels with priority 1 and normal
                // rate. The returned stream id is recorded even when it is 0.
                ids.add(soundPool.play(sounds.get(id), 1, 1, 1, 0, 1.0f));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 返回音效池是否存在
     *
     * @return 音效池是否存在
     */
    public boolean isPlaying() {
        return soundPool != null;
    }

    /**
     * 停止播放，关闭线程
     */
    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow also discards queued play tasks that have not started yet.
            executor.shutdownNow();
            executor = null;
        }
        stopMakeCallSounds();
    }

    /**
     * 释放资源
     */
    public void release() {
        stop();
        if (soundPool != null) {
            soundPool.release();
        }
        if (null != executor) {
            executor.shutdown();
            executor = null;
        }
    }
}
