"""Stand-in for the single DeCA of a whole circuit in DeCa Viajeros (fleet-portal.example /deca/api/
circuit_document.php, contract circuit-deca-v1): the preview of a circuit (its journeys in the company's
desktop_ops snapshot, Db table "ops", sharing a trip_group_id; the period they cover; the sheet in force and
whether it must be rectified) and its confirmation, answered once per request_id: a first sheet, the same
sheet again when nothing changed, or a new version that replaces it. The journeys are then linked to the
sheet and confirmed. Sheets live in the same "documents" table as the other DeCA sheets.
"""
import hashlib
import json
import secrets
from datetime import date, timedelta

from deca_documents import document_json
from server import ApiError, now, ok, route

CONTRACT = "circuit-deca-v1"
SHEET_FIELDS = ("date", "start_time", "end_time", "origin", "destination", "vehicle_plate", "driver_membership_id",
                "team_driving", "secondary_driver_membership_id")


def sha(value):
    return hashlib.sha256(json.dumps(value, default=str, sort_keys=True).encode("utf-8")).hexdigest()


def journeys_of(req, company_id, circuit_id):
    snapshot = req.db.get("ops", company_id) or {}
    found = [s for s in snapshot.get("services", []) if int(s.get("trip_group_id") or 0) == circuit_id
             and s.get("status") not in ("quote", "cancelled")]
    if circuit_id <= 0 or not found:
        raise ApiError(404, "circuit_not_found", "No existe ese circuito en esta empresa.")
    for service in found:
        service.setdefault("mobile_revision", secrets.token_hex(32))
    return sorted(found, key=lambda s: (str(s.get("date", "")), str(s.get("start_time", "")), int(s.get("id", 0))))


def current_sheet(req, company_id, circuit_id):
    return next((d for d in req.db.rows("documents", company_id=company_id, circuit_id=circuit_id)
                 if d.get("superseded_by_id", 0) <= 0), None)


def sheet_json(doc):
    return dict(document_json(doc), company_id=doc["company_id"], circuit_id=doc["circuit_id"],
                snapshot_hash=doc["snapshot_hash"], period_start=doc["period_start"], period_end=doc["period_end"])


def journey_json(s, circuit_id):
    return {"id": int(s["id"]), "trip_group_id": circuit_id, "mobile_revision": s["mobile_revision"],
            "date": s["date"], "deca_document_id": int(s.get("deca_document_id") or 0),
            "deca_needs_update": bool(s.get("deca_needs_update"))}


def preview(req, company_id, circuit_id):
    journeys = journeys_of(req, company_id, circuit_id)
    current = current_sheet(req, company_id, circuit_id)
    start, end = journeys[0]["date"], journeys[-1]["date"]
    days = {s["date"] for s in journeys}
    no_service, day = [], date.fromisoformat(start)
    while day <= date.fromisoformat(end):
        if day.isoformat() not in days:
            no_service.append(day.isoformat())
        day += timedelta(days=1)
    snapshot_hash = sha([[s.get(k) for k in SHEET_FIELDS] for s in journeys])
    ours = {d["id"] for d in req.db.rows("documents", company_id=company_id, circuit_id=circuit_id)}
    legacy = sorted({int(s.get("deca_document_id") or 0) for s in journeys} - ours - {0})
    blockers = [{"code": "legacy_documents", "message": "Hay jornadas con hojas propias; rectifícalas antes de unir el circuito."}] if legacy else []
    needs = current is not None and (current["snapshot_hash"] != snapshot_hash or current["period_start"] != start
                                     or current["period_end"] != end)
    revision = sha([snapshot_hash, [s["mobile_revision"] for s in journeys], current["id"] if current else 0])
    return {"ok": True, "contract": CONTRACT, "company_id": company_id, "circuit_id": circuit_id, "revision": revision,
            "snapshot_hash": snapshot_hash, "period_start": start, "period_end": end, "no_service_dates": no_service,
            "journeys": [journey_json(s, circuit_id) for s in journeys], "legacy_document_ids": legacy,
            "blockers": blockers, "document_mode": "circuit", "needs_rectification": needs,
            "can_confirm": not blockers, "current_document": sheet_json(current) if current else None}, journeys, current


