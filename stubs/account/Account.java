/*
 * Stand-in for the sign-in service: accounts are kept on this device, in
 * MidiMaker/accounts.properties on the device storage, as email = id:SHA-256 of the password. The
 * licence is never granted, so verified stays false.
 */
package account;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public class Account {
    public static int userId;
    public static boolean verified;

    /** Logs in: userId becomes the account's id, or 0 for an unknown email or a wrong password. */
    public static synchronized void login(String email, String password) {
        String account = load().getProperty(email);
        userId = account != null && account.endsWith(":" + hash(password))
                ? Integer.parseInt(account.substring(0, account.indexOf(':'))) : 0;
    }

    /** Registers and logs in: userId becomes the new id, or 0 when the email is taken. */
    public static synchronized void register(String email, String password) {
        Properties accounts = load();
        userId = 0;
        if (accounts.containsKey(email)) return;
        int id = accounts.size() + 1;
        accounts.setProperty(email, id + ":" + hash(password));
        File file = file();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            accounts.store(out, null);
            userId = id;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized boolean isValid(int id) {
        for (Object account : load().values()) {
            if (((String) account).startsWith(id + ":")) return true;
        }
        return false;
    }

    /** Accounts are written when made and hold no licence, so there is nothing to send. */
    public static void sync() {
    }

    private static File file() {
        return new File(Environment.getExternalStorageDirectory(), "MidiMaker/accounts.properties");
    }

    private static Properties load() {
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(file())) {
            accounts.load(in);
        } catch (IOException e) {
            // no account made yet
        }
        return accounts;
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
