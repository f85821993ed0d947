/*
 * Keeps one process-wide SoundPool that plays one stream at a time, loading the message sound from
 * raw resources on each getInstance call.
 */
package com.rallalia.company.uhflibrary;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Map;

public class Util {
    public static SoundPool sp;//声明一个SoundPool
    public static Map<Integer, Integer> suondMap;
    public static Context context;

    public static SoundPool getInstance(Context mcontext) {
        context = mcontext;
        if (sp == null) {
            sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        }
        sp.load(context, R.raw.msg, 1);
        return sp;
    }

    /**
     * getInstance must run first; otherwise sp is null and play throws.
     */
    public static void play(int number) {
        sp.play(number, 1, 1, 0, 0, 1);
    }



}
