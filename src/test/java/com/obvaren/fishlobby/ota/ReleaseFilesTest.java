/*
 * Plain unit tests, without Robolectric, for ReleaseFiles built with localhost as its only listed
 * host and a lambda returning false as its second argument. fetch must throw SecurityException for
 * any URL that is not https on port 443 to a listed host without user info. extract must write
 * only archive entries that the given map lists with a matching size and sha256.
 */
package com.obvaren.fishlobby.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReleaseFilesTest {
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    private final ReleaseFiles files = new ReleaseFiles(Set.of("localhost"), () -> false);

    @Test
    public void onlyHttpsOnPort443ToAListedHostWithoutUserInfoIsFetched() {
        // Each URL breaks one rule in turn: the scheme, the host, the port, then user info.
        for (String url : new String[] {"http://localhost/a", "https://example.com/a", "https://localhost:8443/a", "https://user@localhost/a"}) {
            assertThrows(url, SecurityException.class, () -> files.fetch(url, 1024));
        }
    }

    @Test
    public void extractWritesSignedEntriesAndRefusesUnsignedOrOversizedOnes() throws Exception {
        File archive = folders.newFile("archive.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("a.txt"));
            zip.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        // The expected hash comes from ReleaseFiles.sha itself, so the test checks matching rather
        // than the hash format.
        String hash = ReleaseFiles.sha("hello".getBytes(StandardCharsets.UTF_8));
        File root = folders.newFolder();
        files.extract(archive, root, Map.of("a.txt", new JSONObject().put("size", 5).put("sha256", hash)));
        assertEquals("hello", Files.readString(new File(root, "a.txt").toPath()));
        // An archive entry that the map does not list is refused.
        assertThrows(SecurityException.class, () -> files.extract(archive, folders.newFolder(),
            Map.of("b.txt", new JSONObject().put("size", 5).put("sha256", hash))));
        // A listed size of 3 for the 5-byte entry is refused even though the hash matches.
        assertThrows(SecurityException.class, () -> files.extract(archive, folders.newFolder(),
            Map.of("a.txt", new JSONObject().put("size", 3).put("sha256", hash))));
    }
}
