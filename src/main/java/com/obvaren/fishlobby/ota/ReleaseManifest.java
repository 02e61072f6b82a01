/*
 * Validates a signed over-the-air release manifest for an Android install and exposes its parsed
 * fields. The constructor checks compatibility and scope against the install's settings, then
 * verifies an Ed25519 signature over a canonical serialization of the manifest. After that it
 * indexes and bounds-checks the file list and archive. Any failed check throws SecurityException,
 * so a constructed instance has passed every check. The static helpers for paths, versions, lobby
 * builds and canonical JSON are public and can be used on their own.
 */
package com.obvaren.fishlobby.ota;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ReleaseManifest {
  /**
   * Inner "manifest" object; the signature covers canonical(value), so it must be assigned before
   * verify runs.
   */
  public final JSONObject value;
  public final String scope;
  public final String id;
  public final long revision;
  public final long totalBytes;
  /**
   * Keyed by relative path and filled once by the constructor; duplicate paths are rejected.
   */
  public final Map<String, JSONObject> files = new HashMap<>();

  public ReleaseManifest(JSONObject envelope, JSONObject install, String artifactType) throws Exception {
    value = envelope.getJSONObject("manifest");
    if (value.getInt("schemaVersion") != 2 || !"android".equals(value.getString("platform"))) {
      throw new SecurityException("更新协议不兼容");
    }
    for (String key : new String[]{"environment", "profile", "channel"}) {
      if (!install.getString(key).equals(value.getString(key))) {
        throw new SecurityException("更新作用域不匹配");
      }
    }
    scope = value.getString("artifactType");
    if (!scope.equals(artifactType)
        || (!"lobby-web".equals(scope) && !"cocos-game".equals(scope))) {
      throw new SecurityException("更新资源类型不匹配");
    }
    // The expected gameKey depends on the artifact type: a fixed key for cocos-game and a
    // different fixed value for lobby-web.
    if (!value.getString("gameKey").equals("cocos-game".equals(scope) ? "20004" : "")) {
      throw new SecurityException("更新游戏不匹配");
    }
    id = value.getString("releaseId");
    // Must start with a lowercase letter or digit and be at most 80 characters; "1.2.0-rc" passes,
    // while "a..b" fails the extra check.
    if (!id.matches("[a-z0-9][a-z0-9.-]{0,79}") || id.contains("..")) {
      throw new SecurityException("更新标识无效");
    }
    revision = value.getLong("revision");
    if (revision <= 0 || revision > Integer.MAX_VALUE) {
      throw new SecurityException("修订号无效");
    }
    // Versions are compared numerically: shell "1.4.0" against minimum "1.3.9" passes, and any
    // value not shaped like x.y.z fails.
    if (!versionAtLeast(install.getString("shellVersion"), value.getString("minShellVersion"))) {
      throw new SecurityException("需要更新安装包");
    }
    // A lobby release may not be older than the lobby bundled in the APK; when factoryLobbyVersion
    // is absent, shellVersion is the floor.
    if ("lobby-web".equals(scope)
        && !versionAtLeast(
            value.getString("version"),
            install.optString("factoryLobbyVersion", install.getString("shellVersion")))) {
      throw new SecurityException("大厅更新低于安装包内置版本");
    }
    // Runs before the file list is parsed, so a manifest with a bad signature is rejected without
    // walking its files.
    verify(envelope.getJSONObject("signature"), install.getJSONArray("publicKeys"));

    JSONArray list = value.getJSONArray("files");
    if (list.length() == 0 || list.length() > 20000) {
      throw new SecurityException("文件数量无效");
    }
    long total = 0;
    for (int index = 0; index < list.length(); index++) {
      JSONObject file = list.getJSONObject(index);
      String path = file.getString("path");
      validPath(path);
      long size = file.getLong("size");
      // 268435456 is 2^28 bytes (256 MiB), the same cap applied below to the total and to the
      // archive.
      if (size < 0 || size > 268435456L || !file.getString("sha256").matches("[a-f0-9]{64}")) {
        throw new SecurityException("文件校验字段无效");
      }
      // Map.put returns the previous entry for the path, so a repeat is caught here and
      // construction aborts.
      if (files.put(path, file) != null) {
        throw new SecurityException("文件重复");
      }
      // The sum cannot overflow: at most 20000 × 2^28 ≈ 5.4e12, well within a long.
      total += size;
    }
    totalBytes = total;
    if (total > 268435456L) {
      throw new SecurityException("资源包过大");
    }
    // Each scope must ship its entry page; lobby-web also needs the frame host page and cocos-game
    // needs package.json.
    String indexFile = "lobby-web".equals(scope) ? "index.html" : "client/h5link/index.html";
    if (!files.containsKey(indexFile)) {
      throw new SecurityException("缺少入口文件");
    }
    if ("lobby-web".equals(scope) && !files.containsKey("game-frame-host.html")) {
      throw new SecurityException("缺少大厅游戏桥接页面");
    }
    if ("cocos-game".equals(scope) && !files.containsKey("package.json")) {
      throw new SecurityException("缺少游戏依赖清单");
    }
    JSONObject archive = value.getJSONObject("archive");
    if (archive.getLong("size") <= 0
        || archive.getLong("size") > 268435456L
        || !archive.getString("sha256").matches("[a-f0-9]{64}")) {
      throw new SecurityException("资源归档无效");
    }
  }

  /**
   * Only the first public key whose keyId matches is tried; a bad signature under that key throws
   * rather than moving on to another key, and no match throws as an unknown key.
   */
  private void verify(JSONObject signature, JSONArray publicKeys) throws Exception {
    if (!"Ed25519".equals(signature.getString("algorithm"))) {
      throw new SecurityException("更新签名算法无效");
    }
    for (int index = 0; index < publicKeys.length(); index++) {
      JSONObject key = publicKeys.getJSONObject(index);
      if (key.getString("keyId").equals(signature.getString("keyId"))) {
        Ed25519PublicKeyParameters publicKey =
            (Ed25519PublicKeyParameters)
                PublicKeyFactory.createKey(Base64.decode(key.getString("publicKeyBase64")));
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, publicKey);
        byte[] data = canonical(value).getBytes(StandardCharsets.UTF_8);
        verifier.update(data, 0, data.length);
        if (!verifier.verifySignature(Base64.decode(signature.getString("valueBase64")))) {
          throw new SecurityException("更新签名校验失败");
        }
        return;
      }
    }
    throw new SecurityException("未知更新签名密钥");
  }

  public static void validPath(String path) {
    // Rejects absolute paths, backslashes, parent references, colons, NUL, empty segments and the
    // reserved verified-manifest name.
    if (path.isEmpty()
        || path.length() > 512
        || path.startsWith("/")
        || path.contains("\\")
        || path.contains("..")
        || path.contains(":")
        || path.indexOf(0) >= 0
        || path.contains("//")
        || path.equals(".verified-manifest.json")) {
      throw new SecurityException("非法资源路径");
    }
    // Catches single-dot segments that the substring checks miss; for example "a/./b" passes them
    // but fails here.
    for (String part : path.split("/")) {
      if (part.equals(".")) {
        throw new SecurityException("非法资源路径");
      }
    }
  }

  /**
   * Compares each part as a number, so "1.10.0" counts as at least "1.9.0" even though it sorts
   * lower as a string; equal versions return true.
   */
  public static boolean versionAtLeast(String current, String minimum) {
    if (!current.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
        || !minimum.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
      return false;
    }
    String[] currentParts = current.split("\\.");
    String[] minimumParts = minimum.split("\\.");
    for (int index = 0; index < 3; index++) {
      long currentPart = Long.parseLong(currentParts[index]);
      long minimumPart = Long.parseLong(minimumParts[index]);
      if (currentPart != minimumPart) {
        return currentPart > minimumPart;
      }
    }
    return true;
  }

  public static void validateLobbyBuild(JSONObject buildInfo, JSONObject builtIn, String releaseVersion)
      throws Exception {
    // The build's version must equal the signed release version exactly and also be no lower than
    // the built-in version.
    if (!releaseVersion.equals(buildInfo.getString("version"))
        || !versionAtLeast(
            buildInfo.getString("version"), builtIn.getString("version"))) {
      throw new SecurityException("大厅更新低于安装包内置版本");
    }
    for (String key : new String[]{"platform", "environment", "profile"}) {
      if (!builtIn.getString(key).equals(buildInfo.getString(key))) {
        throw new SecurityException("大厅构建作用域不匹配");
      }
    }
    String builtAt = buildInfo.getString("builtAt");
    String builtInBuiltAt = builtIn.getString("builtAt");
    // Both timestamps must be fixed-width UTC millisecond strings, so string order equals time
    // order; an equal builtAt is accepted.
    if (!builtAt.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")
        || !builtInBuiltAt
            .matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")
        || builtAt.compareTo(builtInBuiltAt) < 0) {
      throw new SecurityException("大厅更新早于安装包内置构建");
    }
  }

  // Serializes JSON with sorted keys so the signed bytes are deterministic.
  public static String canonical(Object value) throws Exception {
    // Keys are sorted in String natural order and no whitespace is emitted, so {"b":1,"a":"x"}
    // always becomes {"a":"x","b":1} no matter how the parser ordered the keys.
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      ArrayList<String> keys = new ArrayList<>();
      Iterator<String> iterator = object.keys();
      while (iterator.hasNext()) {
        keys.add(iterator.next());
      }
      Collections.sort(keys);
      ArrayList<String> values = new ArrayList<>();
      for (String key : keys) {
        values.add(quote(key) + ":" + canonical(object.get(key)));
      }
      return "{" + join(values) + "}";
    }
    if (value instanceof JSONArray) {
      JSONArray list = (JSONArray) value;
      ArrayList<String> values = new ArrayList<>();
      for (int index = 0; index < list.length(); index++) {
        values.add(canonical(list.get(index)));
      }
      return "[" + join(values) + "]";
    }
    if (value instanceof String) {
      return quote((String) value);
    }
    // Other numeric types such as Double fall through to the exception, so a manifest containing
    // 1.5 cannot be canonicalized or verified.
    if (value instanceof Integer || value instanceof Long || value instanceof Boolean) {
      return value.toString();
    }
    // JSONObject.NULL is the library's sentinel for JSON null, which is matched by identity.
    if (value == JSONObject.NULL) {
      return "null";
    }
    throw new SecurityException("清单包含不支持的数据类型");
  }

  private static String quote(String value) {
    StringBuilder text = new StringBuilder("\"");
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      switch (character) {
        case '"':
          text.append("\\\"");
          break;
        case '\\':
          text.append("\\\\");
          break;
        case '\b':
          text.append("\\b");
          break;
        case '\f':
          text.append("\\f");
          break;
        case '\n':
          text.append("\\n");
          break;
        case '\r':
          text.append("\\r");
          break;
        case '\t':
          text.append("\\t");
          break;
        default:
          if (character < 0x20) {
            text.append(String.format("\\u%04x", (int) character));
          } else {
            text.append(character);
          }
      }
    }
    return text.append('"').toString();
  }

  /**
   * Joins values with bare commas and no spacing, which keeps the canonical form byte-exact.
   */
  private static String join(ArrayList<String> values) {
    StringBuilder result = new StringBuilder();
    for (String value : values) {
      if (result.length() > 0) {
        result.append(',');
      }
      result.append(value);
    }
    return result.toString();
  }
}
