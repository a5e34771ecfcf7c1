#!/usr/bin/env bash
# Builds the app and runs its tests (or, with arguments, the given Maven goals) inside the sandbox
# of stubs/sandbox.sh: a network namespace with only loopback, the MQTT broker and the stand-ins'
# certificates and host names. Maven takes what it needs from the registry first, outside it.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
bash stubs/sandbox.sh mvn -B -o "${@:-test}"
