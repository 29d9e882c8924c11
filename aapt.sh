# Links src/main/res with the resources of every AAR dependency into R classes and target/resources.ap_.
set -e
mkdir -p target/generated-sources/r
S=; P=jp.velvaro.mdviewer:jp.velvaro.mdbooks.viewer
for d in target/aar/*; do
  [ -d "$d/res" ] || continue
  P="$P:$(sed -n 's/.*package=.\([a-z0-9_.]*\).*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  case $d in *com.android.support*) continue;; esac
  S="$S -S $d/res"
done
A=; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$P"
