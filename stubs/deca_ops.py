"""Stand-in for the incidents and circuit reservations of DeCa Viajeros (fleet-portal.example /deca/api/):
incidents.php (a company's incidents, newest first; create, update and delete them), circuit_reservations.php
(the resources reserved for one circuit: read, and save against the circuit's revision and the reservation's
own) and circuit_occupancy.php (every active reservation of the company, in pages by circuit). A circuit is
the group of services sharing a trip_group_id in the company's desktop_ops snapshot (Db table "ops"); its
revision follows what those services say of dates, times and resources, so a changed circuit leaves its
reservation to be reviewed. Only paid companies reach these, as the real service asks.
"""
import hashlib
import json
import re
import secrets
from datetime import datetime

from server import ApiError, now, ok, paid_member, route

SEVERITIES = ("low", "medium", "high", "critical")
STATUSES = ("open", "in_review", "resolved")
CIRCUIT_FIELDS = ("id", "status", "date", "start_time", "end_time", "origin", "destination", "vehicle_plate",
                  "driver_membership_id", "team_driving", "secondary_driver_membership_id", "trip_day",
                  "trip_total_days")
MINUTE = re.compile(r"^\d{4}-\d{2}-\d{2}T\d{2}:\d{2}$")


@route("deca", "GET", "incidents.php")
def list_incidents(req):
    member = paid_member(req)
    limit = min(500, max(1, req.int("limit", 250)))
    rows = sorted(req.db.rows("incidents", company_id=member["company_id"]), key=lambda r: -r["id"])
    return ok(company_id=member["company_id"], incidents=[dict(r) for r in rows[:limit]])


def incident_fields(req, item):
    body = req.json
    title = str(body.get("title", item.get("title", ""))).strip()
    if not title or len(title) > 180:
        raise ApiError(422, "invalid_title", "Indica un título de hasta 180 caracteres.")
    severity = str(body.get("severity", item.get("severity", "medium"))).lower()
    status = str(body.get("status", item.get("status", "open"))).lower()
    if severity not in SEVERITIES or status not in STATUSES:
        raise ApiError(422, "invalid_state", "Gravedad o estado no válidos.")
    try:
        cost = float(body.get("cost", item.get("cost", 0.0)))
    except (TypeError, ValueError):
        raise ApiError(422, "invalid_cost", "El coste no es un importe válido.")
    if cost < 0:
        raise ApiError(422, "invalid_cost", "El coste no puede ser negativo.")
    driver_id = int(body.get("driver_membership_id") or 0)
    if driver_id:
        driver = req.db.get("memberships", driver_id)
        if driver is None or driver["company_id"] != item["company_id"]:
            raise ApiError(422, "invalid_driver", "El conductor no pertenece a la empresa.")
        item["driver_name"] = driver.get("driver_name", "")
    else:
        item["driver_name"] = ""
    item.update(title=title, severity=severity, status=status, cost=cost, driver_membership_id=driver_id,
                description=str(body.get("description", item.get("description", ""))).strip(),
                resolution=str(body.get("resolution", item.get("resolution", ""))).strip(),
                vehicle_plate=str(body.get("vehicle_plate", item.get("vehicle_plate", ""))).strip().upper(),
                updated_at=now(), resolved_at=item.get("resolved_at", "") if status == "resolved" else "")
    if status == "resolved" and not item["resolved_at"]:
        item["resolved_at"] = now()
    return item


@route("deca", "POST", "incidents.php")
def change_incident(req):
    member = paid_member(req)
    action = req.text("action")
    if action == "create":
        item = {"company_id": member["company_id"], "source": "desktop", "created_at": now(),
                "incident_type": req.text("incident_type", "other") or "other",
                "deca_document_id": req.int("deca_document_id"), "can_continue": req.json.get("can_continue")}
        doc = req.db.get("documents", item["deca_document_id"]) if item["deca_document_id"] else None
        if item["deca_document_id"] and (doc is None or doc["company_id"] != member["company_id"]):
            raise ApiError(422, "invalid_document", "La hoja DeCA no pertenece a la empresa.")
        item.update(deca_fecha_servicio=doc["fecha_servicio"] if doc else "",
                    deca_origen=doc["origen"] if doc else "", deca_destino=doc["destino"] if doc else "")
        incident_fields(req, item)
        req.db.insert("incidents", item)
        return ok(incident=dict(item))
    item = req.db.get("incidents", req.int("incident_id"))
    if item is None or item["company_id"] != member["company_id"]:
        raise ApiError(404, "incident_not_found", "No existe esa incidencia en esta empresa.")
    if action == "update":
        return ok(incident=dict(incident_fields(req, item)))
    if action == "delete":
        req.db.delete("incidents", item["id"])
        return ok(message="Incidencia eliminada.")
    raise ApiError(422, "invalid_action", "Acción no válida.")


def circuit(req, company_id, group_id):
    """The circuit's active services and its revision, or 404."""
    snapshot = req.db.get("ops", company_id) or {}
    stages = [s for s in snapshot.get("services", []) if int(s.get("trip_group_id") or 0) == group_id]
    if group_id <= 0 or not stages:
        raise ApiError(404, "circuit_not_found", "No existe ese circuito en esta empresa.")
    stages.sort(key=lambda s: int(s.get("id", 0)))
    revision = hashlib.sha256(json.dumps([[s.get(k) for k in CIRCUIT_FIELDS] for s in stages],
                                         default=str).encode()).hexdigest()
    active = [s for s in stages if s.get("status") not in ("quote", "cancelled")]
    return active, revision


