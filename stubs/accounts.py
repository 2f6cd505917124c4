"""Stand-in for signing in and starting, on both backends of the program: DeCa Viajeros
(fleet-portal.example /deca/api/ and its fiscal test bases) and DeCa Mercancías
(transport-portal.example and transport.example /decatruck/api/).

register, login, me, legal, logout, password_reset_request, desktop_version, desktop_heartbeat and
fiscal_test_environment. Accounts, companies, memberships (owner or driver) and session tokens are
kept in the backend's Db; company_json() is the company as me/login report it, and endpoint modules
add their own fields (defaults, suggestions...) through COMPANY_EXTRAS.
"""
import re
import secrets
from datetime import datetime, timedelta, timezone

from server import ApiError, check_password, hash_password, now, ok, route, subscription

LEGAL_VERSION = "2026-01"
CAPABILITIES = {
    "none": {"documents_read"},
    "deca_only": {"documents_read", "documents_create", "drivers_manage", "document_resources_manage"},
    "full": {"documents_read", "documents_create", "drivers_manage", "document_resources_manage", "erp"},
}
# Functions (db, company, membership, out) that add a module's fields to company_json's `out`.
COMPANY_EXTRAS = []


def company_json(db, membership):
    company = db.get("companies", membership["company_id"])
    sub = subscription(db, company["id"])
    out = {
        "company_id": company["id"],
        "membership_id": membership["id"],
        "role": membership["role"],
        "legal_name": company["legal_name"],
        "tax_id": company["tax_id"],
        "driver_name": membership.get("driver_name", ""),
        "dni": membership.get("dni", ""),
        "subscription_status": sub["status"],
        "subscription_active": sub["active"],
        "legal_ok": company.get("legal_version") == LEGAL_VERSION,
        "subscription_tier": sub["tier"],
        "access_version": 1,
        "capabilities": {name: name in CAPABILITIES[sub["tier"]] for name in CAPABILITIES["full"]},
        "defaults": {},
        "suggestions": {},
    }
    if db.kind == "truck":
        for key in ("company_address", "company_city", "company_postal_code", "transport_authorization"):
            out[key] = company.get(key, "")
        out["driver_phone"] = membership.get("phone", "")
    for extra in COMPANY_EXTRAS:
        extra(db, company, membership, out)
    return out


def session_reply(db, account, token=None, **fields):
    memberships = db.rows("memberships", account_id=account["id"], active=True)
    reply = ok(account={"id": account["id"], "email": account["email"], "full_name": account["full_name"]},
               companies=[company_json(db, m) for m in memberships], **fields)
    if token:
        reply["token"] = token
    return reply


def open_session(req, account):
    token = secrets.token_urlsafe(32)
    req.db.table("tokens")[token] = {"account_id": account["id"], "device_label": req.text("device_label"),
                                     "created_at": now(), "last_used_at": now()}
    return token


def valid_email(email):
    return re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email) is not None


@route(("deca", "truck"), "POST", "register.php")
def register(req):
    owner, name, tax_id = req.text("owner_name"), req.text("company_name"), req.text("tax_id").upper()
    email, password = req.text("email").lower(), req.json.get("password") or ""
    consent = req.json.get("accept_legal" if req.db.kind == "truck" else "accept_terms")
    if consent is not True:
        raise ApiError(422, "terms_required", "Debes aceptar las condiciones para registrarte.")
    if not owner or not name:
        raise ApiError(422, "missing_fields", "Indica tu nombre y el nombre de la empresa.")
    if not re.fullmatch(r"[A-Z0-9]{9}", tax_id):
        raise ApiError(422, "invalid_tax_id", "El CIF/NIF debe tener 9 letras o cifras.")
    if not valid_email(email):
        raise ApiError(422, "invalid_email", "El correo electrónico no es válido.")
    if len(password) < 8:
        raise ApiError(422, "weak_password", "La contraseña debe tener al menos 8 caracteres.")
    if req.db.first("accounts", email=email):
        raise ApiError(409, "email_taken", "Ya existe una cuenta con ese correo. Inicia sesión.")
    if req.db.first("companies", tax_id=tax_id):
        raise ApiError(409, "company_exists", "Esa empresa ya está registrada. Pide acceso a su titular.")
    account = req.db.insert("accounts", {"email": email, "full_name": owner, "password": hash_password(password),
                                         "terms_accepted_at": now(), "created_at": now()})
    company = req.db.insert("companies", {"legal_name": name, "tax_id": tax_id, "owner_account_id": account["id"],
                                          "created_at": now()})
    req.db.insert("memberships", {"company_id": company["id"], "account_id": account["id"], "role": "owner",
                                  "driver_name": owner, "dni": "", "email": email, "active": True,
                                  "created_at": now()})
    return session_reply(req.db, account, open_session(req, account))


