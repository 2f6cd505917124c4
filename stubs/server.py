#!/usr/bin/env python3
"""Stand-in for the outside servers that the program talks to (not the real services).

One HTTPS server on port 443 of a loopback address serves every host that the program names:
its backends (fleet-portal.example, transport-portal.example, transport.example), the seasonal
icon (seasonal.example), support.example, marketplace.example, the map tiles
(tile.openstreetmap.org), street lookup (photon.komoot.io) and geocoding/route km
(api.stadiamaps.com). It routes by Host header and path prefix (MOUNTS) to the handlers that the
endpoint modules beside this file (stubs/*.py) register with @route. Data lives in memory, one Db
per backend, optionally loaded from and saved to a JSON data file (--data).

Before serving it makes, in --dir: a certificate for all those hosts (cert.pem/key.pem), a trust
store holding it (truststore.p12), a hosts file for the JVM (hosts: every host -> --address), the
stand-in card reader (card-reader.jar, from CardReaderStandIn.java) and jvm.args, the JVM flags that
point the program at this server and that reader without changing any check in the code.
Start: stubs/run.sh (see stubs/README.md).
"""
import argparse
import glob
import hashlib
import importlib
import importlib.util
import json
import os
import re
import secrets
import shutil
import socket
import ssl
import subprocess
import sys
import tempfile
import threading
import traceback
import zipfile
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
STORE_PASSWORD = "changeit"


class Mount:
    """Requests to `host` whose path starts with `prefix` go to the routes of `api`, on Db `db`.
    `environment` is sent back in X-RentaTec-Environment (the fiscal test bases)."""

    def __init__(self, host, prefix, api, db=None, environment=None):
        self.host, self.prefix, self.api, self.db, self.environment = host, prefix, api, db, environment


FISCAL = "fiscal-preproduction-isolated"
FACE = "fiscal-face-preproduction-isolated"
MOUNTS = [
    Mount("fleet-portal.example", "/deca/api/", "deca", "deca"),
    Mount("fleet-portal.example", "/api/", "root", "deca"),
    Mount("fleet-portal.example", "/fiscal-pruebas/deca/api/", "deca", "deca-fiscal", FISCAL),
    Mount("fleet-portal.example", "/fiscal-pruebas/api/", "root", "deca-fiscal", FISCAL),
    Mount("fleet-portal.example", "/fiscal-face-pruebas/deca/api/", "deca", "deca-face", FACE),
    Mount("fleet-portal.example", "/fiscal-face-pruebas/api/", "root", "deca-face", FACE),
    Mount("transport-portal.example", "/decatruck/api/", "truck", "truck"),
    Mount("transport.example", "/decatruck/api/", "truck", "truck"),
    Mount("seasonal.example", "/", "seasonal"),
    Mount("support.example", "/", "support", "deca"),
    Mount("marketplace.example", "/", "marketplace", "marketplace"),
    Mount("tile.openstreetmap.org", "/", "tiles"),
    Mount("photon.komoot.io", "/", "photon"),
    Mount("api.stadiamaps.com", "/", "stadia"),
]

ROUTES = {}      # (api, method, path) -> handler
PATTERNS = []    # (api, method, compiled regex, handler)
LOCK = threading.RLock()
DBS = {}
DATA_FILE = None


def route(api, method, path):
    """Registers a handler for `method` on `path` (the part after the mount's prefix, without the
    query; a compiled regex matches the whole path) of every mount of `api`. The handler takes a
    Request and returns a dict (sent as JSON, 200), a Raw, or raises ApiError."""

    def register(handler):
        for one in ([api] if isinstance(api, str) else api):
            if isinstance(path, re.Pattern):
                PATTERNS.append((one, method, path, handler))
            else:
                ROUTES[(one, method, path)] = handler
        return handler

    return register


class ApiError(Exception):
    """An error reply: {"ok": false, "code": ..., "message": ...} with the given HTTP status."""

    def __init__(self, status, code, message, **extra):
        super().__init__(message)
        self.status, self.body = status, dict(ok=False, code=code, message=message, **extra)


class Raw:
    """A non-JSON reply (PDF, image, HTML...)."""

    def __init__(self, body, content_type, status=200, headers=None):
        self.body = body if isinstance(body, bytes) else body.encode("utf-8")
        self.content_type, self.status, self.headers = content_type, status, headers or {}


def ok(**fields):
    return dict(ok=True, **fields)


def now():
    return datetime.now(timezone.utc).replace(microsecond=0).isoformat().replace("+00:00", "Z")


