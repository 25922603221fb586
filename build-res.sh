#!/usr/bin/env bash
# Run by Maven (generate-sources) after maven-dependency-plugin copied all AARs to target/aars/<scope>/.
#  1. installs Debian's aapt + framework-res (+ unzip) if missing
#  2. unzips every AAR's classes.jar into target/classes (test-scope AARs: target/test-classes)
#  3. aapt 1: project res + all AAR res -> target/generated-sources/r/**/R.java + target/resources.ap_
#  4. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
R_PACKAGE="$1"                       # package of the generated R class, e.g. com.example.lib
T=target
FW=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x/ids/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
dirs=(src/main/res); pkgs=()
for aar in "$T"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); x="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$x"
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
  done
  if [ "$scope" != test ] && [ -d "$x/res" ]; then
    # aapt 1 vs. AGP-written values: <id name=..> -> <item type="id" ..>; no format= on android: attrs
    find "$x/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    dirs+=("$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
# aapt 1 cannot resolve forward @id/x references (aapt2 can): declare every @+id up front
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "${dirs[@]}" | sort -u | sed 's|@+id/\(.*\)|<item type="id" name="\1"/>|'
  echo '</resources>'; } > "$T/aar-x/ids/values/ids.xml"
dirs+=("$T/aar-x/ids")

res=(); for d in "${dirs[@]}"; do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" -A src/main/assets "${res[@]}" \
  -J "$T/generated-sources/r" --custom-package "$R_PACKAGE" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$R_PACKAGE
P
