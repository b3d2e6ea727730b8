#!/bin/bash
# Makes R.java and the compiled resources (target/resources.ap_) with Debian's aapt,
# and unpacks the classes.jar of each AAR dependency into target/classes.
set -e
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p target/generated-sources/r target/classes target/aar-jars
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I "$framework" -J target/generated-sources/r -F target/resources.ap_
for aar in target/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  unzip -o -q "$aar" classes.jar -d "target/aar-jars/$name"
  unzip -o -q "target/aar-jars/$name/classes.jar" -d target/classes -x 'META-INF/*'
done
