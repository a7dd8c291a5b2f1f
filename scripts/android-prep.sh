#!/usr/bin/env bash
# Android build glue for the Maven-only build (run by exec-maven-plugin in generate-sources).
#  1. unpack every AAR copied by maven-dependency-plugin (target/aar-files/{main,test}/*.aar)
#  2. extract each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test)
#  3. aapt: app manifest + app res + all AAR res -> resources apk + R.java for app and every library package
#  4. write com/android/tools/test_config.properties for Robolectric
# Args: <basedir> <android package> <framework-res apk for aapt -I>
set -euo pipefail
BASEDIR=$1; PKG=$2; FRAMEWORK=$3
T=$BASEDIR/target
AARS=$T/aars
rm -rf "$AARS" "$T/generated-sources/r" "$T/generated-test-sources/r" "$T/android"
mkdir -p "$AARS" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/android" "$T/generated-test-resources/com/android/tools"

RES_ARGS=(); PKGS=(); TEST_PKGS=(); DUPS=(); declare -A SEEN
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T"/aar-files/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # test scope also lists the main AARs: only take the test-only ones
    [ "$scope" = test ] && [ -e "$T/aar-files/main/$name.aar" ] && continue
    d=$AARS/$name
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      # report classes supplied by more than one AAR (usually a version misalignment)
      while read -r e; do
        [ -n "${SEEN[$e]:-}" ] && DUPS+=("$e (${SEEN[$e]} / $name)") || SEEN[$e]=$name
      done < <(unzip -Z1 "$j" | grep '\.class$')
      unzip -qo "$j" -d "$dest"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt (v1) compatibility: the aapt2-only <id name="x"/> shorthand -> <item type="id" name="x"/>
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      # Debian's framework-res is API 29: android:lStar (API 31, in core's ColorStateListItem styleable) is unknown.
      # Drop it here; R.java gets an alias field after aapt (see below).
      find "$d/res" -path '*/values*/*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
      RES_ARGS+=(-S "$d/res")
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && PKGS+=("$p") && { [ "$scope" = test ] && TEST_PKGS+=("$p") || true; }
    fi
  done
done
[ ${#DUPS[@]} -gt 0 ] && { echo "android-prep: WARNING ${#DUPS[@]} classes in more than one AAR, e.g.:"; printf '  %s\n' "${DUPS[@]:0:10}"; }
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

APP_RES=()
[ -d "$BASEDIR/src/main/res" ] && APP_RES=(-S "$BASEDIR/src/main/res")
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${APP_RES[@]}" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/android/resources.ap_" \
  --min-sdk-version 24

# R classes of test-only libraries go to the test sources
for p in "${TEST_PKGS[@]}"; do
  rel=${p//.//}
  mkdir -p "$T/generated-test-sources/r/$rel"
  mv "$T/generated-sources/r/$rel/R.java" "$T/generated-test-sources/r/$rel/R.java"
done

# core's bytecode reads R.styleable.ColorStateListItem_android_lStar: alias it to the local lStar attr index
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's#^([[:space:]]*)public static (final )?int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' {} +

cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/android/resources.ap_
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_custom_package=$PKG
PROPS
echo "android-prep: $(ls "$AARS" | wc -l) AARs, extra packages: $EXTRA"
