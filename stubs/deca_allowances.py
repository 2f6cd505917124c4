"""Stand-in for the allowances ("dietas y nocturnidad") of a DeCa Viajeros company (allowances_v2.php
under fleet-portal.example /deca/api/, read by DecaApiClient.allowances, allowancesHistory and
updateAllowances). The company switches the feature on or off and keeps its concepts (name, price
in cents, unit day or hour, active); a driver of the company asks for a concept on a service of
his in the company's snapshot; the company approves or rejects a pending entry (a rejection needs a
reason) and rectifies a decided one against its revision, with a reason; every status change is
kept as history. Entries live in table "allowance_entries" (source_id = service, amount_cents,
status), which allowance_costs.php in deca_services.py sums. Only paid companies reach it."""
import secrets
from datetime import date
from decimal import Decimal, InvalidOperation, ROUND_HALF_UP

from deca_services import ops
from server import ApiError, now, ok, paid_member, route

STATUSES = ("pending", "approved", "rejected")
SERVICES_PAGE = 100


def settings(req, company_id):
    table = req.db.table("allowance_settings")
    return table.setdefault(str(company_id), {"enabled": False})


def concept_json(c):
    return {"id": c["id"], "name": c["name"], "unit": c["unit"], "price_cents": c["price_cents"], "active": c["active"]}


def entry_json(req, e):
    driver = req.db.get("memberships", e["driver_membership_id"]) or {}
    return {"id": e["id"], "driver_membership_id": e["driver_membership_id"], "driver_name": driver.get("driver_name", ""),
            "service_id": e["source_id"], "service_reference": e.get("service_reference", ""),
            "service_date": e.get("service_date", ""), "service_origin": e.get("service_origin", ""),
            "service_destination": e.get("service_destination", ""), "date": e["date"], "concept_name": e["concept_name"],
            "unit": e["unit"], "quantity": e["quantity"], "total_cents": e["amount_cents"], "status": e["status"],
            "note": e.get("note", ""), "decision_reason": e.get("decision_reason", ""), "revision": e["revision"],
            "correction_count": e.get("correction_count", 0), "correction_reason": e.get("correction_reason", "")}


def valid_month(text):
    try:
        year, month = (int(p) for p in text.split("-"))
        return date(year, month, 1).strftime("%Y-%m") == text
    except ValueError:
        return False


def driver_services(req, company_id, driver_id, month, offset):
    """Services of the driver in the month that have started (their day has come) or finished."""
    today = date.today().isoformat()
    found = [s for s in ops(req, company_id)["services"]
             if driver_id in (int(s.get("driver_membership_id") or 0), int(s.get("secondary_driver_membership_id") or 0))
             and str(s.get("date", "")).startswith(month)
             and (s.get("status") == "completed" or str(s.get("date", "")) <= today)]
    found.sort(key=lambda s: (str(s.get("date", "")), str(s.get("start_time", "")), int(s.get("id", 0))))
    page = found[offset:offset + SERVICES_PAGE]
    return [{"id": int(s["id"]), "reference": s.get("reference", ""), "date": s.get("date", ""),
             "start_time": s.get("start_time", ""), "end_time": s.get("end_time", ""), "origin": s.get("origin", ""),
             "destination": s.get("destination", ""), "status": "completed" if s.get("status") == "completed" else "in_progress"}
            for s in page], offset + SERVICES_PAGE < len(found)


def company_entry(req, company_id):
    entry = req.db.get("allowance_entries", req.int("id"))
    if entry is None or entry["company_id"] != company_id:
        raise ApiError(404, "entry_not_found", "Ese registro no existe en esta empresa.")
    return entry


def change_status(req, entry, status, reason):
    req.db.insert("allowance_history", {"entry_id": entry["id"], "previous_status": entry["status"], "status": status,
                                        "reason": reason, "created_at": now()})
    entry["status"] = status
    entry["revision"] = secrets.token_hex(32)


@route("deca", "GET", "allowances_v2.php")
def read(req):
    member = paid_member(req)
    company_id = member["company_id"]
    month = req.text("month")
    if not valid_month(month):
        raise ApiError(422, "invalid_month", "El mes no es válido.")
    history_id = req.int("history_entry_id")
    if history_id:
        entry = req.db.get("allowance_entries", history_id)
        if entry is None or entry["company_id"] != company_id or (
                member["role"] == "driver" and entry["driver_membership_id"] != member["id"]):
            raise ApiError(404, "entry_not_found", "Ese registro no existe en esta empresa.")
        return ok(history=[{k: h[k] for k in ("previous_status", "status", "reason", "created_at")}
                           for h in req.db.rows("allowance_history", entry_id=history_id)])
    entries = [e for e in req.db.rows("allowance_entries", company_id=company_id) if e["date"].startswith(month)]
    if member["role"] == "driver":
        entries = [e for e in entries if e["driver_membership_id"] == member["id"]]
    reply = dict(role="owner" if member["role"] == "owner" else member["role"] if member["role"] == "driver" else "company",
                 enabled=settings(req, company_id)["enabled"],
                 concepts=[concept_json(c) for c in req.db.rows("allowance_concepts", company_id=company_id)],
                 entries=[entry_json(req, e) for e in entries], corrections_version=1, driver_services_version=1)
    driver_id = req.int("driver_services_for")
    if driver_id > 0:
        services, more = driver_services(req, company_id, driver_id, month, max(req.int("driver_services_offset"), 0))
        reply.update(driver_services=services, driver_services_has_more=more,
                     driver_services_next_offset=max(req.int("driver_services_offset"), 0) + SERVICES_PAGE)
    return ok(**reply)


