#!/bin/sh
# Starts the stand-in servers (stubs/server.py) on https://127.0.0.1:443 for every host the program
# names, keeping their data in stubs/.run/data.json. Certificate, trust store, JVM hosts file and the
# JVM flags (stubs/.run/jvm.args) are made in stubs/.run/. Extra arguments go to server.py.
cd "$(dirname "$0")/.." || exit 1
mkdir -p stubs/.run
exec python3 stubs/server.py --dir stubs/.run --address 127.0.0.1 --data stubs/.run/data.json "$@"
