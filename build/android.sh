#!/usr/bin/env bash
# Puts the AARs' classes on the class path and compiles the app's and the libraries' resources
# with aapt into target/app.ap_, which Robolectric reads; the app keeps its committed R.java.
set -euo pipefail
cap=$1
t=target
rm -rf $t/aar-x $t/generated-sources/r $t/assets
mkdir -p $t/aar-x $t/classes/com/android/tools $t/generated-sources/r $t/assets
res=()
pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither aapt2's <id> element nor the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
cp -r src/main/assets/. "$cap/assets/." $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -J $t/generated-sources/r \
  --extra-packages "$pkgs" -F $t/app.ap_
rm $t/generated-sources/r/app/beast/gym/R.java
echo "android_resource_apk=$PWD/$t/app.ap_" > $t/classes/com/android/tools/test_config.properties