def save_concept(req, company_id):
    name, unit, price = req.text("name"), req.text("unit"), req.value("price_cents")
    if not name or len(name) > 120:
        raise ApiError(422, "invalid_name", "Indica el nombre del concepto.")
    if unit not in ("day", "hour"):
        raise ApiError(422, "invalid_unit", "La unidad debe ser por día o por hora.")
    if not isinstance(price, int) or isinstance(price, bool) or not 0 <= price <= 10_000_000:
        raise ApiError(422, "invalid_price", "El importe no es válido.")
    fields = {"name": name, "unit": unit, "price_cents": price, "active": req.value("active") is not False}
    if req.int("id"):
        concept = req.db.get("allowance_concepts", req.int("id"))
        if concept is None or concept["company_id"] != company_id:
            raise ApiError(404, "concept_not_found", "Ese concepto no existe en esta empresa.")
        concept.update(fields)
        return ok(concept=concept_json(concept))
    request_id = req.text("client_request_id")
    if not request_id:
        raise ApiError(422, "request_id_required", "Falta el identificador del envío.")
    # A resent creation (same client_request_id) gets the concept it made the first time.
    concept = req.db.first("allowance_concepts", company_id=company_id, client_request_id=request_id)
    if concept is None:
        concept = req.db.insert("allowance_concepts", dict(fields, company_id=company_id, client_request_id=request_id))
    return ok(concept=concept_json(concept))


def request_entry(req, member):
    """A driver asks for an active concept on one of his services."""
    company_id = member["company_id"]
    if member["role"] != "driver":
        raise ApiError(403, "driver_only", "Solo un conductor puede solicitar dietas.")
    if not settings(req, company_id)["enabled"]:
        raise ApiError(409, "allowances_disabled", "La empresa no tiene activadas las dietas.")
    concept = req.db.get("allowance_concepts", req.int("concept_id"))
    if concept is None or concept["company_id"] != company_id or not concept["active"]:
        raise ApiError(404, "concept_not_found", "Ese concepto no está disponible.")
    service = next((s for s in ops(req, company_id)["services"] if int(s.get("id", 0)) == req.int("service_id")), None)
    if service is None or member["id"] not in (int(service.get("driver_membership_id") or 0),
                                               int(service.get("secondary_driver_membership_id") or 0)):
        raise ApiError(404, "service_not_found", "Ese servicio no está asignado a este conductor.")
    try:
        quantity = Decimal(str(req.value("quantity", 1)).replace(",", "."))
    except InvalidOperation:
        quantity = Decimal(0)
    if quantity <= 0 or quantity > 24 or (concept["unit"] == "day" and quantity != quantity.to_integral_value()):
        raise ApiError(422, "invalid_quantity", "La cantidad no es válida.")
    day = req.text("date") or str(service.get("date", ""))
    if not valid_month(day[:7]):
        raise ApiError(422, "invalid_date", "La fecha no es válida.")
    entry = req.db.insert("allowance_entries", {
        "company_id": company_id, "driver_membership_id": member["id"], "source_id": int(service["id"]),
        "service_reference": service.get("reference", ""), "service_date": service.get("date", ""),
        "service_origin": service.get("origin", ""), "service_destination": service.get("destination", ""),
        "date": day, "concept_id": concept["id"], "concept_name": concept["name"], "unit": concept["unit"],
        "quantity": str(quantity.normalize()), "note": req.text("note"), "status": "pending",
        "amount_cents": int((quantity * concept["price_cents"]).to_integral_value(ROUND_HALF_UP)),
        "revision": secrets.token_hex(32), "correction_count": 0, "created_at": now()})
    return ok(entry=entry_json(req, entry))


@route("deca", "POST", "allowances_v2.php")
def update(req):
    member = paid_member(req)
    company_id = member["company_id"]
    action = req.text("action")
    if action == "request":
        return request_entry(req, member)
    if member["role"] == "driver":
        raise ApiError(403, "company_only", "Solo la empresa puede gestionar las dietas.")
    if action == "set_enabled":
        settings(req, company_id)["enabled"] = req.value("enabled") is True
        return ok(enabled=settings(req, company_id)["enabled"])
    if action == "save_concept":
        return save_concept(req, company_id)
    entry = company_entry(req, company_id)
    reason = req.text("reason")
    if action == "review":
        decision = req.text("decision")
        if decision not in ("approved", "rejected"):
            raise ApiError(422, "invalid_decision", "La decisión no es válida.")
        if entry["status"] != req.text("expected_status", "pending") or entry["status"] != "pending":
            raise ApiError(409, "entry_changed", "El registro ya se ha revisado.")
        if decision == "rejected" and not reason:
            raise ApiError(422, "reason_required", "Indica el motivo del rechazo.")
        change_status(req, entry, decision, reason)
        entry["decision_reason"] = reason
        return ok(entry=entry_json(req, entry))
    if action == "correct":
        request_id = req.text("client_request_id")
        if request_id and request_id in entry.setdefault("correction_requests", []):
            return ok(entry=entry_json(req, entry))
        status = req.text("status")
        if status not in STATUSES or status == entry["status"]:
            raise ApiError(422, "invalid_status", "Elige un estado distinto del actual.")
        if not reason:
            raise ApiError(422, "reason_required", "Indica el motivo de la rectificación.")
        if req.text("expected_revision") != entry["revision"]:
            raise ApiError(409, "revision_conflict", "El registro ha cambiado desde que lo abriste.")
        change_status(req, entry, status, reason)
        entry["correction_count"] = entry.get("correction_count", 0) + 1
        entry["correction_reason"] = reason
        if request_id:
            entry["correction_requests"].append(request_id)
        return ok(entry=entry_json(req, entry))
    raise ApiError(422, "invalid_action", "Acción no admitida.")