def new_revision():
    return secrets.token_hex(12)


def hash_password(password, salt=None):
    salt = salt or secrets.token_hex(16)
    digest = hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), bytes.fromhex(salt), 60_000).hex()
    return salt + "$" + digest


def check_password(password, stored):
    salt = stored.split("$", 1)[0]
    return secrets.compare_digest(hash_password(password, salt), stored)


class Db:
    """One backend's data: named tables of records keyed by id (as text), with a sequence per
    table. `paid` (company id -> tier) is never saved: only test code fills it."""

    def __init__(self, name, data=None):
        self.name, self.data, self.paid = name, data if data is not None else {}, {}
        self.kind = "truck" if name == "truck" else name.split("-")[0]

    def table(self, name):
        return self.data.setdefault(name, {})

    def insert(self, table, record):
        seq = self.data.setdefault("seq", {})
        seq[table] = seq.get(table, 0) + 1
        record["id"] = seq[table]
        self.table(table)[str(record["id"])] = record
        return record

    def get(self, table, record_id):
        return self.table(table).get(str(record_id))

    def delete(self, table, record_id):
        return self.table(table).pop(str(record_id), None)

    def rows(self, table, **match):
        found = [r for r in self.table(table).values() if all(r.get(k) == v for k, v in match.items())]
        return sorted(found, key=lambda r: r.get("id", 0))

    def first(self, table, **match):
        found = self.rows(table, **match)
        return found[0] if found else None


def db(name):
    if name not in DBS:
        DBS[name] = Db(name)
    return DBS[name]


def subscription(database, company_id):
    """The company's subscription as billing knows it: unpaid unless a test marked it paid."""
    tier = database.paid.get(int(company_id))
    return {"active": tier is not None, "tier": tier or "none", "status": "active" if tier else "inactive"}


def paid_member(req, company_id=None, owner=False):
    """The caller's membership (see Request.member) of a company with an active subscription, or 402."""
    member = req.member(company_id, owner=owner)
    if not subscription(req.db, member["company_id"])["active"]:
        raise ApiError(402, "subscription_required", "La empresa no tiene una suscripción activa.")
    return member


def load(path):
    global DATA_FILE
    DATA_FILE = path
    if path and os.path.exists(path):
        with open(path, encoding="utf-8") as f:
            for name, data in json.load(f).get("dbs", {}).items():
                DBS[name] = Db(name, data)


def save():
    if not DATA_FILE:
        return
    tmp = DATA_FILE + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump({"dbs": {name: d.data for name, d in DBS.items()}}, f, ensure_ascii=False, indent=1)
    os.replace(tmp, DATA_FILE)


class Request:
    def __init__(self, handler, mount, url, body):
        self.handler, self.mount, self.body = handler, mount, body
        self.method, self.headers = handler.command, handler.headers
        self.path = url.path[len(mount.prefix):]
        self.query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.db = db(mount.db) if mount.db else None
        self.match = None
        self._json = None

    @property
    def json(self):
        if self._json is None:
            try:
                self._json = json.loads(self.body.decode("utf-8")) if self.body.strip() else {}
            except ValueError:
                raise ApiError(400, "invalid_json", "El cuerpo de la petición no es JSON válido.")
            if not isinstance(self._json, dict):
                raise ApiError(400, "invalid_json", "El cuerpo de la petición debe ser un objeto JSON.")
        return self._json

    def value(self, name, default=None):
        """A field of the JSON body, else of the query string."""
        if self.method != "GET" and name in self.json:
            return self.json[name]
        return self.query.get(name, default)

    def text(self, name, default=""):
        value = self.value(name, default)
        return default if value is None else str(value).strip()

    def int(self, name, default=0):
        value = self.value(name, default)
        try:
            return int(value)
        except (TypeError, ValueError):
            raise ApiError(422, "invalid_" + name, "El campo %s no es un número válido." % name)

    def token(self):
        token = self.headers.get("X-DeCA-Token") or self.headers.get("X-DeCATruck-Token") or ""
        auth = self.headers.get("Authorization") or ""
        if not token and auth.startswith("Bearer "):
            token = auth[7:]
        return token.strip()

    def account(self):
        """The signed-in account of the token sent, or 401."""
        token = self.token()
        session = self.db.table("tokens").get(token) if token else None
        account = self.db.get("accounts", session["account_id"]) if session else None
        if account is None:
            raise ApiError(401, "unauthorized", "La sesión ha caducado. Vuelve a iniciar sesión.")
        session["last_used_at"] = now()
        return account

    def member(self, company_id=None, owner=False):
        """The signed-in account's active membership of the company (company_id of the request
        when not given), or 403; with owner=True only the company's owner passes."""
        account = self.account()
        company_id = self.int("company_id") if company_id is None else int(company_id)
        membership = self.db.first("memberships", account_id=account["id"], company_id=company_id, active=True)
        if membership is None:
            raise ApiError(403, "forbidden", "No tienes acceso a esta empresa.")
        if owner and membership["role"] != "owner":
            raise ApiError(403, "owner_required", "Solo el titular de la empresa puede hacer esto.")
        return membership


