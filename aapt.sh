#!/bin/bash
# Unpacks each AAR that Maven copied to target/aar and puts its classes into target/classes, links
# all their res/ with the app's manifest into target/alivecheck.ap_ (which Robolectric reads) and
# compiles the R classes of the app and of each AAR.
set -e
cd target
mkdir -p classes r
args=() packages=()
for file in aar/*.aar; do
  aar=${file%.aar}
  mkdir -p "$aar" && (cd "$aar" && jar xf "../${file#aar/}")
  [ -f "$aar/classes.jar" ] && (cd classes && jar xf "../$aar/classes.jar")
  [ -d "$aar/res" ] && args+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -F alivecheck.ap_ -J r \
  -I /usr/share/android-framework-res/framework-res.apk "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d classes $(find r -name R.java)
