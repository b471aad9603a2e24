#!/usr/bin/env bash
# The start command: ./run.sh [Activity] [key=value ...] [--as tutor|student|parent] [--close] [--downloaded] [--live id]
# Builds if needed, starts the backend stand-in on loopback and runs the screen under
# Robolectric (the launcher by default), printing each screen it reaches and saving the last
# one as target/screen.png. Extras: key=value (a String), key:int=1, key:long=1, key:bool=true.
# --close then closes the last screen and prints what it told the backend stand-in.
# --downloaded first leaves the device as earlier downloads would (video 201, document 203).
# --live id: the class's tutor (the stand-ins' far side) has gone live in live class id.
set -euo pipefail
cd "$(dirname "$0")"
activity=""; as=""; close=""; downloaded=""; live=""; extras=()
while [ $# -gt 0 ]; do
  case "$1" in
    --as) as="$2"; shift 2;;
    --close) close=true; shift;;
    --downloaded) downloaded=true; shift;;
    --live) live="$2"; shift 2;;
    *=*) extras+=("$1"); shift;;
    *) activity="$1"; shift;;
  esac
done
stamp=target/test-classes/co/valmera/app/Launcher.class
if [ ! -f "$stamp" ] || [ -n "$(find src stubs pom.xml tools -newer "$stamp" -type f | head -1)" ]; then
  mvn -B -q -ntp test-compile
fi
joined=$(IFS=';'; echo "${extras[*]:-}")
mvn -B -q -ntp surefire:test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlaunch.activity="$activity" -Dlaunch.as="$as" -Dlaunch.close="$close" -Dlaunch.downloaded="$downloaded" -Dlaunch.live="$live" -Dlaunch.extras="$joined" >/dev/null || true
cat target/screen.txt
