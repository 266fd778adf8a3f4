#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): puts the AARs' classes on the class
# paths, makes R and target/resources.ap_ with Debian's aapt, tells Robolectric where they are, and
# makes the localhost TLS key that the stand-in product server uses and the tests trust.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/aar-res $T/generated-sources/r $T/tls
res_args=()
for aar in $T/aar/*/*.aar; do
    name=$(basename "$aar" .aar)
    scope=$(basename "$(dirname "$aar")")
    dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
    work=$T/aar-res/$name
    if [ ! -f "$work/.done" ]; then
        rm -rf "$work"; mkdir -p "$work"
        unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' -d "$work" 2>/dev/null || true
        for jar in "$work"/classes.jar "$work"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
        done
        # aapt v1 knows neither of these aapt2 forms
        find "$work/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} + 2>/dev/null || true
        touch "$work/.done"
    fi
    [ -d "$work/res" ] && res_args+=(-S "$work/res")
done
packages=androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment
packages=$packages:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
packages=$packages:com.google.android.gms.base:com.google.android.gms.common
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --custom-package com.obsator.rockstar --extra-packages $packages -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.obsator.rockstar
PROPS
store=$T/tls/localhost.p12
rm -f $store  # a fresh key at each build
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 2 -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1 -keystore $store -storetype PKCS12 -storepass changeit
keytool -exportcert -alias server -keystore $store -storepass changeit \
    | keytool -importcert -noprompt -alias trusted -keystore $store -storepass changeit
