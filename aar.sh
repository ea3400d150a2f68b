# Run by Maven in generate-sources. Maven puts no AAR on a class path, so each AAR that
# maven-dependency-plugin copied to target/aar is unzipped here: its classes.jar goes to
# target/classes, its res/ to aapt, which makes R (compiled here) and the resource apk
# that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -e
cd target/aar
res= pkgs=
for a in *.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d ../classes
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
mkdir -p ../gen
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J ../gen -F ../res.apk
javac -d ../classes $(find ../gen -name R.java)