def find_mount(host, path):
    found = [m for m in MOUNTS if m.host == host and path.startswith(m.prefix)]
    return max(found, key=lambda m: len(m.prefix)) if found else None


def find_route(req):
    handler = ROUTES.get((req.mount.api, req.method, req.path))
    if handler:
        return handler
    for api, method, pattern, candidate in PATTERNS:
        match = pattern.fullmatch(req.path) if api == req.mount.api and method == req.method else None
        if match:
            req.match = match
            return candidate
    if any(a == req.mount.api and p == req.path for a, _, p in ROUTES):
        raise ApiError(405, "method_not_allowed", "Método no admitido.")
    raise ApiError(404, "not_found", "Este servidor de pruebas no tiene %s." % req.path)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 120

    def do_GET(self):
        url = urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        mount = find_mount(host, url.path)
        body = self.read_body()
        try:
            if mount is None:
                raise ApiError(404, "unknown_host", "Este servidor de pruebas no sirve %s%s." % (host, url.path))
            req = Request(self, mount, url, body)
            with LOCK:
                reply = find_route(req)(req)
                if self.command != "GET":
                    save()
        except ApiError as e:
            reply = e
        except Exception as e:
            traceback.print_exc()
            reply = ApiError(500, "server_error", "Error del servidor de pruebas: %s" % e)
        self.send(reply, mount)

    do_POST = do_PUT = do_PATCH = do_DELETE = do_GET

    def log_message(self, format, *args):
        host = self.headers.get("Host", "-") if getattr(self, "headers", None) else "-"
        sys.stderr.write("%s %s %s\n" % (self.log_date_time_string(), host, format % args))

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            parts = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return b"".join(parts)
                parts.append(self.rfile.read(size))
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def send(self, reply, mount):
        if isinstance(reply, ApiError):
            status, reply = reply.status, reply.body
        else:
            status = reply.status if isinstance(reply, Raw) else 200
        if isinstance(reply, Raw):
            body, content_type, headers = reply.body, reply.content_type, reply.headers
        else:
            body, content_type, headers = json.dumps(reply, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8", {}
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        if mount is not None and mount.environment:
            self.send_header("X-RentaTec-Environment", mount.environment)
        for name, value in headers.items():
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)


class TlsServer(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, address, context):
        self.context = context
        super().__init__((address, 443), Handler)

    def finish_request(self, request, client_address):
        # The TLS handshake runs here, in the connection's own thread.
        request.settimeout(30)
        try:
            request = self.context.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        try:
            self.RequestHandlerClass(request, client_address, self)
        finally:
            request.close()


def hosts():
    return sorted({m.host for m in MOUNTS})


def run(command):
    subprocess.run(command, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)


def make_certificate(folder, names):
    """A self-signed certificate for `names` (openssl, else keytool and KeyToPem.java) and a
    PKCS12 trust store that holds it. Made again when the names change."""
    cert, key, trust, listed = (os.path.join(folder, n) for n in ("cert.pem", "key.pem", "truststore.p12", "cert.names"))
    wanted = "\n".join(names)
    if os.path.exists(trust) and os.path.exists(key) and os.path.exists(listed) and open(listed).read() == wanted:
        return cert, key
    for path in (cert, key, trust):
        if os.path.exists(path):
            os.remove(path)
    if shutil.which("openssl"):
        run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-days", "3650",
             "-subj", "/CN=stand-in servers", "-keyout", key, "-out", cert,
             "-addext", "subjectAltName=" + ",".join("DNS:" + n for n in names)])
    else:
        keystore = os.path.join(folder, "server.p12")
        if os.path.exists(keystore):
            os.remove(keystore)
        store = ["-keystore", keystore, "-storetype", "PKCS12", "-storepass", STORE_PASSWORD]
        run(["keytool", "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
             "-dname", "CN=stand-in servers", "-ext", "SAN=" + ",".join("dns:" + n for n in names)] + store)
        run(["keytool", "-exportcert", "-rfc", "-alias", "stubs", "-file", cert] + store)
        run(["java", os.path.join(HERE, "KeyToPem.java"), keystore, STORE_PASSWORD, "stubs", key])
    run(["keytool", "-importcert", "-noprompt", "-alias", "stubs", "-file", cert,
         "-keystore", trust, "-storetype", "PKCS12", "-storepass", STORE_PASSWORD])
    with open(listed, "w") as f:
        f.write(wanted)
    return cert, key


