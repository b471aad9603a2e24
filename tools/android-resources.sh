#!/usr/bin/env bash
# Runs inside the Maven build (maven-antrun-plugin, phase initialize), after
# maven-dependency-plugin (copy-dependencies) has copied every AAR into
#   target/aar/main/*.aar   (compile and provided scope)
#   target/aar/test/*.aar   (test and runtime scope)
# It unzips each AAR to target/aar/{main,test}/<name>/, then
#   1. puts each AAR's classes.jar (and libs/*.jar) on the class path by
#      extracting them into target/classes (main) or target/test-classes (test);
#   2. runs Debian's aapt over the app's res/ and every AAR's res/ to make
#      R.java (for the app package and every library package) and a binary
#      resource apk that Robolectric loads (binary resources mode);
#   3. writes the manifest Robolectric reads: the app manifest plus the
#      <activity> entries of test AARs (androidx.test:core's bootstrap
#      activities, which ActivityScenario needs).
set -euo pipefail
BASE="$1"
T="$2"
AAPT="${AAPT:-aapt}"
FW="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
MANIFEST="$BASE/src/main/AndroidManifest.xml"
RES="$BASE/src/main/res"
OUT="$T/android"
RGEN="$T/generated-sources/r"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

command -v "$AAPT" >/dev/null || { echo "aapt not found: run .ci/run, or apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$OUT" "$RGEN" "$T/classes" "$T/test-classes"
# kapt skips what an earlier build left in target/classes: our own classes start afresh each build
rm -rf "$T/generated-sources/kapt" "$T/generated-sources/kaptKotlin" "$T/kaptStubs" "$T/classes/co/valmera" "$T/test-classes/co/valmera"

for scope in main test; do
  for a in "$T/aar/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
  done
done
# unzipped AAR dirs are target/aar/{main,test}/<groupId>.<artifactId>-<version>/

unzip_into() { # unzip that tolerates warnings (exit 1), e.g. an AAR whose classes.jar is empty
  unzip -qo "$1" -d "$2" || [ $? -eq 1 ]
}
extract_classes() { # $1 = dir of unpacked AARs, $2 = destination class dir
  local d
  [ -d "$1" ] || return 0
  for d in "$1"/*/; do
    if [ -f "$d/classes.jar" ]; then unzip_into "$d/classes.jar" "$2"; fi
    for j in "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip_into "$j" "$2"; fi
    done
  done
  return 0
}
extract_classes "$T/aar/main" "$T/classes"
extract_classes "$T/aar/test" "$T/test-classes"

# Library resource dirs and packages. Libraries that depend on others should
# come first (the first -S wins on a clash): material before appcompat etc.
ORDER_FIRST="com.google.android.material.material-"
res_args=()
pkgs=()
add_lib() {
  local d="$1" p
  [ -f "$d/AndroidManifest.xml" ] || return 0
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) cannot read two things that AARs built by aapt2 contain:
    #   <id name="x"/> in values files          -> <item type="id" name="x"/>
    #   <attr format="..." name="android:x"/>   -> <attr name="android:x"/> (a framework attr may not be redefined)
    local fixed="$OUT/libres/$(basename "$d")"
    rm -rf "$fixed" && mkdir -p "$fixed" && cp -r "$d/res" "$fixed/"
    find "$fixed/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0777 -pi -e '
      s{<id(\s)}{<item type="id"$1}g; s{</id>}{</item>}g;
      s{(<attr\b[^>]*\bname="android:[^"]*"[^>]*>)}{ my $t = $1; $t =~ s/\s+format="[^"]*"//; $t }ge;'
    #   @id/x used before (or without) any @+id/x in the same file -> declare every id the library names
    mkdir -p "$fixed/res/values"
    { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
      { grep -rhoE '"@\+?id/[A-Za-z0-9_.]+"' "$fixed/res" --include='*.xml' || true; } | sed -E 's/"@\+?id\/([^"]*)"/\1/' | sort -u \
        | sed 's/.*/  <item type="id" name="&"\/>/'
      echo '</resources>'; } > "$fixed/res/values/aapt1-ids.xml"
    res_args+=(-S "$fixed/res")
  fi
}
for scope in main test; do
  [ -d "$T/aar/$scope" ] || continue
  for d in "$T/aar/$scope"/*/; do
    case "$(basename "$d")" in $ORDER_FIRST*) add_lib "$d";; esac
  done
  for d in "$T/aar/$scope"/*/; do
    case "$(basename "$d")" in $ORDER_FIRST*) ;; *) add_lib "$d";; esac
  done
done
R_PKG="${R_PKG:-co.valmera.app}"
# co.valmera.eca: a second R of the app's own resources, which some files import
extra=$(printf '%s\n' "${pkgs[@]}" co.valmera.eca | sort -u | { grep -vx "$R_PKG" || true; } | paste -sd: -)

rm -rf "$RGEN" && mkdir -p "$RGEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$RES" "${res_args[@]}" \
  -I "$FW" -J "$RGEN" --custom-package "$R_PKG" ${extra:+--extra-packages "$extra"} \
  -F "$OUT/resources.ap_"

# Manifest for Robolectric: the app's, plus the <activity> elements that test
# AARs (androidx.test:core) declare.
acts=""
if [ -d "$T/aar/test" ]; then
  for m in "$T"/aar/test/*/AndroidManifest.xml; do
    [ -f "$m" ] || continue
    acts+=$'\n'$(awk '/<activity/{f=1} f{print} /<\/activity>/{f=0}' "$m")
  done
fi
if [ -n "$acts" ]; then
  ACTS="$acts" awk '/<\/application>/{print ENVIRON["ACTS"]} {print}' "$MANIFEST" > "$OUT/AndroidManifest.xml"
else
  cp "$MANIFEST" "$OUT/AndroidManifest.xml"
fi
echo "android-resources: ${#pkgs[@]} AARs, R.java for $APP_PKG and ${extra//:/ }"
