"""Stand-in for the DeCA sheets and school routes of DeCa Viajeros (fleet-portal.example /deca/api/):
documents.php (history pages of a company, one sheet, Canarias support), create_document.php and
create_canarias_document.php (a new sheet or a new version of one: the replaced sheet is marked
superseded; notify_driver queues a notice; a refused prepaid sheet carries its rejection proof), notify_service_driver.php (root API: a notice of a sheet
to its driver), document_pdf.php (a one-page PDF of the sheet), school_routes.php (routes, their
trips of a month, save_route / assign_occurrence / delete_route with the request_key answered once)
and school_holidays.php (territories and national holidays of a period). Records live in the Db.
"""
import hashlib
import secrets
from datetime import date, timedelta

from server import ApiError, Raw, now, ok, route, subscription

FIELDS = ("matricula", "fecha_servicio", "empresa_contratante", "cif_contratante", "origen", "destino",
          "tipo_servicio", "detalle_servicio")
# National holidays with a fixed date (month, day, name); territories add none here.
NATIONAL = [(1, 1, "Año Nuevo"), (1, 6, "Epifanía del Señor"), (5, 1, "Fiesta del Trabajo"),
            (8, 15, "Asunción de la Virgen"), (10, 12, "Fiesta Nacional de España"), (11, 1, "Todos los Santos"),
            (12, 6, "Día de la Constitución"), (12, 8, "Inmaculada Concepción"), (12, 25, "Natividad del Señor")]
REGIONS = {"ES-AN": "Andalucía", "ES-CN": "Canarias", "ES-CT": "Cataluña", "ES-MD": "Comunidad de Madrid",
           "ES-VC": "Comunitat Valenciana"}


def document_json(doc):
    out = {k: v for k, v in doc.items() if k not in ("company_id", "standalone")}
    out["standalone_circuit"] = bool(doc.get("standalone"))
    out["is_current"] = doc.get("superseded_by_id", 0) <= 0
    out["history_type_verified"] = True
    out["pdf_url"] = "https://fleet-portal.example/deca/api/document_pdf.php?id=%d&key=%s" % (doc["id"], doc["pdf_key"])
    return out


@route("deca", "GET", "documents.php")
def documents(req):
    member = req.member()
    company_id = member["company_id"]
    rows = req.db.rows("documents", company_id=company_id)
    if req.int("document_id"):
        doc = next((d for d in rows if d["id"] == req.int("document_id")), None)
        if doc is None:
            raise ApiError(404, "document_not_found", "No existe esa hoja en esta empresa.")
        return ok(company_id=company_id, document=document_json(doc), documents=[document_json(doc)], canarias_supported=True)
    if member["role"] != "owner":
        rows = [d for d in rows if member["id"] in (d["company_membership_id"], d.get("secondary_driver_membership_id"))]
    elif req.int("driver_membership_id"):
        rows = [d for d in rows if d["company_membership_id"] == req.int("driver_membership_id")]
    rows.sort(key=lambda d: -d["id"])
    offset, limit = max(0, req.int("offset")), min(200, max(1, req.int("limit", 100)))
    return ok(company_id=company_id, documents=[document_json(d) for d in rows[offset:offset + limit]],
              canarias_supported=req.query.get("canarias_capable") == "1")


def create(req, canarias):
    """A new sheet; a refusal of a prepaid one (a body with request_id, contract
    vultor-creditos-documento-v1) carries the definitive rejection proof (company, account, request
    id, SHA-256 of the exact body), so the program can close the attempt without a second charge."""
    try:
        return make_sheet(req, canarias)
    except ApiError as error:
        request_id = str(req.json.get("request_id", "")) if 400 <= error.status < 500 else ""
        if request_id:
            error.body.update(contract="vultor-creditos-documento-v1", outcome="rejected", definitive=True,
                              no_commit=True, http_status=error.status, request_id=request_id,
                              company_id=req.member()["company_id"], account_id=int(req.json.get("account_id") or 0),
                              request_body_sha256=hashlib.sha256(req.body).hexdigest())
        raise


