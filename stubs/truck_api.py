"""Stand-in for the DeCa Mercancías backend's goods endpoints (TruckApiClient, /decatruck/api/ on
transport-portal.example and transport.example); not the real service.

drivers, vehicles, trailers (list; add, update, block, unblock; regenerate_invite for drivers),
documents (paged, newest first), create_document (a new goods DeCA or a new version of one),
document_resources (quick-add of a plate from the DeCA form) and document_pdf (the sheet's PDF that
pdf_url names). The company's form defaults and suggestions come from its DeCAs (COMPANY_EXTRAS).
Changes need the owner and, like the real service, an active subscription: billing answers unpaid,
so only a test that marks the company paid gets past it.
"""
import re
import secrets
from datetime import datetime, timedelta, timezone

import accounts
from server import ApiError, Raw, now, ok, route, subscription

PDF_BASE = "https://transport.example/decatruck/api/document_pdf.php"
SUGGESTED = ("contractual_shipper_name", "contractual_shipper_tax_id", "contractual_shipper_address", "origin",
             "destination", "goods_nature", "goods_quantity", "special_circulation_auth")
DEFAULTED = ("driver_membership_id", "vehicle_id", "trailer_id", "transport_scope") + SUGGESTED + ("observations",)


def paid_owner(req):
    """The owner's membership, refused until the conditions are accepted and while the company has
    no active subscription."""
    membership = req.member(owner=True)
    if req.db.get("companies", membership["company_id"]).get("legal_version") != accounts.LEGAL_VERSION:
        raise ApiError(403, "legal_required", "El titular debe aceptar antes las condiciones legales.")
    if not subscription(req.db, membership["company_id"])["active"]:
        raise ApiError(402, "subscription_required", "Activa la suscripción de la empresa para hacer cambios.")
    return membership


def plate(value):
    return re.sub(r"[\s-]+", "", str(value or "")).upper()


def driver_json(m):
    return {"membership_id": m["id"], "driver_name": m.get("driver_name", ""), "dni": m.get("dni", ""),
            "phone": m.get("phone", ""), "email": m.get("email", ""), "active": bool(m.get("active")),
            "access_ready": m.get("account_id") is not None, "invite_expires_at": m.get("invite_expires_at", "")}


def new_invite(m):
    m["invite_code"] = secrets.token_urlsafe(18)
    m["invite_expires_at"] = (datetime.now(timezone.utc) + timedelta(days=7)).replace(microsecond=0).isoformat()
    return "https://transport.example/decatruck/invite.php?code=" + m["invite_code"]


@route("truck", "GET", "drivers.php")
def drivers(req):
    membership = req.member(owner=True)
    rows = req.db.rows("memberships", company_id=membership["company_id"], role="driver")
    return ok(drivers=[driver_json(m) for m in rows])


@route("truck", "POST", "drivers.php")
def driver_action(req):
    company_id = paid_owner(req)["company_id"]
    action = req.text("action")
    if action == "add":
        name, email = req.text("driver_name"), req.text("driver_email").lower()
        if not name:
            raise ApiError(422, "missing_name", "Indica el nombre del camionero.")
        if not accounts.valid_email(email):
            raise ApiError(422, "invalid_email", "El correo electrónico no es válido.")
        if req.db.first("memberships", company_id=company_id, email=email):
            raise ApiError(409, "driver_exists", "Ya hay un camionero con ese correo en la empresa.")
        account = req.db.first("accounts", email=email)
        m = req.db.insert("memberships", {"company_id": company_id, "account_id": account["id"] if account else None,
                                          "role": "driver", "driver_name": name, "dni": "", "email": email,
                                          "active": True, "created_at": now()})
        url = new_invite(m) if account is None else ""
        return ok(message="Camionero añadido.", driver=driver_json(m), invite_url=url)
    m = req.db.get("memberships", req.int("membership_id"))
    if m is None or m["company_id"] != company_id or m["role"] != "driver":
        raise ApiError(404, "driver_not_found", "El camionero no existe en esta empresa.")
    if action == "update":
        if not req.text("driver_name"):
            raise ApiError(422, "missing_name", "Indica el nombre del camionero.")
        m["driver_name"] = req.text("driver_name")
        return ok(message="Camionero actualizado.", driver=driver_json(m))
    if action in ("block", "unblock"):
        m["active"] = action == "unblock"
        return ok(message="Camionero activado." if m["active"] else "Camionero bloqueado.", driver=driver_json(m))
    if action == "regenerate_invite":
        if m.get("account_id") is not None:
            raise ApiError(409, "access_ready", "Este camionero ya tiene acceso a la app.")
        return ok(message="Nueva invitación generada.", driver=driver_json(m), invite_url=new_invite(m))
    raise ApiError(422, "invalid_action", "Acción no reconocida.")


