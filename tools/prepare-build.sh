#!/usr/bin/env bash
# Run by Maven (generate-sources): R.java and the compiled resources from Debian's aapt,
# Robolectric's test_config.properties, androidx.test monitor's classes.jar, and the
# hosts file and key pair that point the app's web-service hosts at this machine.
set -euo pipefail
repo="$1"; t="$PWD/target"
mkdir -p "$t/generated-sources/r" "$t/res/com/android/tools" "$t/aar/monitor" "$t/net"
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/res/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=ro.ixmetec.android\n' \
  "$t/res/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" > "$t/res/com/android/tools/test_config.properties"
aar="$repo/androidx/test/monitor/1.8.0/monitor-1.8.0.aar"
if [ -f "$aar" ]; then (cd "$t/aar/monitor" && jar xf "$aar" classes.jar); fi
# a loopback address of this machine; WS_ADDR lets two checkouts run their tests side by side
echo "${WS_ADDR:-127.0.0.1} api.example tracking.example" > "$t/net/hosts"
if [ ! -f "$t/net/server.p12" ]; then
  keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example -ext SAN=dns:api.example \
    -keystore "$t/net/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias api -keystore "$t/net/server.p12" -storepass changeit -file "$t/net/api.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias api -file "$t/net/api.cer" -keystore "$t/net/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