def card_reader(folder):
    """The stand-in card reader (CardReaderStandIn.java) compiled into an agent jar for jvm.args;
    made again when the source is newer."""
    source, jar = os.path.join(HERE, "CardReaderStandIn.java"), os.path.join(folder, "card-reader.jar")
    if os.path.exists(jar) and os.path.getmtime(jar) >= os.path.getmtime(source):
        return jar
    with tempfile.TemporaryDirectory() as classes:
        run(["javac", "--add-modules", "java.smartcardio", "-d", classes, source])
        with zipfile.ZipFile(jar + ".part", "w") as z:
            z.writestr("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nPremain-Class: CardReaderStandIn\n")
            for name in sorted(os.listdir(classes)):
                z.write(os.path.join(classes, name), name)
    os.replace(jar + ".part", jar)
    return jar


def prepare(folder, address):
    """Certificate, trust store, JVM hosts file, card reader and jvm.args in `folder`; returns the TLS context."""
    folder = os.path.abspath(folder)
    os.makedirs(folder, exist_ok=True)
    cert, key = make_certificate(folder, hosts())
    lines = ["127.0.0.1 localhost", "127.0.0.1 " + socket.gethostname()] + ["%s %s" % (address, h) for h in hosts()]
    with open(os.path.join(folder, "hosts"), "w") as f:
        f.write("\n".join(lines) + "\n")
    with open(os.path.join(folder, "jvm.args"), "w") as f:
        f.write("-Djdk.net.hosts.file=%s\n-Djavax.net.ssl.trustStore=%s\n-Djavax.net.ssl.trustStorePassword=%s\n"
                "-Djavax.net.ssl.trustStoreType=PKCS12\n"
                # the Stadia stand-in (stadia.py) asks for a key and takes any value
                "-Drentatec.stadiaApiKey=stand-in\n"
                # the stand-in card reader holds a card while this file exists
                "-javaagent:%s\n-Dstubs.cardReader.card=%s\n" % (os.path.join(folder, "hosts"),
                                                                 os.path.join(folder, "truststore.p12"), STORE_PASSWORD,
                                                                 card_reader(folder), os.path.join(folder, "card.ddd")))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


def load_modules(extra):
    """Imports every endpoint module beside this file, then the --extra files (test code)."""
    sys.path.insert(0, HERE)
    for path in sorted(glob.glob(os.path.join(HERE, "*.py"))):
        name = os.path.splitext(os.path.basename(path))[0]
        if name != "server":
            importlib.import_module(name)
    for path in extra:
        spec = importlib.util.spec_from_file_location(os.path.splitext(os.path.basename(path))[0], path)
        spec.loader.exec_module(importlib.util.module_from_spec(spec))


def main():
    parser = argparse.ArgumentParser(description="Stand-in servers of the program, over TLS on port 443.")
    parser.add_argument("--dir", default=os.path.join(HERE, ".run"), help="where certificate, trust store, hosts file and jvm.args go")
    parser.add_argument("--address", default="127.0.0.1", help="loopback address to listen on (port 443)")
    parser.add_argument("--data", help="JSON data file: loaded at start when present, saved after each change")
    parser.add_argument("--extra", action="append", default=[], help="further endpoint module (test code)")
    args = parser.parse_args()
    load_modules(args.extra)
    load(args.data)
    context = prepare(args.dir, args.address)
    try:
        server = TlsServer(args.address, context)
    except OSError as e:
        print("cannot listen on %s:443: %s" % (args.address, e), file=sys.stderr, flush=True)
        sys.exit(3)
    print("stubs ready on https://%s:443 (JVM flags: %s)" % (args.address, os.path.join(os.path.abspath(args.dir), "jvm.args")), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    # Endpoint modules `import server`: let them share this module rather than load a second copy.
    sys.modules["server"] = sys.modules[__name__]
    main()
