#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin). Maven cannot put Android libraries (AARs) on a
# classpath, so this unpacks their classes into the output folders and compiles the app's
# resources together with theirs with Debian's aapt.
#   main: AAR classes -> target/classes, resources -> target/evlenor.ap_ and the libraries' R.java
#   test: test AAR classes -> target/test-classes, plus the certificate of the stand-in API server
set -euo pipefail
t=target

unpack() { # $1: folder of .aar files, $2: class output folder
  mkdir -p "$2" $t/aar-x
  for aar in "$1"/*.aar; do
    local d=$t/aar-x/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
  rm -f "$2"/META-INF/MANIFEST.MF && find "$2" -name module-info.class -delete
}

if [ "$1" = main ]; then
  unpack $t/aar/main $t/classes
  res=() pkgs=()
  for aar in $t/aar/main/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    if [ -d "$d/res" ]; then
      # aapt1 (Android 10) knows neither <id name=…/> nor the API 31 attribute android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
  mkdir -p $t/generated-sources/aapt
  aapt package -f -m --auto-add-overlay --debug-mode -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/aapt -F $t/evlenor.ap_
  # The app keeps its hand-written R.java (ids pinned in res/values/public.xml).
  rm $t/generated-sources/aapt/com/evlenor/app/R.java
else
  unpack $t/aar/test $t/test-classes
  rm -f $t/api-server.p12
  keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
    -ext san=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore $t/api-server.p12 \
    -storepass evlenor -keypass evlenor >/dev/null 2>&1
fi
