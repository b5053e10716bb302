#!/bin/bash
# Called by Maven in initialize: unpacks the AARs' classes onto the class paths and packages the
# app's and the AARs' resources with Debian's aapt into target/app.ap_, writing the libraries' R classes.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
stamp=$t/android.stamp
if [ -f $stamp ] && [ -z "$(find pom.xml build src/main/res src/main/AndroidManifest.xml src/main/assets -newer $stamp 2>/dev/null | head -1)" ]; then exit 0; fi
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes $t/test-classes
res=()
packages=()
for f in $t/aars/all/*.aar; do
  n=$(basename "$f" .aar)
  d=$t/aar/$n
  unzip -qo "$f" -d "$d"
  if [ -e "$t/aars/main/$n.aar" ]; then out=$t/classes; else out=$t/test-classes; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 can't read the <id name=".."/> shorthand or the API 31 attribute android:lStar
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e 's/"android:lStar"/"android_lStar"/g' -e 's/android:lStar=/app:lStar=/g' {} +
    if grep -rqs 'android_lStar' "$d/res/values"; then echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$d/res/values/lstar.xml"; fi
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# Debian's framework-res is API 29: android:dataExtractionRules (API 31) is left out of the packaged manifest.
grep -v 'android:dataExtractionRules' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$framework" -F $t/app.ap_ -J $t/gen --extra-packages "$extra"
# The app's own R is src/main/java/cn/pribedor/study/R.java.
rm -f $t/gen/cn/pribedor/study/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
touch $stamp