def reservation_json(req, company_id, stored, stages, revision):
    days = sorted({str(s.get("date", "")) for s in stages if s.get("date")})
    status = stored["status"] if stored["circuit_revision"] == revision else "needs_review"
    return {"trip_group_id": stored["trip_group_id"], "revision": stored["revision"], "circuit_revision": revision,
            "status": status, "segments": stored["segments"] if status != "released" else [],
            "trip_name": next((s.get("trip_name", "") for s in stages if s.get("trip_name")), ""),
            "journey_days": days}


def stored_reservation(req, company_id, group_id):
    return req.db.first("circuit_reservations", company_id=company_id, trip_group_id=group_id)


@route("deca", "GET", "circuit_reservations.php")
def read_reservation(req):
    member = paid_member(req)
    company_id, group_id = member["company_id"], req.int("trip_group_id")
    stages, revision = circuit(req, company_id, group_id)
    stored = stored_reservation(req, company_id, group_id)
    return ok(version=1, company_id=company_id, trip_group_id=group_id, circuit_revision=revision,
              reservation=reservation_json(req, company_id, stored, stages, revision) if stored else None)


def resources(stage):
    found = set()
    if int(stage.get("driver_membership_id") or 0) > 0:
        found.add(("driver", str(int(stage["driver_membership_id"]))))
    if stage.get("team_driving") and int(stage.get("secondary_driver_membership_id") or 0) > 0:
        found.add(("driver", str(int(stage["secondary_driver_membership_id"]))))
    if str(stage.get("vehicle_plate", "")).strip():
        found.add(("vehicle", str(stage["vehicle_plate"]).strip().upper()))
    return found


@route("deca", "POST", "circuit_reservations.php")
def save_reservation(req):
    member = paid_member(req)
    company_id, group_id = member["company_id"], req.int("trip_group_id")
    stages, revision = circuit(req, company_id, group_id)
    stored = stored_reservation(req, company_id, group_id)
    if req.text("circuit_revision") != revision:
        raise ApiError(409, "circuit_changed", "El circuito ha cambiado. Recarga antes de reservar.")
    if req.text("expected_revision") != (stored["revision"] if stored else ""):
        raise ApiError(409, "reservation_changed", "Otra persona ha cambiado la reserva. Recarga antes de guardar.")
    raw = req.json.get("segments")
    if not isinstance(raw, list) or len(raw) > 100:
        raise ApiError(422, "invalid_segments", "Tramos de reserva no válidos.")
    allowed = set().union(*(resources(s) for s in stages)) if stages else set()
    segments = []
    for item in raw:
        seg = {k: str((item or {}).get(k, "")) for k in ("resource_type", "resource_id", "start_at", "end_at")}
        if (seg["resource_type"], seg["resource_id"]) not in allowed:
            raise ApiError(422, "resource_not_assigned", "El recurso no está asignado al circuito.")
        try:
            valid = all(MINUTE.match(seg[k]) for k in ("start_at", "end_at")) and \
                datetime.fromisoformat(seg["start_at"]) < datetime.fromisoformat(seg["end_at"])
        except ValueError:
            valid = False
        if not valid:
            raise ApiError(422, "invalid_segment", "Tramo de reserva no válido.")
        segments.append(seg)
    segments.sort(key=lambda s: (s["resource_type"], s["resource_id"], s["start_at"], s["end_at"]))
    if stored is None:
        stored = req.db.insert("circuit_reservations", {"company_id": company_id, "trip_group_id": group_id})
    stored.update(revision=hashlib.sha256(secrets.token_bytes(16)).hexdigest(), circuit_revision=revision,
                  status="active" if segments else "released", segments=segments, updated_at=now())
    return ok(version=1, company_id=company_id, trip_group_id=group_id, circuit_revision=revision,
              reservation=reservation_json(req, company_id, stored, stages, revision))


@route("deca", "GET", "circuit_occupancy.php")
def occupancy(req):
    """Active reservations whose circuit is unchanged, by rising circuit id, a page at a time."""
    member = paid_member(req)
    company_id = member["company_id"]
    limit, after = min(250, max(1, req.int("limit", 250))), req.int("after_group_id")
    listed = []
    for stored in sorted(req.db.rows("circuit_reservations", company_id=company_id), key=lambda r: r["trip_group_id"]):
        try:
            stages, revision = circuit(req, company_id, stored["trip_group_id"])
        except ApiError:
            continue
        item = reservation_json(req, company_id, stored, stages, revision)
        if item["status"] == "active":
            listed.append(item)
    list_revision = hashlib.sha256(json.dumps(listed, sort_keys=True).encode()).hexdigest()
    page = [r for r in listed if r["trip_group_id"] > after][:limit]
    more = bool(page) and page[-1]["trip_group_id"] < listed[-1]["trip_group_id"]
    return ok(version=1, company_id=company_id, automatic=True, list_revision=list_revision, reservations=page,
              has_more=more, next_after_group_id=page[-1]["trip_group_id"] if more else None)
