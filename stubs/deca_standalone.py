"""Stand-in for the standalone circuit sheets of DeCa Viajeros (fleet-portal.example /deca/api/
standalone_circuit.php, contract standalone-circuit-v1): whether the company may issue them (an active
subscription), the snapshot of one sheet in force, and the create or revise request. A request is answered
once per request_id: a sheet with its receipt (the SHA-256 of the body received), or a definitive rejection
that commits nothing (a journey with an unknown driver, a bad plate or a date outside the period; a revision
of a sheet no longer in force). Sheets live in the "documents" table with the other DeCA sheets.
"""
import hashlib
import json
import re
import secrets

from deca_documents import document_json
from server import ApiError, now, ok, paid_member, route, subscription

CONTRACT = "standalone-circuit-v1"
JOURNEY_FIELDS = ("date", "contractor_name", "contractor_tax_id", "origin", "destination", "service_type", "detail",
                  "stops", "vehicle_plate", "driver_membership_id", "secondary_driver_membership_id")


def sheet_json(doc):
    return dict(document_json(doc), company_id=doc["company_id"], standalone_circuit=True,
                snapshot_hash=doc["snapshot_hash"], period_start=doc["period_start"], period_end=doc["period_end"])


def snapshot_of(body):
    return {"circuit_name": str(body.get("circuit_name", "")), "period_start": str(body.get("period_start", "")),
            "period_end": str(body.get("period_end", "")), "operation_scope": str(body.get("operation_scope", "")),
            "journeys": [{k: (int(j.get(k) or 0) if k.endswith("membership_id") else str(j.get(k, "")))
                          for k in JOURNEY_FIELDS} for j in body.get("journeys", [])]}


@route("deca", "GET", "standalone_circuit.php")
def standalone_read(req):
    member = req.member()
    company_id = member["company_id"]
    if req.text("action") == "available":
        return ok(company_id=company_id, available=subscription(req.db, company_id)["active"])
    doc = req.db.get("documents", req.int("document_id"))
    if doc is None or doc["company_id"] != company_id or not doc.get("standalone"):
        raise ApiError(404, "document_not_found", "No existe esa hoja de circuito en esta empresa.")
    return ok(contract=CONTRACT, company_id=company_id, document=sheet_json(doc), snapshot_hash=doc["snapshot_hash"],
              snapshot=doc["snapshot"])


def problem(req, member, body):
    """Why the request can't be issued, or None."""
    journeys = body.get("journeys") or []
    start, end = str(body.get("period_start", "")), str(body.get("period_end", ""))
    if not str(body.get("circuit_name", "")).strip() or not journeys or not start <= end:
        return "invalid_circuit", "Revisa el nombre y el periodo del circuito."
    for index, journey in enumerate(journeys, 1):
        driver = req.db.get("memberships", int(journey.get("driver_membership_id") or 0))
        if driver is None or driver["company_id"] != member["company_id"] or not driver.get("active", True):
            return "unknown_driver", "Jornada %d: el conductor no pertenece a la empresa." % index
        if not re.fullmatch(r"[A-Z0-9]{4,12}", re.sub(r"[\s.-]", "", str(journey.get("vehicle_plate", "")).upper())):
            return "invalid_plate", "Jornada %d: la matrícula no es válida." % index
        if not start <= str(journey.get("date", "")) <= end:
            return "date_outside_period", "Jornada %d: la fecha está fuera del periodo." % index
    if body.get("action") == "revise":
        old = req.db.get("documents", int(body.get("replaces_document_id") or 0))
        if old is None or old["company_id"] != member["company_id"] or old.get("superseded_by_id", 0) > 0 \
                or old.get("snapshot_hash") != body.get("expected_snapshot_hash"):
            return "not_current", "La hoja ya no está en vigor; actualiza antes de rectificar."
    return None


@route("deca", "POST", "standalone_circuit.php")
def standalone_submit(req):
    member = paid_member(req)
    body, answered = req.json, req.db.table("standalone_requests")
    key = "%d:%s" % (member["company_id"], body.get("request_id", ""))
    if key in answered:
        stored = dict(answered[key], replayed=True)
        if stored.get("ok") is False:
            raise ApiError(422, stored["code"], stored["message"], **{k: v for k, v in stored.items() if k not in ("ok", "code", "message")})
        return stored
    receipt = {"contract": CONTRACT, "company_id": member["company_id"], "request_id": body.get("request_id", ""),
               "request_body_sha256": hashlib.sha256(req.body).hexdigest(), "replayed": False}
    refused = problem(req, member, body)
    if refused:
        extra = dict(receipt, account_id=member["account_id"], membership_id=member["id"], outcome="rejected",
                     no_commit=True, definitive=True)
        answered[key] = dict(extra, ok=False, code=refused[0], message=refused[1])
        raise ApiError(422, refused[0], refused[1], **extra)
    snapshot = snapshot_of(body)
    snapshot_hash = hashlib.sha256(json.dumps(snapshot, sort_keys=True).encode("utf-8")).hexdigest()
    old = req.db.get("documents", int(body.get("replaces_document_id") or 0)) if body.get("action") == "revise" else None
    first = snapshot["journeys"][0]
    driver = req.db.get("memberships", first["driver_membership_id"])
    doc = {"company_id": member["company_id"], "company_membership_id": first["driver_membership_id"], "created_at": now(),
           "matricula": first["vehicle_plate"].upper(), "fecha_servicio": snapshot["period_start"],
           "empresa_contratante": first["contractor_name"], "cif_contratante": first["contractor_tax_id"].upper(),
           "origen": first["origin"], "destino": snapshot["journeys"][-1]["destination"], "tipo_servicio": first["service_type"],
           "detalle_servicio": snapshot["circuit_name"], "conductor": driver.get("driver_name", ""),
           "version": old["version"] + 1 if old else 1, "replaces_document_id": old["id"] if old else 0, "superseded_by_id": 0,
           "modification_reason": str(body.get("modification_reason", "")).strip() if old else "", "team_driving": False,
           "pdf_key": secrets.token_hex(8), "secondary_driver_membership_id": 0, "canarias": None,
           "client_registration_status": "ok", "document_notification_status": "", "standalone": True,
           "snapshot": snapshot, "snapshot_hash": snapshot_hash, "period_start": snapshot["period_start"],
           "period_end": snapshot["period_end"]}
    req.db.insert("documents", doc)
    if old:
        old["superseded_by_id"] = doc["id"]
    reply = ok(snapshot_hash=snapshot_hash, snapshot=snapshot, document=sheet_json(doc),
               document_notification={"status": "queued"}, **receipt)
    answered[key] = reply
    return reply
