#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: installs Capacitor (npm), puts the AARs'
# classes on the class path, compiles the resources and assets with Debian's aapt into
# target/resources.apk (which Robolectric loads) with the R classes of every library package,
# and makes the update stand-in's TLS certificate for localhost.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
[ -d "$cap" ] || npm ci --no-audit --no-fund
rm -rf target/aar-res target/assets target/generated-sources/r target/lstar
mkdir -p target/aar-res target/assets target/generated-sources/r target/lstar/res/values target/classes target/test-classes
res=() packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir=target/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    out=target/classes
    case "$aar" in */monitor-*|*/espresso-*) out=target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null; done
    [ -d "$dir/res" ] || continue
    # Debian's aapt (Android 10) reads ids only in their <item type="id"> form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
# androidx.core uses android:lStar (API 31), which Debian's framework-res lacks: a tiny extra framework package declares it.
echo '<manifest package="android"/>' > target/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > target/lstar/res/values/attrs.xml
aapt package -f -x -M target/lstar/AndroidManifest.xml -S target/lstar/res -I "$framework" -F target/lstar/lstar.apk
# The update stand-in's TLS certificate for localhost, and a trust store with it for the tests' JVM.
if [ ! -f target/stub-trust.p12 ]; then
    keytool -genkeypair -alias localhost -keyalg EC -dname CN=localhost -ext san=dns:localhost -validity 3650 \
        -storetype PKCS12 -keystore target/stub-tls.p12 -storepass changeit -keypass changeit
    keytool -exportcert -alias localhost -keystore target/stub-tls.p12 -storepass changeit -file target/stub-tls.cer
    keytool -importcert -noprompt -alias localhost -file target/stub-tls.cer -storetype PKCS12 \
        -keystore target/stub-trust.p12 -storepass changeit
fi
cp -r src/main/assets/. "$cap"/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap"/res "${res[@]}" \
    -I "$framework" -I target/lstar/lstar.apk -A target/assets -J target/generated-sources/r \
    --extra-packages "$packages" -F target/resources.apk
