#!/usr/bin/env bash
# Build step run by Maven in generate-sources: Maven puts no AAR on a class path, so this unpacks the
# AARs that copy-dependencies laid in target/aar/{main,test} (their classes into target/classes or
# target/test-classes), then links the app's and the libraries' resources with Debian's aapt into
# target/sphone.ap_, writes the libraries' R classes, and tells Robolectric where all of it is.
# Last, it makes the house stand-in's key and certificate (target/house.p12) and a trust store that
# holds the certificate (target/trust.p12), once.
set -euo pipefail
fw=$1
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar/x"
pkgs=()
res=()
for scope in main test; do
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  for a in "$t/aar/$scope"/*.aar; do
    d=$t/aar/x/$(basename "$a" .aar)
    [ -d "$d" ] && continue   # a main AAR, copied again for the tests
    unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
    if [ -d "$d/res" ]; then
      # aapt v1 knows neither the short id form nor API 31's lStar attribute.
      find "$d/res" -name '*.xml' -path '*values*' -exec \
        sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
      res+=(-S "$d/res")
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$fw" \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/sphone.ap_"
# The given src/main/java/org/evrebex/sphone/R.java stays the app's R.
rm -f "$t/generated-sources/r/org/evrebex/sphone/R.java"
here=$(pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=org.evrebex.sphone\n' \
  "$here/src/main/AndroidManifest.xml" "$here/$t/sphone.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
if [ ! -f "$t/trust.p12" ]; then
  rm -f "$t/house.p12"
  keytool -genkeypair -alias house -keyalg EC -groupname secp256r1 -dname CN=relay.example -validity 3650 \
    -ext SAN=dns:relay.example,dns:maker.example,dns:api.whatsonchain.com,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$t/house.p12" -storepass sphone -keypass sphone
  keytool -exportcert -rfc -alias house -keystore "$t/house.p12" -storepass sphone -file "$t/house.crt"
  keytool -importcert -noprompt -alias house -file "$t/house.crt" -storetype PKCS12 -keystore "$t/trust.p12" -storepass sphone
fi
