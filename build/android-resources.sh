#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has copied the AAR
# files to target/aar/main/ (compile and runtime scope) and target/aar/test/ (test scope).
#   1. unpacks each AAR to target/aar/<main|test>/<name>/ and unzips its classes.jar (and libs/*.jar) into
#      target/classes (test AARs: target/test-classes), so that kotlinc, javac and surefire see them;
#   2. runs Debian's aapt over the app's and the AARs' res/ folders: R.java of every library package into
#      target/generated-sources/aapt, and target/robolectric/resources.ap_ (binary resources + manifest);
#   3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
# Usage: android-resources.sh <basedir> <builddir> [framework-res.apk] [R package]
set -euo pipefail
base=$1
out=$2
framework=${3:-/usr/share/android-framework-res/framework-res.apk}
r_pkg=${4:-}
aar=$out/aar

# unzip if present, else the JDK's jar tool
extract() {  # extract <zip> <dir> [exclude patterns for unzip...]
  local zip=$1 dir=$2; shift 2
  mkdir -p "$dir"
  if command -v unzip >/dev/null; then unzip -qqo "$zip" -d "$dir" ${1+-x "$@"}
  else (cd "$dir" && jar xf "$zip"); fi
}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

# 1. unpack AARs, classes onto the class paths (again only when an AAR changed)
for kind in main test; do
  dest=$out/classes; [ "$kind" = test ] && dest=$out/test-classes
  mkdir -p "$dest"
  for f in "$aar/$kind"/*.aar; do
    [ -f "$f" ] || continue
    dir=${f%.aar}
    [ -d "$dir" ] && [ "$dir" -nt "$f" ] && [ -f "$dir/.classes-done" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"
    extract "$f" "$dir" 'jni/*' 'lint.jar'
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then extract "$jar" "$dest" 'META-INF/MANIFEST.MF'; fi
    done
    touch "$dir/.classes-done"
  done
done

# 2. aapt
manifest=$base/src/test/AndroidManifest.xml
[ -f "$manifest" ] || manifest=$base/src/main/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
r_pkg=${r_pkg:-$app_pkg}
work=$out/aapt
gen=$out/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work/res" "$gen" "$out/robolectric/assets"
res_args=()
for r in "$base/src/test/res" "$base/src/main/res"; do
  if [ -d "$r" ]; then res_args+=(-S "$r"); fi   # the app's own resources first: the first -S wins
done
pkgs=()
for d in "$aar"/main/*/ "$aar"/test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$work/res/$name"
    res_args+=(-S "$work/res/$name")
  fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$out/robolectric/assets/"; fi
done
if [ -d "$base/src/main/assets" ]; then cp -r "$base/src/main/assets/." "$out/robolectric/assets/"; fi
# AARs are written for aapt2: <id name=".."/> is <item type="id" name=".."/> for aapt 1, and android:lStar
# (API 31) is missing from Debian's framework-res.apk (API 29).
find "$work/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" "${res_args[@]}" \
  -J "$gen" --custom-package "$r_pkg" --extra-packages "$extra" \
  -A "$out/robolectric/assets" -F "$out/robolectric/resources.ap_"
# the app keeps its own R.java (fixed ids) in src/main/java: drop the generated one
app_r=${r_pkg//.//}/R.java
if [ -f "$base/src/main/java/$app_r" ] || [ -f "$base/src/main/kotlin/$app_r" ]; then rm -f "$gen/$app_r"; fi

# 3. Robolectric's test config
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_merged_assets=$out/robolectric/assets
android_resource_apk=$out/robolectric/resources.ap_
android_custom_package=$r_pkg
PROPS
echo "android-resources: $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) library packages, R classes in $gen"
