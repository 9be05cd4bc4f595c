#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied every AAR of the
# dependency tree to target/aar/. Puts their classes on the class path (target/classes), generates R.java
# for the app and for every library package that has resources, builds target/resources.ap_ and tells
# Robolectric about it (com/android/tools/test_config.properties on the test class path).
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=""; PKGS=""
for a in $T/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && mkdir -p $d && unzip -qo $a -d $d
  # aapt (v1) knows no <id name=".."/>: rewrite as <item type="id" .../>; framework-res.apk is API 29,
  # without android:lStar: declare a local attr "android_lStar" so R.styleable.ColorStateListItem_android_lStar exists.
  [ -d $d/res ] && find $d/res -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' \
    -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  [ -d $d/res ] && RES="$RES -S $d/res"
  [ -s $d/R.txt ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
done
set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES \
  --extra-packages "${PKGS#:}" \
  -I ${AAPT_I:-/usr/share/android-framework-res/framework-res.apk} \
  -J $T/generated-sources/r -F $T/resources.ap_
{ set +x; } 2>/dev/null
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
EOP
