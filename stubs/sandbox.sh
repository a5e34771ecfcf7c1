#!/bin/bash
# Sandbox for running the app and its stand-ins (not part of the app): runs CMD... inside a fresh
# network namespace that has only loopback, so no packet can leave this machine.
#
#   bash stubs/sandbox.sh CMD...
#
# Before CMD it
#  - makes (once) under target/stubs/: a self-signed CA, a server certificate for every host name
#    the app and the stand-ins use, the JVM trust store (truststore.p12) and the HTTPS key store
#    (server.p12); and (every run) the hosts file and the broker's config and password file;
#  - inside the namespace: brings lo up, routes the limited broadcast 255.255.255.255 to lo (so the
#    app's discovery reaches the board stand-in's 0.0.0.0:56792 listener) and puts 192.168.4.1 on lo;
#  - starts mosquitto with TLS on 127.0.0.1:22199 and stops it when CMD ends;
#  - exports STUBS_JVM_ARGS (hosts file, trust store, stubs.dir) for the JVM that runs the app.
# Needs root (unshare -n) and the apt packages mosquitto, openssl, iproute2 and a JDK (keytool).
# Extra MQTT users: STUBS_MQTT_USERS="user:pass user2:pass2"; extra host names (pointed at
# 127.0.0.1): STUBS_EXTRA_HOSTS="a.example b.example".
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
OUT="$ROOT/target/stubs"

if [ "${STUBS_IN_NAMESPACE:-}" != "1" ]; then
    if [ $# -eq 0 ]; then
        echo "usage: bash stubs/sandbox.sh CMD..." >&2
        exit 2
    fi
    exec unshare -n env STUBS_IN_NAMESPACE=1 bash "${BASH_SOURCE[0]}" "$@"
fi

mkdir -p "$OUT"
PASS=changeit

# Host names served on 127.0.0.1: web services, brokers, and the boards' fqdns
# (b1..b16.device-cloud.example, the names BoardConfig gives boards by default).
HOSTS="localhost backend.example otp.example push.example mqtt-broker.example s1.mqtt-broker.example
s1.server.example s1.devices.example device-cloud.example"
for i in $(seq 1 16); do HOSTS="$HOSTS b$i.device-cloud.example"; done
HOSTS="$HOSTS ${STUBS_EXTRA_HOSTS:-}"

# --- certificates (idempotent) ---------------------------------------------------------------
# (made again when the host names change, e.g. with STUBS_EXTRA_HOSTS)
NAMES="$(echo $HOSTS)"
if [ ! -f "$OUT/server.p12" ] || [ ! -f "$OUT/truststore.p12" ] \
        || [ "$(cat "$OUT/server.names" 2>/dev/null)" != "$NAMES" ]; then
    rm -f "$OUT"/ca.* "$OUT"/server.* "$OUT/truststore.p12"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Stubs Test CA" \
        -keyout "$OUT/ca.key" -out "$OUT/ca.crt" \
        -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
        2>/dev/null
    SAN="DNS:*.device-cloud.example,IP:127.0.0.1"
    for h in $HOSTS; do SAN="$SAN,DNS:$h"; done
    openssl req -newkey rsa:2048 -nodes -subj "/CN=backend.example" \
        -keyout "$OUT/server.key" -out "$OUT/server.csr" 2>/dev/null
    printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nkeyUsage=digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n' \
        "$SAN" > "$OUT/server.ext"
    openssl x509 -req -in "$OUT/server.csr" -CA "$OUT/ca.crt" -CAkey "$OUT/ca.key" -CAcreateserial \
        -days 3650 -sha256 -extfile "$OUT/server.ext" -out "$OUT/server.crt" 2>/dev/null
    cat "$OUT/server.crt" "$OUT/ca.crt" > "$OUT/server.chain.crt"
    openssl pkcs12 -export -name server -inkey "$OUT/server.key" -in "$OUT/server.chain.crt" \
        -out "$OUT/server.p12" -passout pass:$PASS
    keytool -importcert -noprompt -alias stubs-ca -file "$OUT/ca.crt" \
        -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass $PASS >/dev/null 2>&1
    echo "$NAMES" > "$OUT/server.names"
fi

# --- hosts file for the JVM (jdk.net.hosts.file) ----------------------------------------------
{
    for h in $HOSTS; do echo "127.0.0.1 $h"; done
    # InetAddress.getLocalHost() looks up this machine's own name
    echo "127.0.0.1 $(hostname)"
} > "$OUT/hosts"

# --- broker: config and password file ---------------------------------------------------------
# Users 200001..200016 with passwords 300001..300016 are the defaults BoardConfig gives boards
# 1..16 (the app logs in with the user and password a board advertises).
: > "$OUT/mosquitto.passwd"
chmod 600 "$OUT/mosquitto.passwd"
USERS=""
for i in $(seq 1 16); do USERS="$USERS $(printf '2000%02d:3000%02d' "$i" "$i")"; done
USERS="$USERS ${STUBS_MQTT_USERS:-}"
for up in $USERS; do
    mosquitto_passwd -b "$OUT/mosquitto.passwd" "${up%%:*}" "${up#*:}"
done
cat > "$OUT/mosquitto.conf" <<EOF
user root
per_listener_settings false
allow_anonymous false
password_file $OUT/mosquitto.passwd
persistence false
log_dest file $OUT/mosquitto.log
log_type error
log_type warning
log_type notice
pid_file $OUT/mosquitto.pid
listener 22199 127.0.0.1
cafile $OUT/ca.crt
certfile $OUT/server.crt
keyfile $OUT/server.key
EOF

# --- network inside the namespace -------------------------------------------------------------
ip link set lo up
ip route replace 255.255.255.255/32 dev lo src 127.0.0.1
ip addr add 192.168.4.1/32 dev lo 2>/dev/null || true

# --- broker -----------------------------------------------------------------------------------
: > "$OUT/mosquitto.log"
mosquitto -c "$OUT/mosquitto.conf" 2>>"$OUT/mosquitto.log" &
MOSQ_PID=$!
cleanup() {
    kill "$MOSQ_PID" 2>/dev/null || true
    wait "$MOSQ_PID" 2>/dev/null || true
}
trap cleanup EXIT
for _ in $(seq 1 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/22199) 2>/dev/null; then break; fi
    if ! kill -0 "$MOSQ_PID" 2>/dev/null; then
        echo "mosquitto did not start:" >&2; cat "$OUT/mosquitto.log" >&2; exit 1
    fi
    sleep 0.1
done

export STUBS_DIR="$OUT"
export STUBS_JVM_ARGS="-Djdk.net.hosts.file=$OUT/hosts -Djavax.net.ssl.trustStore=$OUT/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASS -Djavax.net.ssl.trustStoreType=PKCS12 -Dstubs.dir=$OUT"

set +e
"$@"
rc=$?
exit $rc
