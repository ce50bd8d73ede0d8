#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after maven-dependency-plugin:build-classpath listed the
# resolved AAR files in target/aars/main.txt (compile+runtime scope) and target/aars/all.txt (all scopes).
#  1. unpacks every AAR and puts its classes.jar (+ libs/*.jar) on the class path by extracting it into
#     target/classes (main-scope AARs) or target/test-classes (test-only AARs)
#  2. compiles app + AAR resources with Debian's aapt into target/android/resources.ap_
#     and generates R.java for the app and for every AAR package (--extra-packages), javac's them
#  3. writes Robolectric's com/android/tools/test_config.properties (binary resources mode)
set -euo pipefail
BASE=${1:?basedir}; OUT=${2:?build dir}; PKG=${3:?app package}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
AARS=$OUT/aars; A=$OUT/android; GEN=$A/r-src
CLASSES=$OUT/classes; TEST_CLASSES=$OUT/test-classes
mkdir -p "$A" "$CLASSES" "$TEST_CLASSES/com/android/tools"

# ---- 1. unpack AARs; put their classes on the class path --------------------------------
# main-scope AAR classes -> target/classes, test-only AAR classes -> target/test-classes
# (kotlinc/surefire already have those two directories on their class paths)
MAIN_LIST=$(tr ':' '\n' < "$AARS/main.txt"); ALL_LIST=$(tr ':' '\n' < "$AARS/all.txt")
ALL_AARS=""
for f in $ALL_LIST; do
  name=$(echo "$f" | awk -F/ '{print $(NF-3)"."$(NF-2)"-"$(NF-1)}')   # e.g. test.core-1.7.0
  d=$AARS/x/$name
  ALL_AARS="$ALL_AARS $d"
  if printf '%s\n' $MAIN_LIST | grep -qxF "$f"; then dest=$CLASSES; else dest=$TEST_CLASSES; fi
  marker=$dest/META-INF/aars/$name.extracted     # lives in the output dir: re-extract if that was wiped
  if [ ! -f "$marker" ] || [ "$f" -nt "$marker" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    # make AAR resources digestible for aapt v1 + API-29 framework-res.apk:
    #  - aapt v1 does not know the <id name=".."/> shorthand
    #  - android:lStar (API 31, androidx.core >= 1.7) is unknown to the API-29 framework-res.apk
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' \
        -e 's# android:lStar="[^"]*"##g'
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
    mkdir -p "$(dirname "$marker")"; touch "$marker"
  fi
done

# ---- 2. resources ------------------------------------------------------------------------
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in $ALL_AARS; do
  if [ -d "$d/res" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN" "$A/assets"
# android:dataExtractionRules (API 31) is unknown to the API-29 framework-res.apk: aapt gets the manifest without it
sed '/android:dataExtractionRules=/d' "$BASE/src/main/AndroidManifest.xml" > "$A/AndroidManifest.xml"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$A/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$A/resources.ap_"

# the app's own R.java is committed (src/main/java), its ids pinned by res/values/public.xml
rm -f "$GEN/${PKG//.//}/R.java"
find "$GEN" -name '*.java' > "$A/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$CLASSES" @"$A/r-sources.txt"

# ---- 3. Robolectric ----------------------------------------------------------------------
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$A/assets
android_resource_apk=$A/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-res: $(echo $ALL_AARS | wc -w) AARs, $(wc -l < "$A/r-sources.txt") R classes, $(du -h "$A/resources.ap_" | cut -f1) resources.ap_"
