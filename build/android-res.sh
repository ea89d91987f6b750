#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that copy-dependencies put in target/aars, puts their classes in
# target/classes (Maven puts no AAR on a class path), links src/main/res with the libraries'
# resources through Debian's aapt into target/resources.ap_, keeps aapt's R classes of the
# libraries (the app's own R.java is the committed one) and writes the test config that
# Robolectric reads to find the linked resources.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
root=$PWD
t=target
rm -rf $t/aar $t/aar-test $t/r-gen $t/generated-sources/r
mkdir -p $t/aar $t/aar-test $t/classes $t/r-gen $t/generated-sources/r $t/test-classes/com/android/tools

# unpack AAR DIR CLASSES: unzips AAR into DIR and its jars into the class folder CLASSES.
unpack() {
    unzip -qo "$1" -d "$2"
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$3"; fi
    done
}

res=()
packages=()
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unpack "$aar" "$dir" $t/classes
    if [ -d "$dir/res" ]; then
        # Two things Debian's aapt can't read in the libraries' values.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Test-only AARs (Robolectric's androidx.test) bring classes alone.
for aar in $t/test-aars/*.aar; do
    if [ -f "$aar" ]; then unpack "$aar" $t/aar-test/$(basename "$aar" .aar) $t/test-classes; fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -F $t/resources.ap_ -J $t/r-gen --extra-packages "$extra"

# The committed gr.peldero.tv2.R stays the app's R; public.xml pins its values.
rm -f $t/r-gen/gr/peldero/tv2/R.java
cp -r $t/r-gen/. $t/generated-sources/r/

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=gr.peldero.tv2
PROPS
