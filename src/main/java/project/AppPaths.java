package project;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files on the device's shared storage. Every folder ends with "/"
 * except rootPath, which the file browser compares with File.getAbsolutePath().
 */
public class AppPaths {

    public static String rootPath;          // device storage, the top of the file browser
    public static String samplesDir;        // installed sound packs, a folder each
    public static String projectFolder;     // projects the user saved
    public static String externalFolder;    // demo projects that come with the packs
    public static String cacheDir;          // decoded audio imports
    public static String exportDir;         // exported MP3 and MIDI songs
    public static String midiPath;          // where a MIDI import starts browsing
    public static String projectExtension = ".json";

    public static void init(Context context) {
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String appDir = rootPath + "/MidiMaker/";
        samplesDir = appDir + "packs/";
        projectFolder = appDir + "projects/";
        externalFolder = appDir + "demos/";
        cacheDir = appDir + "cache/";
        exportDir = appDir + "export/";
        midiPath = exportDir;
        for (String dir : new String[] {samplesDir, projectFolder, externalFolder, cacheDir, exportDir})
            new File(dir).mkdirs();
    }
}
