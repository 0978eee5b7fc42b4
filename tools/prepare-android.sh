#!/bin/sh
# generate-sources: unpack the AARs' classes onto the class path, the two viewpagerindicator sources it uses,
# and have aapt make the one R (com.pelrorel.resources) plus the libraries' own R classes.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r $t/generated-sources/vpi $t/aar-x $t/test-classes/com/android/tools
S=''; P=''
for a in $t/aars/*.aar; do
  n=$(basename $a .aar); rm -rf $t/aar-x/$n; mkdir -p $t/aar-x/$n; unzip -qo $a -d $t/aar-x/$n
  [ -f $t/aar-x/$n/classes.jar ] && unzip -qo $t/aar-x/$n/classes.jar -d $t/classes
  for j in $t/aar-x/$n/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
done
rm -rf $t/aar-x/vpi; unzip -qo $t/aars/com.viewpagerindicator.library-2.4.1.apklib -d $t/aar-x/vpi; v=com/viewpagerindicator; mkdir -p $t/generated-sources/vpi/$v; cp $t/aar-x/vpi/src/$v/CirclePageIndicator.java $t/aar-x/vpi/src/$v/PageIndicator.java $t/generated-sources/vpi/$v/
for d in $t/aar-x/*/; do
  if [ -d $d/res ]; then
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([a-zA-Z0-9_.]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages ${P#:} -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $S --custom-package com.pelrorel.resources -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.pelrorel.resources\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
