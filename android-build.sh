#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) with the build directory.
# Unpacks the AARs that maven-dependency-plugin copied to $T/aars/{main,test}, puts their classes
# into target/classes (main) or target/test-classes (test), compiles app + AAR resources with aapt v1
# into one resource APK, generates R.java for the app and every AAR package that has resources
# (same ids), compiles them, and writes Robolectric's test_config.properties.
set -euo pipefail
T="$1"; B="$(cd "$(dirname "$0")" && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar" "$T/r-src" "$T/android"; mkdir -p "$T/aar" "$T/r-src" "$T/android/assets" "$T/classes" "$T/test-classes"
res=(-S "$B/src/main/res"); pkgs=()
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for f in "$T/aars/$scope"/*.aar; do
    [ -f "$f" ] || continue
    [ "$scope" = test ] && [ -f "$T/aars/main/$(basename "$f")" ] && continue   # copy-dependencies' test set includes main
    d="$T/aar/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d" && rm -rf "$d/jni"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/android/assets/"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
[ -d "$B/src/main/assets" ] && cp -r "$B/src/main/assets/." "$T/android/assets/"
# Debian's aapt is Android 10's aapt v1. (1) It wants <item type="id" name=".."/> where aapt2-era AARs
# write <id name=".."/>. (2) It does not know android:lStar (API 31): drop it from color XMLs and turn
# androidx.core's <attr name="android:lStar"/> (styleable ColorStateListItem) into a local dummy attr,
# renamed back in R.java below so that the field ColorStateListItem_android_lStar still exists.
grep -rlE 'lStar|<id name=' "$T/aar" --include='*.xml' | xargs -r sed -i -E \
  's/<id name=/<item type="id" name=/g; s/ android:lStar="[^"]*"//g; s/<attr name="android:lStar"\/>/<attr name="lStarCompat" format="float"\/>/'
# (3) Its framework-res knows no foreground service type past API 29: aapt gets a copy of the manifest without
# camera and microphone (the newer names the manifest uses); an attribute left with none is dropped.
sed -E ':a; s/(foregroundServiceType="[^"]*)\b(camera|microphone)\b\|?/\1/; ta; s/(foregroundServiceType="[^"]*)\|"/\1"/
  s/[[:space:]]*android:foregroundServiceType=""//' "$B/src/main/AndroidManifest.xml" > "$T/android/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$T/android/AndroidManifest.xml" -I "$FW" "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -A "$T/android/assets" -J "$T/r-src" -F "$T/android/resources.ap_"
find "$T/r-src" -name R.java | xargs sed -i 's/ColorStateListItem_lStarCompat\b/ColorStateListItem_android_lStar/'
rm -f "$T/r-src/com/mimevo/app/R.java"   # the project keeps its own R.java (ids pinned by res/values/public.xml)
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r-src" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_merged_assets=$T/android/assets
PROPS
