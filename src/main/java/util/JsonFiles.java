package util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes JSON files as UTF-8 text.
 */
public class JsonFiles {

    private static String read(String path) throws Exception {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Returns null when the file is missing or is not a JSON array. */
    public static JSONArray readArray(String path) {
        try {
            return new JSONArray(read(path));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject load(String path) throws Exception {
        return new JSONObject(read(path));
    }

    /** A failed write is only printed, as saveProject reports nothing either. */
    public static void save(JSONObject object, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(object.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
