#!/bin/bash
# Android build steps that Maven has no plugin for here: unpacks the AARs, copies the sources
# that are in the build (build-tools/excludes.txt names the ones left out), makes R with aapt,
# writes Robolectric's test_config.properties and builds the native-lib stand-in.
# Arguments: the build directory (target) and the JDK's home.
set -euo pipefail
TARGET="$1"; JAVA_HOME_DIR="$2"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. The sources in the build.
rm -rf "$TARGET/build-src"; mkdir -p "$TARGET/build-src"
(cd "$ROOT/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) > "$TARGET/all-sources.txt"
grep -v '^\s*#' "$ROOT/build-tools/excludes.txt" | sed '/^\s*$/d' > "$TARGET/excludes.txt" || true
python3 - "$TARGET/all-sources.txt" "$TARGET/excludes.txt" > "$TARGET/build-sources.txt" <<'PY'
import fnmatch, sys
srcs = open(sys.argv[1]).read().split()
pats = open(sys.argv[2]).read().split()
for s in srcs:
    if not any(fnmatch.fnmatch(s, p) or s.startswith(p.rstrip('/') + '/') for p in pats):
        print(s)
PY
tar -C "$ROOT/src/main/java" -cf - -T "$TARGET/build-sources.txt" | tar -C "$TARGET/build-src" -xf -

# 2. The AARs: classes onto the class path, res and manifests for aapt.
mkdir -p "$TARGET/classes" "$TARGET/aar-x"
RES_ARGS=(); PACKAGES="com.tallelor.ble:com.tallelor.common"
for aar in "$TARGET"/aars/*/*.aar; do
  name="$(basename "$aar" .aar)"; dir="$TARGET/aar-x/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -x 'jni/*' -d "$dir" || [ $? -eq 11 ]
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$TARGET/classes" || [ $? -eq 11 ]; fi
    done
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    pkg="$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    PACKAGES="$PACKAGES:$pkg"
  fi
done

# 3. R and the resource apk.
rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r" "$TARGET/assets"
[ -d "$ROOT/src/main/assets" ] && cp -r "$ROOT/src/main/assets/." "$TARGET/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$ROOT/src/main/res" "${RES_ARGS[@]}" -A "$TARGET/assets" \
  -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_" \
  --extra-packages "$PACKAGES"
# The app's own itemtracker/Manifest.java holds the permission names; aapt's copy would clash.
rm -f "$TARGET/generated-sources/r/com/tallelor/itemtracker/Manifest.java"

# 4. Robolectric's configuration.
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$TARGET/assets
android_resource_apk=$TARGET/resources.ap_
android_custom_package=com.tallelor.itemtracker
PROPS

# 5. The native-lib stand-in.
mkdir -p "$TARGET/native"
gcc -shared -fPIC -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
  -o "$TARGET/native/libnative-lib.so" "$ROOT/stubs/native/native-lib.c"
