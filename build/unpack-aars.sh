#!/bin/sh
# Maven puts no AAR on a class path. For each AAR in $1: its classes.jar as NAME.jar beside it,
# and its R class (from R.txt, as the Android build would make it) as Java source under $2.
set -e
cd "$1"
for a in *.aar; do
    unzip -p "$a" classes.jar > "${a%.aar}.jar"
    pkg=$(unzip -p "$a" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -n 1)
    unzip -l "$a" R.txt > /dev/null 2>&1 || continue
    [ -n "$pkg" ] || continue
    dir="$2/$(echo "$pkg" | tr . /)"
    mkdir -p "$dir"
    unzip -p "$a" R.txt | sort -s -k2,2 | awk -v pkg="$pkg" '
        BEGIN { print "package " pkg ";\npublic final class R {" }
        $2 != type { if (type != "") print "}"; type = $2; print "public static final class " type " {" }
        $1 == "int[]" { value = $0; sub(/^[^{]*/, "", value); print "public static int[] " $3 " = " value ";"; next }
        { print "public static int " $3 " = " $4 ";" }
        END { if (type != "") print "}"; print "}" }' > "$dir/R.java"
done
