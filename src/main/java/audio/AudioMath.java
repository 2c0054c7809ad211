package audio;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AudioMath {

    /**
     * Peak level of the first count samples, 0..32767.
     */
    public static short amplitude(short[] block, int count) {
        int peak = 0;
        for (int i = 0; i < count; i++) {
            peak = Math.max(peak, Math.abs(block[i]));
        }
        return (short) Math.min(32767, peak);
    }

    /**
     * File name for the decoded copy of srcPath: the same path always gives the same name.
     */
    public static String cacheName(String srcPath) {
        return UUID.nameUUIDFromBytes(srcPath.getBytes(StandardCharsets.UTF_8)) + ".pcm";
    }
}
