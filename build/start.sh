#!/usr/bin/env bash
# Starts the app under Robolectric (stubs/services/java/ir/obrimex/stubs/StartApp.java) with the
# stand-ins running, inside the sandbox, and saves target/screenshot.png. Robolectric's native
# graphics, which draw the screen, ship for Linux x86_64 only: elsewhere the app starts in the
# legacy graphics mode and the picture stays blank.
set -euo pipefail
cd "$(dirname "$0")/.."
mode=LEGACY
[ "$(uname -m)" = x86_64 ] && mode=NATIVE
exec bash build/test.sh test -Dtest=StartApp -Drobolectric.graphicsMode=$mode
