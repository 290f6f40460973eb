#!/usr/bin/env bash
# Build step (maven-antrun, generate-sources): puts the classes of the AARs on the class path,
# links the app's resources with Debian's aapt and writes Robolectric's test_config.properties.
set -euo pipefail
ziel=$1; framework=$2
basis=$(cd "$(dirname "$0")/.." && pwd)
aars=$ziel/aars; klassen=$ziel/aar-klassen; gen=$ziel/generated-sources/aapt
mkdir -p "$klassen" "$gen" "$ziel/test-config/com/android/tools"
resArgs=(); pakete=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # Kotlin finds top-level functions (e.g. PickVisualMediaRequest(type)) only through META-INF/*.kotlin_module.
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$klassen" || true
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$klassen"; done
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither API 31's android:lStar nor aapt2's <id name=".."/> shorthand.
      (grep -rlE 'android:lStar|<id name=' "$dir/res" || true) | while read -r f; do
        sed -i -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' \
               -e 's/<attr name="android:lStar"\s*format="[a-z]*"\s*\/>/<attr name="android_lStar" format="float"\/>/g' \
               -e 's/android:lStar/lStar/g' \
               -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$f"
      done
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resArgs+=(-S "$dir/res")
    pakete+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
mkdir -p "$ziel/classes" && cp -r "$klassen/." "$ziel/classes/"
extra=$(IFS=:; echo "${pakete[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$basis/src/main/AndroidManifest.xml" -S "$basis/src/main/res" "${resArgs[@]}" \
  -A "$basis/src/main/assets" -I "$framework" -J "$gen" --extra-packages "$extra" \
  -F "$ziel/resources.ap_"
# The checked-in R.java keeps the app's ids; aapt's copy must agree with it, then steps aside.
eigen=$gen/com/example/llama/R.java
python3 "$basis/scripts/r_vergleich.py" "$basis/src/main/java/com/example/llama/R.java" "$eigen"
mv "$eigen" "$ziel/R.aapt.java"
cat > "$ziel/test-config/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$ziel/resources.ap_
android_merged_manifest=$basis/src/main/AndroidManifest.xml
android_custom_package=com.example.llama
CFG
