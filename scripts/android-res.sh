#!/usr/bin/env bash
# Android glue for the Maven build (run by exec-maven-plugin in generate-sources):
#  1. unzips the AARs that maven-dependency-plugin copied to target/aar-files/{main,test}
#     into target/aar/<name>/ and their classes into target/classes (test-only AARs:
#     target/aar-test/<name>/ and target/test-classes);
#  2. runs aapt over src/main/res + every AAR's res/ to make R.java (app + library
#     packages) and the compiled resource apk;
#  3. writes com/android/tools/test_config.properties for Robolectric;
#  4. lays the compile trees: target/included-src is src/main/java less the files listed in
#     build/held-out.txt (they can't compile yet; each line there says why), plus stubs/;
#     target/included-test is src/test/java less the tests listed there.
# Usage: android-res.sh <basedir> <build directory>
set -euo pipefail
base=$1
out=$2
aar=$out/aar
aar_test=$out/aar-test
gen=$out/generated-sources/r
apk=$out/android/resources.ap_
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

extract() { # zip dest   (keeps META-INF/*.kotlin_module: kotlinc needs them)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

# 1. unzip the AARs copied by maven-dependency-plugin, put their classes on the class path
unpack() { # dir-with-.aar-files dest-root classes-dest
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d=$2/$(basename "$f" .aar)
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; extract "$f" "$d"; touch "$d"; fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then extract "$j" "$3"; fi
    done
  done
}
unpack "$out/aar-files/main" "$aar" "$out/classes"
# test-scope AARs (e.g. androidx.test:monitor from Robolectric): only those not already main
mkdir -p "$out/aar-files/test-only"
for f in "$out"/aar-files/test/*.aar; do
  if [ -f "$f" ] && [ ! -f "$out/aar-files/main/$(basename "$f")" ]; then cp -p "$f" "$out/aar-files/test-only/"; fi
done
unpack "$out/aar-files/test-only" "$aar_test" "$out/test-classes"

# 2. aapt: app res first (wins), then library res as overlays
res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$aar"/*/; do
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
# the code also names the R class of its flavor package (dssl.client.<BuildConfig.FLAVOR>)
flavor=$(sed -n 's/.*String FLAVOR = "\(.*\)".*/\1/p' "$base/src/main/java/dssl/client/BuildConfig.java")
if [ -n "$flavor" ]; then pkgs+=("dssl.client.$flavor"); fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi

rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" -F "$apk" ${extra:+--extra-packages "$extra"} 2>&1 \
  | { grep -v 'nothing matches overlay file' || true; }

# 3. Robolectric binary-resources config
cfg=$out/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$apk
android_custom_package=dssl.client
PROPS

# 4. the compile tree
src=$out/included-src
rm -rf "$src"; mkdir -p "$src"
cp -a "$base/src/main/java/." "$src/"
if [ -d "$base/stubs" ]; then cp -a "$base/stubs/." "$src/"; fi
tests=$out/included-test
rm -rf "$tests"; mkdir -p "$tests"
if [ -d "$base/src/test/java" ]; then cp -a "$base/src/test/java/." "$tests/"; fi
{ grep -v -e "^#" -e "^[[:space:]]*$" "$base/build/held-out.txt" || true; } | while read -r f _; do
  case $f in
    src/test/java/*) rm -f "$tests/${f#src/test/java/}" ;;
    *) rm -f "$src/$f" ;;
  esac
done
