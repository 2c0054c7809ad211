package project;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Sound packs live in AppPaths.samplesDir, a folder each. The registered ones are listed in
 * samplesDir + "order", one name a line, in the order they were registered.
 */
public class SoundPacks {

    /**
     * Copies assets/packs/pack/ to samplesDir + pack + "/" and its demos/ to externalFolder. Returns
     * false when the pack folder is already there.
     */
    public static boolean install(String pack, AssetManager am) {
        String dir = AppPaths.samplesDir + pack;
        if (new File(dir).exists()) return false;
        try {
            copy(am, "packs/" + pack, "", dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Copies the asset root + path, a file or a folder, to dir + path; files under /demos/ go to
     * externalFolder.
     */
    private static void copy(AssetManager am, String root, String path, String dir) throws IOException {
        String[] names = am.list(root + path);
        if (names.length > 0) {
            for (String name : names) copy(am, root, path + "/" + name, dir);
            return;
        }
        File file = new File(path.startsWith("/demos/") ? AppPaths.externalFolder + path.substring(7) : dir + path);
        file.getParentFile().mkdirs();
        InputStream in = am.open(root + path);
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        in.close();
        out.close();
    }

    public static void register(String pack) {
        for (String name : packOrder())
            if (name.equals(pack)) return;
        try {
            FileWriter writer = new FileWriter(AppPaths.samplesDir + "order", true);
            writer.write(pack + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String[] installedPacks() {
        ArrayList<String> packs = new ArrayList<>();
        File[] files = new File(AppPaths.samplesDir).listFiles();
        if (files != null)
            for (File f : files)
                if (f.isDirectory()) packs.add(f.getName());
        return packs.toArray(new String[0]);
    }

    public static String[] packOrder() {
        ArrayList<String> order = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(AppPaths.samplesDir + "order"));
            String line;
            while ((line = reader.readLine()) != null) order.add(line);
            reader.close();
        } catch (IOException e) {
            // no pack registered yet
        }
        return order.toArray(new String[0]);
    }
}
