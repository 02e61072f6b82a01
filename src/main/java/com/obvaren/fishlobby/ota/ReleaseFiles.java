/*
 * Downloads release content over HTTPS from an allowed set of hosts, verifies it and installs it
 * as a new version directory. install checks free space, then downloads the archive into a
 * randomly named temporary directory while hashing it. It extracts each zip entry against the
 * manifest's per-file size and SHA-256, writes the signed manifest, and renames the content
 * directory into place. The temporary directory is removed whether or not these steps succeed. The
 * download and extraction loops call checkRunning, so a pause signal or thread interrupt aborts
 * the work with an IOException, and cancel disconnects whichever connection is currently recorded.
 */
package com.obvaren.fishlobby.ota;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public final class ReleaseFiles {
    private final Set<String> hosts;
    private final BooleanSupplier paused;
    /**
     * Volatile so cancel, called from another thread, sees the connection the worker thread
     * stored; only one request is tracked at a time and the field is reset to null after each one.
     */
    private volatile HttpURLConnection connection;

    public ReleaseFiles(Set<String> hosts, BooleanSupplier paused) {
        this.hosts = hosts;
        this.paused = paused;
    }

    public void cancel() {
        // Read once into a local so a concurrent reset to null between the check and the
        // disconnect cannot cause a NullPointerException.
        HttpURLConnection open = connection;
        if (open != null) {
            open.disconnect();
        }
    }

    private HttpURLConnection open(String text) throws Exception {
        checkRunning();
        URL url = new URL(text);
        if (!"https".equals(url.getProtocol())
                || !hosts.contains(url.getHost())
                || url.getUserInfo() != null
                || url.getPort() != -1 && url.getPort() != 443) {
            throw new SecurityException("更新地址未获授权");
        }
        HttpURLConnection open = (HttpURLConnection) url.openConnection();
        // With redirects off, a 3xx reply fails the HTTP_OK check below instead of being followed
        // to a host outside the allowed set.
        open.setInstanceFollowRedirects(false);
        open.setConnectTimeout(10000);
        open.setReadTimeout(10000);
        // Stored before getResponseCode so cancel can also cut off the wait for the response.
        connection = open;
        if (open.getResponseCode() != HttpURLConnection.HTTP_OK) {
            open.disconnect();
            throw new IOException("更新服务暂不可用");
        }
        return open;
    }

    /**
     * Buffers the whole body in memory, and the limit is checked before each chunk is written, so
     * the result never exceeds limit bytes; with limit 100, 90 bytes buffered and a 16-byte read,
     * 106 > 100 throws.
     */
    public byte[] fetch(String text, int limit) throws Exception {
        HttpURLConnection open = open(text);
        try (
            InputStream in = open.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            byte[] data = new byte[16_384];
            int read;
            while ((read = in.read(data)) != -1) {
                checkRunning();
                if (output.size() + read > limit) {
                    throw new IOException("更新响应过大");
                }
                output.write(data, 0, read);
            }
            return output.toByteArray();
        } finally {
            open.disconnect();
            connection = null;
        }
    }

    /**
     * Refuses an existing target so a version directory is never overwritten. The space check adds
     * a 64 MiB margin: 100 MiB of content plus a 40 MiB archive needs at least 204 MiB usable.
     */
    public File install(ReleaseManifest manifest, JSONObject signedValue, File versions) throws Exception {
        File target = new File(versions, manifest.id);
        if (target.exists()) {
            throw new IOException("版本目录已存在，需要重新校验发布状态");
        }
        if (!versions.isDirectory() && !versions.mkdirs()) {
            throw new IOException("无法创建更新目录");
        }
        JSONObject archive = manifest.value.getJSONObject("archive");
        long free = versions.getUsableSpace();
        if (free < manifest.totalBytes + archive.getLong("size") + 64L * 1024 * 1024) {
            throw new IOException("存储空间不足，保留现有版本");
        }
        // Created inside versions so the final renameTo stays within the same directory tree as
        // the target.
        File temporary = new File(versions, ".tmp-" + UUID.randomUUID());
        if (!temporary.mkdir()) {
            throw new IOException("无法创建临时更新目录");
        }
        File archiveFile = new File(temporary, "archive.zip");
        File content = new File(temporary, "content");
        try {
            download(archive, archiveFile);
            if (!content.mkdir()) {
                throw new IOException("无法创建解压目录");
            }
            extract(archiveFile, content, manifest.files);
            write(new File(content, ".verified-manifest.json"), signedValue.toString().getBytes(StandardCharsets.UTF_8));
            // Last chance to stop before the rename, so a pause at this point leaves no new
            // version directory behind.
            checkRunning();
            if (!content.renameTo(target)) {
                throw new IOException("更新目录切换失败");
            }
            return target;
        } finally {
            // After a successful rename the content directory is no longer inside temporary, so
            // only the archive and leftovers are deleted.
            remove(temporary);
        }
    }

    /**
     * Fails as soon as the running total passes the declared size, then requires an exact size
     * match and a digest equal to the manifest's sha256; since hex emits lowercase, the manifest
     * value must be lowercase to match.
     */
    private void download(JSONObject archive, File output) throws Exception {
        HttpURLConnection open = open(archive.getString("url"));
        try (
            InputStream input = open.getInputStream();
            FileOutputStream out = new FileOutputStream(output)
        ) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] data = new byte[32_768];
            long total = 0;
            int read;
            while ((read = input.read(data)) != -1) {
                checkRunning();
                total += read;
                if (total > archive.getLong("size")) {
                    throw new SecurityException("更新包大小不匹配");
                }
                digest.update(data, 0, read);
                out.write(data, 0, read);
            }
            // Flushed to disk before verification so the checked bytes are the ones later
            // extracted.
            out.getFD().sync();
            if (total != archive.getLong("size") || !hex(digest.digest()).equals(archive.getString("sha256"))) {
                throw new SecurityException("更新包校验失败");
            }
        } finally {
            open.disconnect();
            connection = null;
        }
    }

    /**
     * Entry count is capped at four per manifest file plus 100, for example 140 entries for 10
     * files. The canonical path must lie strictly under root plus a separator, so an entry that
     * resolves to root itself or outside it is rejected. Directory entries are counted and checked
     * but not created; parent folders are made for each file.
     */
    void extract(File archive, File root, Map<String, JSONObject> manifestFiles) throws Exception {
        Set<String> seen = new HashSet<>();
        int entriesCount = 0;
        byte[] data = new byte[32_768];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                checkRunning();
                String name = entry.getName();
                ReleaseManifest.validPath(name);
                entriesCount++;
                if (entriesCount > manifestFiles.size() * 4 + 100) {
                    throw new SecurityException("压缩包条目过多");
                }
                File target = new File(root, name);
                if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    throw new SecurityException("解压路径越界");
                }
                if (entry.isDirectory()) {
                    continue;
                }
                JSONObject expected = manifestFiles.get(name);
                // Each extracted file must be listed in the manifest and appear only once in the
                // archive.
                if (expected == null || !seen.add(name)) {
                    throw new SecurityException("更新包包含未签名或重复文件");
                }
                if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                    throw new IOException("解压目录创建失败");
                }
                try (FileOutputStream out = new FileOutputStream(target)) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long size = 0;
                    int read;
                    while ((read = zip.read(data)) != -1) {
                        checkRunning();
                        size += read;
                        if (size > expected.getLong("size")) {
                            throw new SecurityException("解压文件超出签名大小");
                        }
                        digest.update(data, 0, read);
                        out.write(data, 0, read);
                    }
                    out.getFD().sync();
                    if (size != expected.getLong("size") || !hex(digest.digest()).equals(expected.getString("sha256"))) {
                        throw new SecurityException("资源文件校验失败");
                    }
                }
            }
        }
        // Every file was checked and unique, so equal counts mean each signed file was present.
        if (seen.size() != manifestFiles.size()) {
            throw new SecurityException("资源包文件不完整");
        }
    }

    /**
     * The cheap length check runs first, so a file of the wrong size is rejected without hashing
     * it.
     */
    public static void verifyDirectory(File root, ReleaseManifest manifest) throws Exception {
        for (Map.Entry<String, JSONObject> item : manifest.files.entrySet()) {
            File file = new File(root, item.getKey());
            if (!file.isFile() || file.length() != item.getValue().getLong("size")) {
                throw new SecurityException("资源文件缺失或损坏");
            }
            try (InputStream input = new FileInputStream(file)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] data = new byte[32_768];
                int read;
                while ((read = input.read(data)) != -1) {
                    digest.update(data, 0, read);
                }
                if (!hex(digest.digest()).equals(item.getValue().getString("sha256"))) {
                    throw new SecurityException("资源文件校验失败");
                }
            }
        }
    }

    private void checkRunning() throws IOException {
        // Both conditions throw IOException, so callers see a pause the same way as a network
        // failure.
        if (paused.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new IOException("当前暂缓资源更新");
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte item : bytes) {
            // Masking with 255 turns a signed byte such as -1 into 255, giving "ff"; a 32-byte
            // SHA-256 digest becomes 64 lowercase characters.
            builder.append(String.format("%02x", item & 255));
        }
        return builder.toString();
    }

    public static String sha(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    public static void write(File file, byte[] value) throws Exception {
        // The sync makes the bytes durable before the method returns.
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(value);
            output.getFD().sync();
        }
    }

    public static void remove(File file) {
        // listFiles returns null for a plain file, so recursion stops there; children are removed
        // before their parent, and failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                remove(child);
            }
        }
        file.delete();
    }
}