@route(("deca", "truck"), "POST", "login.php")
def login(req):
    account = req.db.first("accounts", email=req.text("email").lower())
    if account is None or not check_password(req.json.get("password") or "", account["password"]):
        raise ApiError(401, "invalid_credentials", "Correo o contraseña incorrectos.")
    return session_reply(req.db, account, open_session(req, account))


@route(("deca", "truck"), "GET", "me.php")
def me(req):
    return session_reply(req.db, req.account())


@route(("deca", "truck"), "POST", "legal.php")
def legal(req):
    membership = req.member(owner=True)
    if req.json.get("accept") is not True:
        raise ApiError(422, "accept_required", "Marca que has leído y aceptas las condiciones.")
    company = req.db.get("companies", membership["company_id"])
    company.update(legal_version=LEGAL_VERSION, legal_accepted_at=now(),
                   legal_accepted_by=membership["account_id"], legal_platform=req.text("client_platform"))
    return ok(message="Condiciones vigentes aceptadas correctamente.", company=company_json(req.db, membership))


@route(("deca", "truck"), "POST", "logout.php")
def logout(req):
    req.account()
    req.db.table("tokens").pop(req.token(), None)
    return ok(message="Sesión cerrada.")


@route("deca", "POST", "password_reset_request.php")
def password_reset_request(req):
    email = req.text("email").lower()
    if not valid_email(email):
        raise ApiError(422, "invalid_email", "El correo electrónico no es válido.")
    account = req.db.first("accounts", email=email)
    if account is not None:
        expires = datetime.now(timezone.utc) + timedelta(hours=1)
        req.db.insert("password_resets", {"account_id": account["id"], "code": secrets.token_urlsafe(24),
                                          "requested_at": now(), "expires_at": expires.isoformat()})
    return ok(message="Si el correo corresponde a una cuenta, recibirás un enlace para cambiar la contraseña.")


def release_json(db, build):
    """The published desktop release (db "desktop_release", placed in the data file) as seen by
    an installation of `build`, or None when none is published."""
    release = db.data.get("desktop_release")
    if not release or not release.get("published", True):
        return None
    available = int(release.get("build", 0)) > build
    return {
        "version": release.get("version", ""), "build": int(release.get("build", 0)),
        "min_build": int(release.get("min_build", 0)), "download_url": release.get("download_url", ""),
        "sha256": release.get("sha256", ""), "notes": release.get("notes", ""),
        "force_update": available and bool(release.get("force_update")),
        "update_available": available, "update_required": build < int(release.get("min_build", 0)),
    }


def seen(req, install_id, version, build, **fields):
    if install_id:
        installations = req.db.table("installations")
        record = installations.setdefault(install_id, {"install_id": install_id, "first_seen_at": now()})
        record.update(app_version=version, build=build, last_seen_at=now(), **fields)


@route("deca", "GET", "desktop_version.php")
def desktop_version(req):
    build = req.int("build")
    seen(req, req.text("install_id"), req.text("version"), build)
    release = release_json(req.db, build)
    return ok(published=True, release=release) if release else ok(published=False)


@route("deca", "POST", "desktop_heartbeat.php")
def desktop_heartbeat(req):
    membership = req.member()
    build = req.int("build_number")
    seen(req, req.text("install_id"), req.text("app_version"), build, company_id=membership["company_id"],
         account_id=membership["account_id"], os_name=req.text("os_name"), os_version=req.text("os_version"),
         device_label=req.text("device_label"))
    release = release_json(req.db, build)
    return ok(release=release) if release else ok()


@route("deca", "GET", "fiscal_test_environment.php")
def fiscal_test_environment(req):
    if not req.mount.environment:
        raise ApiError(404, "not_found", "Este servidor no es un entorno de pruebas fiscales.")
    return ok(environment=req.mount.environment)
