#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, resources for aapt), runs Debian's aapt on
# src/main/res + the AARs' res to generate R and target/resources.ap_, and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; A=$T/aar; FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $A $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
# Only the old support library's classes are wanted (SwipyRefreshLayout uses them), not its resources.
classes_only() { case "$1" in */com/android/support/*) return 0 ;; esac; return 1; }

unpack() { # $1 = aar file, $2 = classes target dir; prints the unpacked dir
  local aar=$1 dir=$A/$(basename "$1" .aar)
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      rm -rf "$dir"/res/*-v3[1-5] "$dir"/res/*-v3[1-5]-*
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<dimen name="([^"]+)">([0-9.]+)%</dimen>#<item type="dimen" format="fraction" name="\1">\2%</item>#g' {} +
      python3 - "$dir/res" <<'PY'
import re, sys, glob
for f in glob.glob(sys.argv[1] + '/values*/*.xml'):
    s = open(f, encoding='utf-8').read()
    def fix(m):
        return re.sub(r'<attr\s+(?:format="[^"]*"\s+)?(name="android:[^"]+")(?:\s+format="[^"]*")?', r'<attr \1', m.group(0))
    t = re.sub(r'<declare-styleable.*?</declare-styleable>', fix, s, flags=re.S)
    if t != s: open(f, 'w', encoding='utf-8').write(t)
PY
      find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ ! -f "$dir/.classes-$(basename "$2")" ]; then
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true; done
    touch "$dir/.classes-$(basename "$2")"
  fi
  echo "$dir"
}

RES_ARGS=(); PKGS=com.pritevan.library
list() { tr ':' '\n' < "$1"; echo; }
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  dir=$(unpack "$aar" $T/classes)
  classes_only "$aar" && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
  [ -d "$dir/assets" ] && mkdir -p $T/assets && cp -r "$dir/assets/." $T/assets/ || true
done < <(list $T/aars.txt)
# Test-only AARs (e.g. androidx.test:monitor) go to the test classes.
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  grep -q "$aar" $T/aars.txt || unpack "$aar" $T/test-classes > /dev/null
done < <(list $T/aars-test.txt)

[ -d src/main/assets ] && mkdir -p $T/assets && cp -r src/main/assets/. $T/assets/
ASSETS=(); [ -d $T/assets ] && ASSETS=(-A $T/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$PKGS" -F $T/resources.ap_ "${ASSETS[@]}"

# The given src/main/java/com/pritevan/tablet/R.java is excluded from the compile by its path; aapt's
# copy (same ids, fixed by res/values/public.xml) is moved off that path so that it is the one built.
mkdir -p $T/generated-sources/r/app-r && mv $T/generated-sources/r/com/pritevan/tablet/R.java $T/generated-sources/r/app-r/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pritevan.tablet
PROPS
