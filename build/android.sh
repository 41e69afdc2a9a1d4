#!/bin/bash
# Unpacks the AARs' classes onto the class path, makes R for the app and each library package and
# the resource package that Robolectric loads (one aapt run), and writes BuildConfig.
# Argument: true for an internal build.
set -e
T=target
GEN=$T/generated-sources/android
mkdir -p $GEN/com/callebex/redirector2 $T/classes/com/android/tools $T/test-classes $T/aar
RES=() ASSETS=() PKGS=()
for aar in $T/aars/*.aar $T/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aar/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  case "$aar" in $T/aars/*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*' || [ $? = 11 ]; }
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
  [ -d "$d/res" ] && PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
PKG_LIST=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $GEN --extra-packages "$PKG_LIST" -F $T/resources.ap_
cat > $GEN/com/callebex/redirector2/BuildConfig.java <<JAVA
package com.callebex.redirector2;

public final class BuildConfig {
    public static final boolean INTERNAL = ${1:-false};
}
JAVA
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.callebex.redirector2
PROPS
