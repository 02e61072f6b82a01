/*
 * Checks ReleaseManifest against envelopes signed here: each test builds a cocos-game manifest for
 * key 20004, signs ReleaseManifest.canonical of it with a fresh Ed25519 key, and wraps manifest
 * and signature the way the constructor reads them. The install object plays the app's side, with
 * its scope fields, shell version 0.3.3 and one public key under id k1. Any mismatch must make the
 * constructor throw SecurityException, while the static helpers for paths, versions and canonical
 * JSON are tested directly.
 */
package com.obvaren.fishlobby.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

public class ReleaseManifestTest {
    /**
     * 64 hex characters, the length of a sha256 digest; no content is hashed here.
     */
    private static final String HASH = "ab".repeat(32);
    private final KeyPair keys;
    private final JSONObject install;

    /**
     * A new key pair for each test, since JUnit creates a new instance for every test method.
     */
    public ReleaseManifestTest() throws Exception {
        keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        install = new JSONObject().put("environment", "production").put("profile", "partner-jp").put("channel", "stable")
            .put("shellVersion", "0.3.3").put("factoryLobbyVersion", "0.3.3").put("publicKeys", new JSONArray().put(
                new JSONObject().put("keyId", "k1").put("publicKeyBase64", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()))));
    }

    private static JSONObject file(String path) throws Exception {
        // Every listed file is 10 bytes, so two files give the 20 that totalBytes reports.
        return new JSONObject().put("path", path).put("size", 10).put("sha256", HASH);
    }

    /**
     * Both files that game 20004 needs are listed; the archive's size of 30 is separate from the
     * 20 bytes the files add up to.
     */
    private static JSONObject game() throws Exception {
        return new JSONObject().put("schemaVersion", 2).put("platform", "android").put("environment", "production")
            .put("profile", "partner-jp").put("channel", "stable").put("artifactType", "cocos-game").put("gameKey", "20004")
            .put("releaseId", "fish-r2").put("revision", 2).put("minShellVersion", "0.3.0").put("version", "2.0.0")
            .put("files", new JSONArray().put(file("package.json")).put(file("client/h5link/index.html")))
            .put("archive", new JSONObject().put("url", "https://localhost/a.zip").put("size", 30).put("sha256", HASH));
    }

    private JSONObject signed(JSONObject manifest, String keyId) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        // The signature covers the canonical text rather than the JSON as sent, so key order in
        // the envelope does not matter.
        signer.update(ReleaseManifest.canonical(manifest).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("manifest", manifest).put("signature", new JSONObject().put("algorithm", "Ed25519")
            .put("keyId", keyId).put("valueBase64", Base64.getEncoder().encodeToString(signer.sign())));
    }

    /**
     * type is the artifact type the caller expects, passed to the constructor alongside the
     * install object.
     */
    private void rejected(JSONObject envelope, String type) {
        assertThrows(SecurityException.class, () -> new ReleaseManifest(envelope, install, type));
    }

    @Test
    public void signedManifestPassesAndATamperedOrUnknownSignatureFails() throws Exception {
        ReleaseManifest manifest = new ReleaseManifest(signed(game(), "k1"), install, "cocos-game");
        assertEquals("fish-r2", manifest.id);
        assertEquals(20, manifest.totalBytes);
        JSONObject tampered = signed(game(), "k1");
        // Changing version after signing breaks the signature.
        tampered.getJSONObject("manifest").put("version", "2.0.1");
        rejected(tampered, "cocos-game");
        // k2 is not among the install's public keys.
        rejected(signed(game(), "k2"), "cocos-game");
    }

    @Test
    public void anotherScopeTypeGameOrShellIsRejected() throws Exception {
        // Each manifest breaks one rule: staging instead of the install's environment, a lobby-web
        // type expected, game key 20005, a minimum shell of 0.4.0 above the installed 0.3.3, and a
        // file list missing the client page.
        rejected(signed(game().put("environment", "staging"), "k1"), "cocos-game");
        rejected(signed(game(), "k1"), "lobby-web");
        rejected(signed(game().put("gameKey", "20005"), "k1"), "cocos-game");
        rejected(signed(game().put("minShellVersion", "0.4.0"), "k1"), "cocos-game");
        rejected(signed(game().put("files", new JSONArray().put(file("package.json"))), "k1"), "cocos-game");
    }

    @Test
    public void unsafePathsAreRejected() {
        // validPath returns normally for a plain relative path; each listed string throws: empty,
        // absolute, parent or current segments, a backslash, an empty segment, a drive-style colon
        // and the name .verified-manifest.json.
        ReleaseManifest.validPath("client/h5link/index.html");
        for (String path : new String[] {"", "/etc/passwd", "a/../b", "a\\b", "a//b", "a/./b", "c:x", ".verified-manifest.json"}) {
            assertThrows(path, SecurityException.class, () -> ReleaseManifest.validPath(path));
        }
    }

    @Test
    public void versionsCompareByNumber() {
        // Parts compare as numbers, so 10 beats 9; 1.2 is not at least 1.0.0, so a shorter version
        // does not pass against a longer one.
        assertTrue(ReleaseManifest.versionAtLeast("1.10.0", "1.9.0"));
        assertTrue(ReleaseManifest.versionAtLeast("1.2.3", "1.2.3"));
        assertFalse(ReleaseManifest.versionAtLeast("1.9.0", "1.10.0"));
        assertFalse(ReleaseManifest.versionAtLeast("1.2", "1.0.0"));
    }

    @Test
    public void canonicalFormSortsKeysWithoutSpacesAndRefusesFractions() throws Exception {
        // Keys come out sorted with no spaces, the newline stays escaped as \n, and true and null
        // are kept as literals.
        assertEquals("{\"a\":\"x\\n\",\"b\":[1,true,null]}",
            ReleaseManifest.canonical(new JSONObject("{\"b\": [1, true, null], \"a\": \"x\\n\"}")));
        // A fractional number throws rather than being written in some floating-point form.
        assertThrows(SecurityException.class, () -> ReleaseManifest.canonical(new JSONObject("{\"a\":1.5}")));
    }
}