def make_sheet(req, canarias):
    member = req.member()
    body = req.json
    for key in FIELDS[:-2]:
        if not str(body.get(key, "")).strip():
            raise ApiError(422, "missing_" + key, "Falta el campo %s." % key)
    if canarias and not isinstance(body.get("canarias"), dict):
        raise ApiError(422, "canarias_required", "Faltan los datos de Canarias.")
    driver_id = int(body.get("driver_membership_id") or member["id"])
    driver = req.db.get("memberships", driver_id)
    if driver is None or driver["company_id"] != member["company_id"]:
        raise ApiError(422, "invalid_driver", "El conductor no pertenece a la empresa.")
    replaces = int(body.get("replaces_document_id") or 0)
    version = 1
    if replaces:
        old = req.db.get("documents", replaces)
        if old is None or old["company_id"] != member["company_id"] or old.get("superseded_by_id", 0) > 0:
            raise ApiError(422, "not_current", "Solo se puede rectificar la versión vigente de la hoja.")
        if not 5 <= len(str(body.get("modification_reason", "")).strip()) <= 500:
            raise ApiError(422, "reason_required", "Indica un motivo del cambio de 5 a 500 caracteres.")
        version = old.get("version", 1) + 1
    doc = {k: str(body.get(k, "")) for k in FIELDS}
    doc.update(company_id=member["company_id"], company_membership_id=driver_id, created_at=now(),
               conductor=driver.get("driver_name", ""), version=version, replaces_document_id=replaces,
               superseded_by_id=0, modification_reason=str(body.get("modification_reason", "")),
               team_driving=bool(body.get("team_driving")), pdf_key=secrets.token_hex(8),
               secondary_driver_membership_id=int(body.get("secondary_driver_membership_id") or 0),
               canarias=body.get("canarias") if canarias else None, client_registration_status="ok",
               document_notification_status="")
    request_id = str(body.get("request_id", ""))
    if not request_id and not subscription(req.db, member["company_id"])["active"]:
        # Without a subscription a sheet is only made as a prepaid one.
        raise ApiError(402, "subscription_required", "La empresa no tiene una suscripción activa.")
    if request_id:
        # A prepaid sheet: answered once per request id, with a proof of the exact body, and paid
        # with one of the company's sheets (granted only by tests).
        proof = dict(contract="vultor-creditos-documento-v1", company_id=member["company_id"],
                     account_id=int(body.get("account_id") or 0), request_id=request_id,
                     request_body_sha256=hashlib.sha256(req.body).hexdigest())
        done = req.db.first("credit_documents", request_id=request_id)
        if done:
            replayed = req.db.get("documents", done["document_id"])
            return ok(replayed=True, document=dict(document_json(replayed), company_id=replayed["company_id"]), **proof)
        credits = getattr(req.db, "credits", {})
        if credits.get(member["company_id"], 0) < 1:
            raise ApiError(402, "no_credits", "La empresa no tiene hojas disponibles.")
        credits[member["company_id"]] -= 1
    req.db.insert("documents", doc)
    if request_id:
        req.db.insert("credit_documents", {"request_id": request_id, "document_id": doc["id"]})
    if body.get("notify_driver"):
        doc["document_notification_status"] = "queued" if notice(req.db, driver, doc["id"]) else "unavailable"
    if replaces:
        req.db.get("documents", replaces)["superseded_by_id"] = doc["id"]
    if request_id:
        return ok(replayed=False, document=dict(document_json(doc), company_id=doc["company_id"]), **proof)
    return ok(document=document_json(doc))


@route("deca", "POST", "create_document.php")
def create_document(req):
    return create(req, False)


@route("deca", "POST", "create_canarias_document.php")
def create_canarias_document(req):
    return create(req, True)


