#!/bin/bash
# Run by the pom (generate-sources) from the project root; $1 = target dir.
# Unpacks the AARs listed by maven-dependency-plugin: classes.jar goes into
# target/classes (main) or target/test-classes (test-only AARs) so it is on the
# class path; then Debian's aapt compiles src/main/res + every AAR's res/ into
# target/resources.ap_ and writes R.java for the app and each library package.
set -euo pipefail
T=$1; A=$T/aar; rm -rf "$A"; mkdir -p "$A" "$T/classes" "$T/test-classes"
res=(-S src/main/res); pkgs=; n=0   # first -S wins: app overrides libraries
for kind in main test; do
  [ $kind = main ] && out=$T/classes || out=$T/test-classes
  for aar in $(tr ':' ' ' < "$T/aars-$kind.txt"); do
    d=$A/$((n++)); unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d "$out"; rm -f "$out/META-INF/MANIFEST.MF"
    if [ $kind = main ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      pkgs+=${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
  done
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$pkgs" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(realpath "$T")/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=tech.azhar.android.livetalk
PROPS
