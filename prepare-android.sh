#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR that copy-dependencies left in target/aar,
# put its classes into target/classes, and compile its R class from the R.txt inside it.
# Then build the app's resource apk from its manifest with Debian's aapt and point Robolectric at it.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/r-src $t/test-classes/com/android/tools
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  mkdir -p "$t/r-src/${pkg//.//}"
  awk -v pkg="$pkg" '
    BEGIN { print "package " pkg "; public final class R {" }
    $2 != t { if (t != "") print "}"; t = $2; print "public static final class " t " {" }
    { v = $4; for (i = 5; i <= NF; i++) v = v " " $i; print "public static " $1 " " $3 " = " v ";" }
    END { if (t != "") print "}"; print "}" }' "$d/R.txt" > "$t/r-src/${pkg//.//}/R.java"
done
javac -nowarn -d $t/classes $(find $t/r-src -name R.java)
aapt package -f -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F $t/reader.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/reader.apk
android_custom_package=com.alnenor.reader
PROPS
