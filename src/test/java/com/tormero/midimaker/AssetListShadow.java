/*
 * Lets tests see asset folders listed the way a device lists them, so that recursive copies
 * descend into subfolders.
 */
package com.tormero.midimaker;

import android.content.res.AssetManager;
import java.io.IOException;
import java.util.LinkedHashSet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/** Robolectric's asset list names every file below the folder ("demos/a.json"); a device names the subfolder ("demos"). */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class AssetListShadow extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        // A missing folder stays null.
        if (all == null) return null;
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // Keeps the first path segment; the set drops repeats in order, so "demos/a.json" and
        // "demos/b.json" give "demos".
        for (String name : all) names.add(name.split("/")[0]);
        return names.toArray(new String[0]);
    }
}