# table -> (reply key, plate field, other fields, name in messages)
RESOURCES = {
    "vehicles": ("vehicle", "tractor_plate", ("vehicle_type", "transport_authorization", "notes"), "vehículo"),
    "trailers": ("trailer", "trailer_plate", ("trailer_type", "notes"), "remolque"),
}


def resource_json(table, r):
    key, plate_field, fields, _ = RESOURCES[table]
    return dict({"id": r["id"], plate_field: r[plate_field], "active": r["active"]}, **{f: r.get(f, "") for f in fields})


def add_resource(req, table, company_id, values):
    key, plate_field, fields, name = RESOURCES[table]
    values[plate_field] = plate(values.get(plate_field))
    if not values[plate_field]:
        raise ApiError(422, "missing_plate", "Indica la matrícula del %s." % name)
    if req.db.first(table, company_id=company_id, **{plate_field: values[plate_field]}):
        raise ApiError(409, "plate_exists", "Ya hay un %s con esa matrícula." % name)
    return req.db.insert(table, dict(values, company_id=company_id, active=True, created_at=now()))


def resource_routes(table):
    key, plate_field, fields, name = RESOURCES[table]

    @route("truck", "GET", table + ".php")
    def listing(req):
        company_id = req.member(owner=True)["company_id"]
        return ok(**{table: [resource_json(table, r) for r in req.db.rows(table, company_id=company_id)]})

    @route("truck", "POST", table + ".php")
    def action(req):
        company_id = paid_owner(req)["company_id"]
        act = req.text("action")
        values = {f: req.text(f) for f in (plate_field,) + fields}
        if act == "add":
            r = add_resource(req, table, company_id, values)
            return ok(message="%s añadido." % name.capitalize(), **{key: resource_json(table, r)})
        r = req.db.get(table, req.int(key + "_id"))
        if r is None or r["company_id"] != company_id:
            raise ApiError(404, key + "_not_found", "El %s no existe en esta empresa." % name)
        if act == "update":
            values[plate_field] = plate(values[plate_field])
            if not values[plate_field]:
                raise ApiError(422, "missing_plate", "Indica la matrícula del %s." % name)
            other = req.db.first(table, company_id=company_id, **{plate_field: values[plate_field]})
            if other is not None and other["id"] != r["id"]:
                raise ApiError(409, "plate_exists", "Ya hay un %s con esa matrícula." % name)
            r.update(values, updated_at=now())
            return ok(message="%s actualizado." % name.capitalize(), **{key: resource_json(table, r)})
        if act in ("block", "unblock"):
            r["active"] = act == "unblock"
            state = "desbloqueado" if r["active"] else "bloqueado"
            return ok(message="%s %s." % (name.capitalize(), state), **{key: resource_json(table, r)})
        raise ApiError(422, "invalid_action", "Acción no reconocida.")


resource_routes("vehicles")
resource_routes("trailers")


