#!/bin/sh
# Run by maven-antrun (generate-sources) with every AAR dependency as argument:
# unpack each AAR and copy its classes.jar contents into target/classes; compile
# src/main/res + src/main/assets + all AAR res with aapt into target/resources.ap_
# (Robolectric loads it) plus R.java for every library package (the app's R classes
# are committed).
set -e
T=target M=src/main RES="-S src/main/res" PKGS=""
rm -rf $T/aar $T/r
mkdir -p $T/aar $T/r $T/classes $T/test-classes/com/android/tools
for aar in "$@"; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d $d
  unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    # aapt1 does not understand the <id name="x"/> shorthand used by newer AARs
    find $d/res -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    RES="$RES -S $d/res"
  fi
  if [ -s $d/R.txt ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -M $M/AndroidManifest.xml -A $M/assets $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ -J $T/r --extra-packages "${PKGS#:}"
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $M/AndroidManifest.xml)
rm $T/r/$(echo "$APP" | tr . /)/R.java
echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
