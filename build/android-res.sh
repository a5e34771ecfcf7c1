#!/usr/bin/env bash
# Links the app's resources with those of its Android libraries (AARs) through Debian's aapt:
# takes each AAR's classes into target/classes, writes the R classes (final ids) for the app and
# for each library package, a resource package (resources.ap_) that Robolectric reads in its
# binary mode, and Robolectric's test_config.properties. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-res

unpack() { # AAR files folder, AAR folders folder
    for f in "$1"/*.aar; do
        [ -f "$f" ] || continue
        local d="$2/$(basename "$f" .aar)"
        [ -d "$d" ] || { mkdir -p "$d" && unzip -oq "$f" -d "$d"; }
    done
}
unpack $T/aar-files $T/aars
unpack $T/test-aar-files $T/test-aars

take_classes() { # AAR folder, class folder
    local aar=$1 out=$2
    [ -f "$aar/.taken" ] && return 0
    [ -f "$aar/classes.jar" ] && unzip -oq "$aar/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -oq "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true; done
    touch "$aar/.taken"
}

res_args=(-S src/main/res -S stubs/res-ralterel)
packages=(com.ralterel.sdk)
for aar in $T/aars/*/; do
    aar=${aar%/}
    take_classes "$aar" $T/classes
    name=$(basename "$aar")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    # androidx.viewpager's code reads no R: the first commit's androidx/viewpager/R.java stands for it
    [ -n "$pkg" ] && [ "$pkg" != androidx.viewpager ] && packages+=("$pkg")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        rm -rf "$T/aar-res/$name" && cp -r "$aar/res" "$T/aar-res/$name"
        # framework API 29 doesn't know android:lStar (API 31): it is put back into R below
        grep -rl 'android:lStar' "$T/aar-res/$name" | xargs -r sed -i '/<attr name="android:lStar"\/>/d' || true
        # aapt takes ids as <item type="id">, not as the newer <id> tag
        grep -rl '<id name=' "$T/aar-res/$name" | xargs -r sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' || true
        res_args+=(-S "$T/aar-res/$name")
    fi
done
for aar in $T/test-aars/*/; do take_classes "${aar%/}" $T/test-classes; done
# the cropper calls androidx.activity.OnBackPressedDispatcherKt (activity-ktx's before 1.7, not served):
# only its classes are taken from activity 1.7.2 (pom.xml), beside our activity 1.2.4
unzip -p $T/ktx-aar-files/activity-*.aar classes.jar > $T/ktx-classes.jar
unzip -oq $T/ktx-classes.jar 'androidx/activity/OnBackPressedDispatcherKt*' -d $T/classes

rm -rf $T/r-new && mkdir -p $T/r-new
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets -I $FRAMEWORK \
    -J $T/r-new --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F $T/resources.ap_

# ColorStateListItem gains android:lStar (0x01010647) at its sorted place, third; only R files
# whose text changed are written, so that javac need not compile everything again
python3 - $T/r-new $T/generated-sources/r <<'PY'
import pathlib, re, sys
new, out = pathlib.Path(sys.argv[1]), pathlib.Path(sys.argv[2])
def shift(k):
    n = int(k.group(2))
    return k.group(1) + str(n + 1 if n >= 2 else n)
for f in new.rglob('R.java'):
    s = f.read_text()
    m = re.search(r'(public static final int\[\] ColorStateListItem = \{\s*)([^}]*)\}', s)
    if m:
        ids = [x.strip() for x in m.group(2).split(',') if x.strip()]
        ids.insert(2, '0x01010647')
        s = s[:m.start(2)] + ', '.join(ids) + '\n        ' + s[m.end(2):]
        s = re.sub(r'(public static final int ColorStateListItem_\w+ = )(\d+)', shift, s)
        s = s.replace('public static final int ColorStateListItem_alpha',
                      'public static final int ColorStateListItem_android_lStar = 2;\n        public static final int ColorStateListItem_alpha', 1)
    target = out / f.relative_to(new)
    if not target.exists() or target.read_text() != s:
        target.parent.mkdir(parents=True, exist_ok=True)
        target.write_text(s)
PY

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ir.obrimex.radkituniversal
PROPS