@route("deca", "GET", "circuit_document.php")
def circuit_preview(req):
    member = req.member()
    return preview(req, member["company_id"], req.int("circuit_id"))[0]


@route("deca", "POST", "circuit_document.php")
def circuit_confirm(req):
    member = req.member()
    body, company_id, circuit_id = req.json, member["company_id"], req.int("circuit_id")
    answered = req.db.table("circuit_document_requests")
    key = "%d:%s" % (company_id, body.get("request_id", ""))
    if key in answered:
        return dict(answered[key], replayed=True)
    if body.get("action") != "confirm":
        raise ApiError(422, "invalid_action", "Operación de circuito no válida.")
    shown, journeys, current = preview(req, company_id, circuit_id)
    if body.get("expected_revision") != shown["revision"]:
        raise ApiError(409, "circuit_changed", "El circuito cambió. Actualiza la vista previa antes de confirmar.")
    if not shown["can_confirm"]:
        raise ApiError(409, "circuit_blocked", shown["blockers"][0]["message"])
    reused = current is not None and not shown["needs_rectification"]
    if reused:
        doc = current
    else:
        reason = " ".join(str(body.get("modification_reason", "")).split())
        if current is not None and not 5 <= len(reason) <= 500:
            raise ApiError(422, "reason_required", "Indica un motivo del cambio de 5 a 500 caracteres.")
        first, last = journeys[0], journeys[-1]
        driver = req.db.get("memberships", int(first.get("driver_membership_id") or 0)) or {}
        doc = {"company_id": company_id, "circuit_id": circuit_id, "company_membership_id": int(first.get("driver_membership_id") or 0),
               "created_at": now(), "matricula": str(first.get("vehicle_plate", "")), "fecha_servicio": first["date"],
               "empresa_contratante": str(first.get("client_name", "")), "cif_contratante": str(first.get("client_tax_id", "")),
               "origen": str(first.get("origin", "")), "destino": str(last.get("destination", "")), "tipo_servicio": "Circuito",
               "detalle_servicio": "%d jornadas" % len(journeys), "conductor": driver.get("driver_name", ""),
               "version": current["version"] + 1 if current else 1, "replaces_document_id": current["id"] if current else 0,
               "superseded_by_id": 0, "modification_reason": reason if current else "", "team_driving": False,
               "pdf_key": secrets.token_hex(8), "secondary_driver_membership_id": 0, "canarias": None,
               "client_registration_status": "ok", "document_notification_status": "",
               "snapshot_hash": shown["snapshot_hash"], "period_start": shown["period_start"], "period_end": shown["period_end"]}
        req.db.insert("documents", doc)
        if current is not None:
            current["superseded_by_id"] = doc["id"]
    for service in journeys:
        # Confirming the circuit's sheet confirms its journeys that have not started.
        status = "confirmed" if service.get("status", "planned") in ("planned", "confirmed") else service["status"]
        if int(service.get("deca_document_id") or 0) != doc["id"] or service.get("deca_needs_update") or status != service.get("status"):
            service.update(deca_document_id=doc["id"], deca_needs_update=False, status=status, mobile_revision=secrets.token_hex(32))
    reply = {"ok": True, "contract": CONTRACT, "company_id": company_id, "circuit_id": circuit_id,
             "request_id": body.get("request_id", ""), "revision": preview(req, company_id, circuit_id)[0]["revision"],
             "snapshot_hash": shown["snapshot_hash"], "reused": reused, "replayed": False, "document": sheet_json(doc),
             "journeys": [journey_json(s, circuit_id) for s in journeys]}
    answered[key] = reply
    return reply
