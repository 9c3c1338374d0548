#!/usr/bin/env bash
# Maven이 AAR을 클래스 경로에 넣지 못하므로 여기서 처리합니다. dependency:copy가 target/libs에 받아 둔 jar와
# AAR의 classes.jar를 target/classes(테스트용은 target/test-classes)에 풀고, AAR들의 res와 앱의 res로
# Debian의 aapt가 리소스 테이블(target/resources.ap_)과 라이브러리 패키지의 R 클래스를 만듭니다.
set -euo pipefail
t=target; gen=$t/generated-sources/r
rm -rf $t/aar $gen; mkdir -p $gen $t/aar $t/classes $t/test-classes
res=(); packages=()
for kind in main test; do
    out=$t/classes; if [ $kind = test ]; then out=$t/test-classes; fi
    for jar in $t/libs/$kind/*.jar; do unzip -qo $jar -d $out -x "*module-info.class"; done
    for aar in $t/libs/$kind/*.aar; do
        d=$t/aar/$(basename $aar .aar); unzip -qo $aar -d $d
        if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $out -x "*module-info.class"; fi
        if [ -d $d/res ]; then res+=(-S $d/res); fi
        if [ -s $d/R.txt ]; then packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
    done
done
# aapt 1이 읽지 못하는 두 가지: <id name="x"/> 태그와 API 31 속성 android:lStar
grep -rlZ '<id name=' $t/aar/*/res | xargs -0r sed -i 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g'
grep -rlZ '<attr name="android:lStar"/>' $t/aar/*/res | xargs -0r sed -i '/<attr name="android:lStar"\/>/d'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $gen -F $t/resources.ap_
# 앱의 R은 저장소에 있는 R.java를 그대로 씁니다.
rm $gen/com/example/myrunning/R.java
