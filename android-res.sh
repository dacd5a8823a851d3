#!/usr/bin/env bash
# Build step the pom runs in generate-sources with the paths of the AARs: unpacks them, puts their
# classes on the class path (androidx.test's into target/test-classes), runs Debian's aapt over
# src/main/res and the AARs' res, and compiles the library R classes. The committed R.java stays
# the app's R class (its ids are pinned in res/values/public.xml).
set -euo pipefail
out=target/android
rm -rf "$out"
mkdir -p "$out/gen" "$out/aar" target/classes target/test-classes/com/android/tools
res=()
pkgs=()
# Material's and AppCompat's res go to aapt first.
set -- $(printf '%s\n' "$@" | grep -e /material/ -e /appcompat/) \
  $(printf '%s\n' "$@" | grep -v -e /material/ -e /appcompat/)
for aar in "$@"; do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  classes=target/classes
  [[ $aar == */androidx/test/* ]] && classes=target/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ] && [[ $classes == target/classes ]]; then
    # aapt v1 reads neither <id name=".."/>, nor a format on android: attrs, nor "@id/" in layouts.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -F "$out/app.apk" \
  -J "$out/gen" --extra-packages "$extra"
rm "$out/gen/kr/co/velveza/user/R.java"
find "$out/gen" -name R.java -print0 | xargs -0 javac -nowarn -d target/classes
echo "android_resource_apk=$PWD/$out/app.apk" > target/test-classes/com/android/tools/test_config.properties
