#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml): unpacks the AARs that Maven copied to
# target/aar-compile and target/aar-test, puts their classes beside the app's and the tests' own,
# runs aapt over the app's and the libraries' resources (R.java and a resource apk) and writes the
# test_config.properties through which Robolectric finds that apk, the assets and the manifest.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
out=$target/android
rm -rf "$out"
mkdir -p "$out/aar" "$out/gen" "$target/classes" "$target/test-classes/com/android/tools"
res=(-S "$root/src/main/res")
packages=()
for scope in compile test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar-$scope"/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    [ -d "$dir" ] && continue
    unzip -q "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    [ "$scope" = test ] && continue
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  done
done
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$root/src/main/assets" -0 csv \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out/gen" -F "$out/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.apk
android_merged_assets=$root/src/main/assets
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=cat.onvotar1oct.onpucvotar
PROPS