@route("truck", "POST", "document_resources.php")
def document_resources(req):
    company_id = paid_owner(req)["company_id"]
    kind = req.text("kind")
    if kind not in ("vehicle", "trailer"):
        raise ApiError(422, "invalid_kind", "Tipo de recurso no reconocido.")
    table = kind + "s"
    plate_field = RESOURCES[table][1]
    existing = req.db.first(table, company_id=company_id, **{plate_field: plate(req.text("plate"))})
    if existing is None:
        values = {plate_field: req.text("plate")}
        if kind == "vehicle":
            values.update(vehicle_type=req.text("vehicle_type"), transport_authorization=req.text("transport_authorization"))
        existing = add_resource(req, table, company_id, values)
    return ok(message="Matrícula disponible.", **{kind: resource_json(table, existing)})


def document_json(d):
    out = {k: v for k, v in d.items() if k not in ("company_id", "pdf_code")}
    out["pdf_url"] = "%s?id=%d&code=%s" % (PDF_BASE, d["id"], d["pdf_code"])
    return out


@route("truck", "GET", "documents.php")
def documents(req):
    membership = req.member()
    limit, offset = min(max(req.int("limit", 100), 1), 200), max(req.int("offset", 0), 0)
    rows = req.db.rows("documents", company_id=membership["company_id"])
    driver = req.int("driver_membership_id", 0)
    if membership["role"] != "owner":
        driver = membership["id"]
    if driver > 0:
        rows = [d for d in rows if d["company_membership_id"] == driver]
    rows.sort(key=lambda d: d["id"], reverse=True)
    return ok(documents=[document_json(d) for d in rows[offset:offset + limit]])


@route("truck", "POST", "create_document.php")
def create_document(req):
    membership = paid_owner(req)
    company = req.db.get("companies", membership["company_id"])
    cid = company["id"]
    driver = req.db.get("memberships", req.int("driver_membership_id"))
    if driver is None or driver["company_id"] != cid or not driver["active"]:
        raise ApiError(422, "invalid_driver", "Elige un camionero activo de la empresa.")
    vehicle = req.db.get("vehicles", req.int("vehicle_id"))
    if vehicle is None or vehicle["company_id"] != cid or not vehicle["active"]:
        raise ApiError(422, "invalid_vehicle", "Elige un vehículo activo de la empresa.")
    trailer = None
    if req.int("trailer_id", 0) > 0:
        trailer = req.db.get("trailers", req.int("trailer_id"))
        if trailer is None or trailer["company_id"] != cid or not trailer["active"]:
            raise ApiError(422, "invalid_trailer", "Elige un remolque activo de la empresa.")
    if req.text("transport_scope") not in ("national", "international"):
        raise ApiError(422, "invalid_scope", "El ámbito debe ser nacional o internacional.")
    try:
        datetime.strptime(req.text("service_date"), "%Y-%m-%d")
    except ValueError:
        raise ApiError(422, "invalid_date", "La fecha del servicio debe tener el formato AAAA-MM-DD.")
    labels = {"contractual_shipper_name": "el cargador contractual", "contractual_shipper_tax_id": "el NIF del cargador",
              "origin": "el origen", "destination": "el destino", "goods_nature": "la naturaleza de la mercancía"}
    for field, label in labels.items():
        if not req.text(field):
            raise ApiError(422, "missing_" + field, "Falta %s." % label)
    version, replaced = 1, None
    if req.int("replaces_document_id", 0) > 0:
        replaced = req.db.get("documents", req.int("replaces_document_id"))
        if replaced is None or replaced["company_id"] != cid:
            raise ApiError(404, "document_not_found", "El DeCA que se rectifica no existe.")
        if not replaced["is_current"]:
            raise ApiError(409, "document_superseded", "Ese DeCA ya tiene una versión más nueva.")
        if not req.text("modification_reason"):
            raise ApiError(422, "missing_modification_reason", "Indica el motivo de la rectificación.")
        version = replaced["version"] + 1
    record = {field: req.text(field) for field in SUGGESTED + ("observations", "transport_scope", "service_date")}
    record.update(
        company_id=cid, company_membership_id=driver["id"], vehicle_id=vehicle["id"],
        trailer_id=trailer["id"] if trailer else 0, created_at=now(), updated_at=now(),
        service_time=datetime.now().strftime("%H:%M"), effective_carrier_name=company["legal_name"],
        effective_carrier_tax_id=company["tax_id"], tractor_plate=vehicle["tractor_plate"],
        trailer_plate=trailer["trailer_plate"] if trailer else "", driver_name=driver.get("driver_name", ""),
        driver_dni=driver.get("dni", ""), expedidor_name="", expedidor_address="", recipient_name="",
        recipient_address="", internal_reference="", special_regime="general", special_regime_reference="",
        modification_reason=req.text("modification_reason") if replaced else "", version=version,
        replaces_document_id=replaced["id"] if replaced else 0, superseded_by_id=0, is_current=True,
        pdf_code=secrets.token_urlsafe(18), app_version=req.int("app_version", 0),
        client_platform=req.text("client_platform"),
    )
    document = req.db.insert("documents", record)
    if replaced:
        replaced.update(is_current=False, superseded_by_id=document["id"], updated_at=now())
    return ok(message="DeCA generado.", document=document_json(document))