def notice(db, driver, document_id):
    """Queues a notice for the driver's app; only an active membership can receive it."""
    if not driver.get("active", True):
        return False
    db.insert("driver_notices", {"membership_id": driver["id"], "deca_document_id": document_id, "created_at": now()})
    return True


@route("root", "POST", "notify_service_driver.php")
def notify_service_driver(req):
    member = req.member()
    driver = req.db.get("memberships", req.int("driver_membership_id"))
    if driver is None or driver["company_id"] != member["company_id"]:
        raise ApiError(422, "invalid_driver", "El conductor no pertenece a la empresa.")
    doc = req.db.get("documents", req.int("deca_document_id")) if req.int("deca_document_id") > 0 else None
    if req.int("deca_document_id") > 0 and (doc is None or doc["company_id"] != member["company_id"]):
        raise ApiError(404, "document_not_found", "No existe esa hoja en esta empresa.")
    return ok(delivered=notice(req.db, driver, doc["id"] if doc else 0))


def pdf(lines):
    text = "BT /F1 11 Tf 50 780 Td 14 TL " + " ".join(
        "(%s) '" % l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") for l in lines) + " ET"
    data = text.encode("latin-1", "replace")
    objs = [b"<< /Type /Catalog /Pages 2 0 R >>", b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
            b"<< /Length %d >>\nstream\n" % len(data) + data + b"\nendstream",
            b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"]
    out, offsets = b"%PDF-1.4\n", []
    for i, obj in enumerate(objs, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % i + obj + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1) + b"".join(b"%010d 00000 n \n" % o for o in offsets)
    return out + b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)


@route("deca", "GET", "document_pdf.php")
def document_pdf(req):
    doc = req.db.get("documents", req.int("id"))
    if doc is None or not secrets.compare_digest(doc["pdf_key"], req.text("key")):
        raise ApiError(404, "document_not_found", "No existe esa hoja.")
    return Raw(pdf(["Hoja de ruta DeCA #%d v%d" % (doc["id"], doc["version"])] +
                   ["%s: %s" % (k, doc[k]) for k in FIELDS] + ["Conductor: %s" % doc["conductor"]]),
               "application/pdf")


def revision(record):
    return hashlib.sha256(repr(sorted(record.items())).encode("utf-8")).hexdigest()


def route_json(r):
    return dict(r, revision=revision(r))


def trips(db, route_rec, first, last):
    """The route's trips between two dates: one per weekday and leg, less the days off; assignments
    made for a trip are kept in the Db."""
    out, day = [], max(first, date.fromisoformat(route_rec["start_date"]))
    end = min(last, date.fromisoformat(route_rec["end_date"]))
    legs = ["outbound"] + (["return"] if route_rec.get("return_start_time") else [])
    while day <= end:
        if day.isoweekday() in route_rec.get("weekdays", []) and day.isoformat() not in route_rec.get("excluded_dates", []):
            for leg in legs:
                key = "%d-%s-%s" % (route_rec["id"], day.isoformat(), leg)
                saved = db.table("school_assignments").get(key, {})
                back = leg == "return"
                trip = {"id": int(hashlib.sha256(key.encode()).hexdigest()[:12], 16), "route_id": route_rec["id"],
                        "date": day.isoformat(), "leg": leg,
                        "start_time": route_rec["return_start_time" if back else "start_time"],
                        "end_time": route_rec["return_end_time" if back else "end_time"],
                        "origin": route_rec["destination" if back else "origin"],
                        "destination": route_rec["origin" if back else "destination"],
                        "driver_name": saved.get("driver_name", ""), "vehicle_plate": saved.get("vehicle_plate", ""),
                        "status": "confirmed" if saved else "planned", "overridden": bool(saved), "issue": ""}
                trip["revision"] = revision(trip)
                out.append(trip)
        day += timedelta(days=1)
    return out


@route("deca", "GET", "school_routes.php")
def school_read(req):
    member = req.member()
    routes = req.db.rows("school_routes", company_id=member["company_id"])
    if req.text("action", "list") == "occurrences":
        found = next((r for r in routes if r["id"] == req.int("route_id")), None)
        if found is None:
            raise ApiError(404, "route_not_found", "No existe esa ruta en esta empresa.")
        first, last = date.fromisoformat(req.text("from")), date.fromisoformat(req.text("to"))
        return ok(company_id=member["company_id"], occurrences=trips(req.db, found, first, last))
    return ok(company_id=member["company_id"], routes=[route_json(r) for r in routes])


@route("deca", "POST", "school_routes.php")
def school_write(req):
    member = req.member(owner=True)
    body, done = req.json, req.db.table("school_requests")
    key = "%d:%s" % (member["company_id"], body.get("request_key", ""))
    if key in done:
        return done[key]
    action = body.get("action")
    reply = ok(company_id=member["company_id"])
    if action == "save_route":
        data = dict(body.get("route") or {}, company_id=member["company_id"])
        data.pop("revision", None)
        old = req.db.get("school_routes", int(body.get("route_id") or 0))
        if old is not None:
            if old["company_id"] != member["company_id"] or revision(old) != body.get("expected_revision"):
                raise ApiError(409, "route_changed", "La ruta cambió. Actualiza antes de guardar.")
            data["id"] = old["id"]
            req.db.table("school_routes")[str(old["id"])] = data
        else:
            data.pop("id", None)
            req.db.insert("school_routes", data)
        reply["route"] = route_json(data)
    elif action == "assign_occurrence":
        for r in req.db.rows("school_routes", company_id=member["company_id"]):
            start, end = date.fromisoformat(r["start_date"]), date.fromisoformat(r["end_date"])
            trip = next((t for t in trips(req.db, r, start, end) if t["id"] == body.get("occurrence_id")), None)
            if trip is None:
                continue
            if trip["revision"] != body.get("expected_revision"):
                raise ApiError(409, "trip_changed", "El trayecto cambió. Actualiza antes de asignarlo.")
            driver = req.db.get("memberships", int(body.get("driver_membership_id") or 0))
            if driver is None or driver["company_id"] != member["company_id"]:
                raise ApiError(422, "invalid_driver", "El conductor no pertenece a la empresa.")
            req.db.table("school_assignments")["%d-%s-%s" % (r["id"], trip["date"], trip["leg"])] = {
                "driver_membership_id": driver["id"], "driver_name": driver.get("driver_name", ""),
                "vehicle_plate": str(body.get("vehicle_plate", "")).upper()}
            break
        else:
            raise ApiError(404, "trip_not_found", "No existe ese trayecto.")
    elif action == "delete_route":
        found = req.db.get("school_routes", int(body.get("route_id") or 0))
        if found is None or found["company_id"] != member["company_id"]:
            raise ApiError(404, "route_not_found", "No existe esa ruta en esta empresa.")
        req.db.delete("school_routes", found["id"])
        reply.update(deleted_route_id=found["id"], cancelled_count=0, preserved_count=0)
    else:
        raise ApiError(422, "invalid_action", "Operación de rutas escolares no válida.")
    done[key] = reply
    return reply


@route("deca", "GET", "school_holidays.php")
def school_holidays(req):
    member = req.member()
    if req.text("action") == "regions":
        return ok(company_id=member["company_id"], regions=[{"id": k, "name": v} for k, v in REGIONS.items()])
    region = req.text("region")
    if region not in REGIONS:
        raise ApiError(422, "invalid_region", "Territorio no válido.")
    first, last = date.fromisoformat(req.text("from")), date.fromisoformat(req.text("to"))
    years = range(first.year, last.year + 1)
    holidays = [{"date": date(y, m, d).isoformat(), "name": n} for y in years for m, d, n in NATIONAL
                if first <= date(y, m, d) <= last]
    return ok(company_id=member["company_id"], **{"from": req.text("from"), "to": req.text("to")}, region=region,
              coverage="partial", notice="Festivos nacionales de fecha fija; no incluye los autonómicos ni los locales.",
              missing_years=[], holidays=holidays)
