#!/usr/bin/env bash
# Host setup for the Robolectric runs, standing in for what a device and its network provide:
# androidx.test:monitor's classes out of its AAR, the compiled manifest and assets that
# Robolectric reads (Debian's aapt), and the control
# server stand-in's TLS certificate, the run's trust store and a hosts file that points
# node.control.example at this machine.
set -euo pipefail
out="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$out/android/com/android/tools" "$out/host"
(cd "$out/monitor" && jar xf monitor.aar classes.jar)
aapt package -f -M "$root/src/main/AndroidManifest.xml" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/android/resources.ap_"
cat > "$out/android/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$out/android/resources.ap_
android_custom_package=world.linghang
EOF
echo "127.0.0.1 node.control.example" > "$out/host/hosts"
if [ ! -f "$out/host/trust.p12" ]; then
  keytool -genkeypair -alias control -keyalg EC -groupname secp256r1 -dname CN=node.control.example \
    -ext SAN=dns:node.control.example -validity 30 -storetype PKCS12 -keystore "$out/host/server.p12" \
    -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias control -keystore "$out/host/server.p12" -storepass changeit \
    -file "$out/host/server.crt" 2>/dev/null
  keytool -importcert -noprompt -alias control -file "$out/host/server.crt" -storetype PKCS12 \
    -keystore "$out/host/trust.p12" -storepass changeit 2>/dev/null
fi
# The device's system fonts, in the format devices ship: one family, two weights, each a copy of
# a font this machine has.
mkdir -p "$out/host/system/etc" "$out/host/system/fonts"
cp /usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf "$out/host/system/fonts/Sans-Bold.ttf"
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$out/host/system/fonts/Sans-Regular.ttf"
cat > "$out/host/system/etc/fonts.xml" <<FONTS
<familyset>
  <family name="sans-serif">
    <font weight="700" style="normal">Sans-Bold.ttf</font>
    <font weight="400" style="normal">Sans-Regular.ttf
      <axis tag="wdth" stylevalue="100" />
    </font>
  </family>
</familyset>
FONTS