def pdf_text(text):
    return text.encode("latin-1", "replace").decode("latin-1").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")


def simple_pdf(lines):
    """A one-page PDF (Helvetica) with the given lines."""
    stream = "BT /F1 11 Tf 50 800 Td 14 TL " + " ".join("(%s) '" % pdf_text(l) for l in lines) + " ET"
    objects = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
               "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R "
               "/Resources << /Font << /F1 5 0 R >> >> >>",
               "<< /Length %d >>\nstream\n%s\nendstream" % (len(stream.encode("latin-1")), stream),
               "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"]
    out, offsets = b"%PDF-1.4\n", []
    for i, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += ("%d 0 obj\n%s\nendobj\n" % (i, body)).encode("latin-1")
    xref = len(out)
    out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)).encode("latin-1")
    out += "".join("%010d 00000 n \n" % o for o in offsets).encode("latin-1")
    out += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)).encode("latin-1")
    return out


@route("truck", "GET", "document_pdf.php")
def document_pdf(req):
    d = req.db.get("documents", req.int("id"))
    if d is None or not secrets.compare_digest(d["pdf_code"], req.text("code")):
        raise ApiError(404, "document_not_found", "El documento no existe.")
    lines = ["Documento de control (DeCA) de mercancias %d, version %d" % (d["id"], d["version"]),
             "Fecha: %s %s  Ambito: %s" % (d["service_date"], d["service_time"], d["transport_scope"]),
             "Transportista efectivo: %s (%s)" % (d["effective_carrier_name"], d["effective_carrier_tax_id"]),
             "Cargador contractual: %s (%s) %s" % (d["contractual_shipper_name"], d["contractual_shipper_tax_id"],
                                                   d["contractual_shipper_address"]),
             "Origen: %s  Destino: %s" % (d["origin"], d["destination"]),
             "Mercancia: %s %s" % (d["goods_nature"], d["goods_quantity"]),
             "Vehiculo: %s  Remolque: %s  Conductor: %s" % (d["tractor_plate"], d["trailer_plate"], d["driver_name"]),
             "Observaciones: %s" % d["observations"]]
    if d["replaces_document_id"]:
        lines.append("Rectifica el DeCA %d: %s" % (d["replaces_document_id"], d["modification_reason"]))
    return Raw(simple_pdf(lines), "application/pdf")


def company_form_fields(db, company, membership, out):
    """The DeCA form's defaults (the company's latest DeCA) and suggestions (its earlier values)."""
    if db.kind != "truck":
        return
    docs = sorted(db.rows("documents", company_id=company["id"]), key=lambda d: d["id"], reverse=True)
    if docs:
        latest = docs[0]
        out["defaults"] = {k: (latest["company_membership_id"] if k == "driver_membership_id" else latest[k])
                           for k in DEFAULTED}
    out["suggestions"] = {k: list(dict.fromkeys(d[k] for d in docs if d[k]))[:20] for k in SUGGESTED}


accounts.COMPANY_EXTRAS.append(company_form_fields)
