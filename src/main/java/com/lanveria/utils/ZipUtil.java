/*
 * Unpacks a zip archive for a Lua caller. unZipFile reads the archive and target paths from the
 * JSON params, and unZip streams each entry into the target folder. The outcome goes back to Lua
 * once, under the caller's key.
 */
package com.lanveria.utils;

import com.lanveria.entity.luaManager.LuaCallManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    /**
     * params {"zipPath":file,"outPath":folder}. Replies {"result":1} when every entry is
     * written, else {"result":-1} (also when no entry could be read).
     */
    public static void unZipFile(int key, String params) {
        // Starts as success. Any exception from parsing the params or from unpacking turns it into
        // -1 before the single reply.
        int result = 1;
        try {
            JSONObject json = new JSONObject(params);
            unZip(new File(json.getString("zipPath")), new File(json.getString("outPath")));
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        LuaCallManager.callLua(key, "{\"result\":" + result + "}");
    }

    private static void unZip(File zip, File outDir) throws Exception {
        byte[] buf = new byte[8192];
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            int entries = 0;
            // getNextEntry positions the stream at the data of the next entry, so the inner read
            // loop consumes exactly that entry and stops at its end.
            while ((entry = in.getNextEntry()) != null) {
                entries++;
                File file = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Creates missing parent folders, because an archive can list a file without
                // listing its folder as an entry first.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
            // An archive from which no entry could be read is reported as a failure rather than as
            // an empty success.
            if (entries == 0) {
                throw new IOException("No zip entry in " + zip);
            }
        } finally {
            in.close();
        }
    }
}
