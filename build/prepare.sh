#!/usr/bin/env bash
# Runs in generate-sources: puts the classes of the AARs that Maven resolved (listed by
# maven-dependency-plugin:build-classpath) into the class folders, and makes R and the
# resource package with Debian's aapt from the app's res first, then each AAR's res.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/android
mkdir -p "$work/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

list() { tr ':' '\n' < "$1" | sed '/^$/d' | sort -u; }

# Unpacks one AAR once, then its classes.jar and libs/*.jar into the given class folder.
unpack() {
    local aar=$1 classes=$2 dir jar
    dir=$work/aar/$(echo "$aar" | awk -F/ '{print $(NF-3) "_" $(NF-2) "_" $(NF-1)}')
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        touch "$dir/.done"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        # 11: nothing left to extract once META-INF is left out.
        unzip -qo "$jar" -x 'META-INF/*' -d "$classes" || [ $? -eq 11 ]
    done
    echo "$dir"
}

runtime=$(list "$target/aar-runtime.txt")
res_args=() packages=()
for aar in $runtime; do
    dir=$(unpack "$aar" "$target/classes")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in $(comm -13 <(echo "$runtime") <(list "$target/aar-test.txt")); do
    unpack "$aar" "$target/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$work/resources.ap_" --extra-packages "$extra"
