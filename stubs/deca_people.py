"""Stand-in for the drivers of a DeCa Viajeros company (drivers.php under fleet-portal.example
/deca/api/, read by DecaApiClient.drivers, addDriver, updateDriver, setDriverActive and
regenerateDriverInvite). A driver is a membership of the company with role "driver": added by a
member of the company with name, DNI and e-mail, it waits for its invitation link to be opened
(no account yet); blocking and unblocking suspend or restore its access to this company only. A new
e-mail waits as pending_email until the driver activates the new link. Clients, vehicles and driver
records (licence, CAP, card expiry) travel inside the desktop_ops.php snapshot."""
import re
import secrets
from datetime import datetime, timedelta, timezone

from accounts import CAPABILITIES
from server import ApiError, now, ok, route, subscription

INVITE_DAYS = 7


def valid_email(email):
    return re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email) is not None


def driver_json(db, m):
    account = db.get("accounts", m["account_id"]) if m.get("account_id") else None
    return {"membership_id": m["id"], "driver_name": m.get("driver_name", ""), "dni": m.get("dni", ""),
            "email": m.get("email", ""), "active": bool(m.get("active")), "access_ready": account is not None,
            "invite_expires_at": m.get("invite_expires_at", ""), "pending_email": m.get("pending_email", "")}


def issue_invite(m):
    m["invite_token"] = secrets.token_urlsafe(24)
    expires = datetime.now(timezone.utc).replace(microsecond=0) + timedelta(days=INVITE_DAYS)
    m["invite_expires_at"] = expires.isoformat().replace("+00:00", "Z")
    return "https://fleet-portal.example/deca/activar.php?token=" + m["invite_token"]


def company_driver(req, company_id):
    m = req.db.get("memberships", req.int("membership_id"))
    if m is None or m.get("role") != "driver" or m.get("company_id") != company_id:
        raise ApiError(404, "driver_not_found", "Ese conductor no pertenece a esta empresa.")
    return m


def driver_fields(req):
    name, dni, email = req.text("driver_name"), req.text("dni").upper(), req.text("driver_email").lower()
    if not name:
        raise ApiError(422, "missing_name", "Indica el nombre del conductor.")
    if not dni:
        raise ApiError(422, "missing_dni", "Indica el DNI del conductor.")
    return name, dni, email


@route("deca", "GET", "drivers.php")
def list_drivers(req):
    company_id = req.member()["company_id"]
    drivers = [driver_json(req.db, m) for m in req.db.rows("memberships", company_id=company_id, role="driver")]
    drivers.sort(key=lambda d: d["driver_name"].lower())
    return ok(drivers=drivers, driver_email_change_supported=True)


@route("deca", "POST", "drivers.php")
def driver_action(req):
    company_id = req.member()["company_id"]
    if "drivers_manage" not in CAPABILITIES[subscription(req.db, company_id)["tier"]]:
        raise ApiError(403, "subscription_required", "Activa la suscripción de la empresa para gestionar conductores.")
    action = req.text("action")
    if action == "add":
        name, dni, email = driver_fields(req)
        if not valid_email(email):
            raise ApiError(422, "invalid_email", "El correo del conductor no es válido.")
        taken = [m for m in req.db.rows("memberships", company_id=company_id, role="driver")
                 if m.get("dni") == dni or m.get("email") == email]
        if taken:
            raise ApiError(409, "driver_exists", "Ya hay un conductor con ese DNI o correo en esta empresa.")
        # An account that already exists with this e-mail (a driver of another company) is linked.
        account = req.db.first("accounts", email=email)
        m = req.db.insert("memberships", {"company_id": company_id, "account_id": account["id"] if account else None,
                                          "role": "driver", "driver_name": name, "dni": dni, "email": email,
                                          "active": True, "pending_email": "", "created_at": now()})
        link = None if account else issue_invite(m)
        message = "Conductor añadido." + (" Comparte su enlace de activación." if link else " Ya tenía cuenta: queda vinculado.")
        return ok(message=message, invite_url=link, driver=driver_json(req.db, m))
    m = company_driver(req, company_id)
    if action == "update":
        name, dni, email = driver_fields(req)
        m["driver_name"], m["dni"] = name, dni
        link = None
        if "driver_email" in req.json and email != m.get("email"):
            if not valid_email(email):
                raise ApiError(422, "invalid_email", "El correo del conductor no es válido.")
            m["pending_email"] = email
            link = issue_invite(m)
        return ok(message="Conductor actualizado.", invite_url=link, driver=driver_json(req.db, m))
    if action in ("block", "unblock"):
        m["active"] = action == "unblock"
        return ok(message="Conductor activado." if m["active"] else "Acceso del conductor bloqueado en esta empresa.",
                  driver=driver_json(req.db, m))
    if action == "regenerate_invite":
        if not m.get("active"):
            raise ApiError(409, "driver_blocked", "Activa al conductor antes de generar su acceso.")
        if m.get("account_id") and not m.get("pending_email"):
            raise ApiError(409, "access_ready", "El conductor ya tiene acceso activo.")
        return ok(message="Nuevo enlace de acceso generado.", invite_url=issue_invite(m), driver=driver_json(req.db, m))
    raise ApiError(422, "invalid_action", "Acción de conductor no admitida.")
