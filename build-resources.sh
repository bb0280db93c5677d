#!/bin/bash
# Maven handles no AAR: this unpacks the AndroidX libraries given as arguments, puts their classes
# in target/classes, links their resources with the app's through Debian's aapt into
# target/ondemand.ap_ (read by Robolectric) and compiles the R classes of the libraries.
set -e
aar=target/aar
rm -rf $aar target/r
mkdir -p $aar target/classes target/r
res=()
packages=
for f in "$@"; do
    d=$aar/$(basename "$f" .aar)
    unzip -qo "$f" -d $d
    unzip -qo $d/classes.jar -d target/classes
    if [ -d $d/res ]; then
        res+=(-S $d/res)
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
    fi
done
# aapt2's short form of an id, which aapt1 does not read
sed -i 's/<id name=/<item type="id" name=/' $aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages ${packages#:} -J target/r -F target/ondemand.ap_
# The app's own R.java is kept in src/main/java with the same numbers (res/values/public.xml)
rm target/r/com/beltetor/ondemand/R.java
javac -nowarn -d target/classes $(find target/r -name R.java)
