"""Stand-in for the passenger operations of DeCa Viajeros (fleet-portal.example /deca/api/):
desktop_ops.php (the company's snapshot of services, vehicles, clients, driver profiles and
incidents: load, save with the last_id check and the occupancy acknowledgements, finish a service
from the office (which moves last_id), stage a service for a new DeCA version), services.php (list, delete),
service_work_order.php (a work-order PDF of one service), service_multi.php (multi-vehicle
capabilities), mobile_confirm_without_deca.php (confirm a service without a DeCA), service_multi.php (a multi-vehicle group), allowance_costs.php (approved allowances per
service) and, on create_document.php, a sheet bound to a service (mobile_service_id). The snapshot
of each company lives in the Db table "ops"; only paid companies reach it, as the real service asks.
"""
import hashlib
import json
import secrets

from deca_documents import pdf
from server import ApiError, Raw, now, ok, paid_member, route

LISTS = ("services", "vehicles", "clients", "driver_profiles", "incidents")
# Server-side fields of a service that a desktop snapshot never carries.
SERVER_FIELDS = ("mobile_revision", "office_finished", "collaborator_transfer_active", "collaborator_name",
                 "occupancy_valid", "occupancy_revision", "occupancy_segments", "occupancy_context", "collaborator_transfer",
                 "collect_cash", "loading_place", "loading_latitude", "loading_longitude",
                 "multi_group_id", "multi_unit_number", "multi_total_units")
# Fields of a service whose change gives it a new public revision.
REVISION_FIELDS = ("status", "date", "start_time", "end_time", "origin", "destination", "vehicle_plate",
                   "driver_membership_id", "secondary_driver_membership_id", "deca_document_id", "sale_price")


def revision(service):
    return hashlib.sha256(json.dumps([service.get(k) for k in REVISION_FIELDS] + [secrets.token_hex(4)],
                                     default=str).encode()).hexdigest()


def ops(req, company_id):
    snapshot = req.db.get("ops", company_id)
    if snapshot is None:
        snapshot = {lst: [] for lst in LISTS}
        snapshot.update(id=company_id, last_id=0)
        req.db.table("ops")[str(company_id)] = snapshot
    return snapshot


def find_service(snapshot, service_id):
    service = next((s for s in snapshot["services"] if int(s.get("id", 0)) == int(service_id)), None)
    if service is None:
        raise ApiError(404, "service_not_found", "No existe ese servicio en esta empresa.")
    return service


def occupancy_context(service):
    """What a saved occupancy is bound to, in the form OccupancyPlanning.binding gives."""
    def coordinate(key):
        value = service.get(key)
        return "" if value in (None, "") else "%.7f" % float(value)
    place = " ".join(str(service.get("loading_place", "")).split())
    plate = "".join(ch for ch in str(service.get("vehicle_plate", "")).upper() if ch not in " -\t")
    return {"date": str(service.get("date", "")).strip(), "start_time": str(service.get("start_time", "")).strip(),
            "end_time": str(service.get("end_time", "")).strip(), "origin": str(service.get("origin", "")).strip(),
            "destination": str(service.get("destination", "")).strip(),
            "intermediate_stops": str(service.get("intermediate_stops", "")).strip(), "loading_place": place,
            "loading_latitude": coordinate("loading_latitude"), "loading_longitude": coordinate("loading_longitude"),
            "vehicle_plate": plate, "driver_membership_id": str(int(service.get("driver_membership_id") or 0)),
            "team_driving": "1" if service.get("team_driving") else "0",
            "secondary_driver_membership_id": str(int(service.get("secondary_driver_membership_id") or 0))}


@route("deca", "GET", "desktop_ops.php")
def load_ops(req):
    member = paid_member(req)
    snapshot = ops(req, member["company_id"])
    return ok(company_id=member["company_id"], last_id=snapshot["last_id"],
              service_dispatch_version=1, service_team_version=1, office_finish_version=1,
              pc_revision_stage_version=2, pc_circuit_stage_version=2, pc_circuit_leg_stage_version=1,
              occupancy_version=1, **{lst: snapshot[lst] for lst in LISTS})


@route("deca", "POST", "desktop_ops.php")
def save_ops(req):
    member = paid_member(req)
    snapshot = ops(req, member["company_id"])
    action = req.text("action")
    if action == "finish_service_office":
        return finish_office(req, snapshot)
    if action in ("pc_stage_revision", "pc_stage_circuit_leg_revision"):
        return stage_revision(req, snapshot)
    if action not in ("", "pc_safe_snapshot", "pc_stage_circuit"):
        raise ApiError(422, "invalid_action", "Acción no admitida.")
    body = req.json
    for lst in LISTS:
        if not isinstance(body.get(lst), list):
            raise ApiError(422, "incomplete_snapshot", "Faltan datos (%s). No se guarda nada." % lst)
    if req.int("last_id") < snapshot["last_id"]:
        raise ApiError(409, "snapshot_conflict", "Otra sesión guardó cambios. Recarga la operativa antes de guardar.")
    previous = {int(s.get("id", 0)): s for s in snapshot["services"]}
    services, acks = [], []
    for sent in body["services"]:
        old = previous.get(int(sent.get("id", 0)), {})
        service = dict(sent)
        for key in SERVER_FIELDS:
            if key in old and key not in sent:
                service[key] = old[key]
        changed = not old or any(str(old.get(k)) != str(sent.get(k)) for k in REVISION_FIELDS)
        service["mobile_revision"] = revision(service) if changed or not old.get("mobile_revision") else old["mobile_revision"]
        service["updated_at"] = now() if changed else old.get("updated_at", sent.get("updated_at", ""))
        if "occupancy_segments" in sent:
            segments = [{"start": str(s.get("start", "")), "end": str(s.get("end", ""))} for s in sent["occupancy_segments"]]
            valid = bool(segments) and all(s["start"] < s["end"] for s in segments)
            service.update(occupancy_segments=segments, occupancy_valid=valid,
                           occupancy_revision=hashlib.sha256(json.dumps(segments).encode()).hexdigest() if valid else "",
                           occupancy_context=occupancy_context(service))
            acks.append({"id": service["id"], "occupancy_valid": valid, "occupancy_revision": service["occupancy_revision"],
                         "occupancy_segments": segments, "occupancy_context": service["occupancy_context"]})
        services.append(service)
    snapshot["services"] = services
    for lst in LISTS[1:]:
        snapshot[lst] = body[lst]
    ids = [int(r.get("id", 0)) for lst in ("services", "vehicles", "clients") for r in snapshot[lst]]
    ids += [abs(int(r.get("id", 0))) for r in snapshot["incidents"]]
    snapshot["last_id"] = max([req.int("last_id")] + ids)
    return ok(company_id=member["company_id"], last_id=snapshot["last_id"], occupancy_ack=acks)


def finish_office(req, snapshot):
    service = find_service(snapshot, req.int("service_id"))
    expected = {"status": req.text("expected_status"), "driver_membership_id": req.int("expected_driver_membership_id"),
                "vehicle_plate": req.text("expected_vehicle_plate"), "date": req.text("expected_service_date")}
    current = {"status": service.get("status", "planned"), "driver_membership_id": int(service.get("driver_membership_id") or 0),
               "vehicle_plate": str(service.get("vehicle_plate", "")).strip().upper(), "date": service.get("date", "")}
    if expected != current:
        raise ApiError(409, "service_changed", "El servicio cambió. Actualiza antes de finalizarlo.")
    if current["status"] not in ("confirmed", "in_progress"):
        raise ApiError(409, "not_finishable", "Solo se puede finalizar un servicio confirmado o en curso.")
    mileage = req.int("final_mileage_km", -1)
    if not 0 <= mileage <= 9_999_999:
        raise ApiError(422, "invalid_mileage", "Indica los kilómetros finales.")
    service.update(status="completed", final_mileage_km=mileage, office_finished=True, driver_state="completed",
                   driver_finished_at=service.get("driver_finished_at") or now(), updated_at=now())
    service["mobile_revision"] = revision(service)
    # The finish moves the change cursor: a snapshot taken before it is refused («La operativa cambió
    # en otro dispositivo») unless it carries a newer record, whose id raises the desktop's cursor.
    snapshot["last_id"] += 1
    return ok(service_id=service["id"], status="completed", final_mileage_km=mileage)


def stage_revision(req, snapshot):
    record = req.json.get("record") or {}
    service = find_service(snapshot, int(record.get("id", 0)))
    if int(service.get("deca_document_id") or 0) <= 0 or int(record.get("deca_document_id") or 0) != int(service["deca_document_id"]):
        raise ApiError(409, "document_changed", "La hoja del servicio cambió. Actualiza antes de rectificar.")
    if service.get("status") in ("in_progress", "completed"):
        raise ApiError(409, "service_started", "El servicio ya comenzó.")
    held = service.get("status", "planned")
    service.update({k: v for k, v in record.items() if k != "id"})
    # The service is held planned while its new version is made; the sheet bound to it ends the hold.
    service.update(status="planned", deca_needs_update=True, updated_at=now(), staged_status=held)
    service["mobile_revision"] = revision(service)
    return ok(record=service)


@route("deca", "GET", "services.php")
def list_services(req):
    member = paid_member(req)
    rows = ops(req, member["company_id"])["services"][:max(1, min(1000, req.int("limit", 1000)))]
    keys = ("reference", "status", "date", "start_time", "end_time", "client_name", "client_tax_id", "origin",
            "destination", "vehicle_plate", "driver_membership_id", "driver_name", "deca_document_id",
            "driver_state", "final_mileage_km", "updated_at")
    return ok(services=[dict({k: s.get(k, "") for k in keys}, id=s["id"], source_id=s["id"],
                             seen_at=s.get("driver_seen_at", ""), started_at=s.get("driver_started_at", ""),
                             finished_at=s.get("driver_finished_at", "")) for s in rows])


@route("deca", "POST", "services.php")
def delete_service(req):
    member = paid_member(req)
    if req.text("action") != "delete":
        raise ApiError(422, "invalid_action", "Acción no admitida.")
    snapshot = ops(req, member["company_id"])
    service = find_service(snapshot, req.int("source_id"))
    if service.get("status") in ("in_progress", "completed"):
        raise ApiError(409, "service_started", "No se puede eliminar un servicio iniciado o finalizado.")
    snapshot["services"].remove(service)
    return ok(source_id=service["id"], message="Servicio eliminado.")


@route("deca", "GET", "service_work_order.php")
def work_order(req):
    member = paid_member(req)
    service = find_service(ops(req, member["company_id"]), req.int("source_id"))
    company = req.db.get("companies", member["company_id"]) or {}
    lines = ["Parte de trabajo - %s" % company.get("legal_name", ""),
             "Servicio %s" % (service.get("reference") or service["id"]),
             "Fecha: %s  %s-%s" % (service.get("date", ""), service.get("start_time", ""), service.get("end_time", "")),
             "Ruta: %s -> %s" % (service.get("origin", ""), service.get("destination", "")),
             "Cliente: %s" % service.get("client_name", ""), "Vehiculo: %s" % service.get("vehicle_plate", ""),
             "Conductor: %s" % service.get("driver_name", ""), "Pasajeros: %s" % service.get("passengers", 0)]
    transfer = service.get("collaborator_transfer") or {}
    if transfer.get("active"):
        lines[-2:] = ["Colaborador: %s" % transfer.get("collaborator_name", ""), "Precio acordado: %s" % transfer.get("price_text", "")]
    return Raw(pdf(lines), "application/pdf")


@route("deca", "GET", "service_multi.php")
def multi_capabilities(req):
    member = paid_member(req)
    return ok(company_id=member["company_id"], multi_service_version=2)


@route("deca", "POST", "mobile_confirm_without_deca.php")
def confirm_without_deca(req):
    member = paid_member(req)
    service = find_service(ops(req, member["company_id"]), req.int("source_id"))
    if service.get("mobile_revision") != req.text("expected_revision"):
        raise ApiError(409, "revision_changed", "El servicio cambió. Actualiza antes de confirmarlo.")
    if int(service.get("deca_document_id") or 0) > 0:
        raise ApiError(409, "has_document", "El servicio ya tiene DeCA.")
    service.update(status="confirmed", deca_needs_update=False, updated_at=now())
    service["mobile_revision"] = revision(service)
    return ok(record=service)


@route("deca", "GET", "allowance_costs.php")
def allowance_costs(req):
    """Approved allowances (table "allowance_entries": source_id, amount_cents, status) per service."""
    member = paid_member(req)
    per_service, unassigned = {}, [0, 0]
    for entry in req.db.rows("allowance_entries", company_id=member["company_id"], status="approved"):
        cents = int(entry.get("amount_cents", 0))
        if int(entry.get("source_id") or 0) > 0:
            row = per_service.setdefault(int(entry["source_id"]), [0, 0])
        else:
            row = unassigned
        row[0], row[1] = row[0] + cents, row[1] + 1
    return ok(cost_version="1", currency="EUR", company_id=member["company_id"], as_of=now(),
              services=[{"source_id": k, "approved_cents": v[0], "approved_count": v[1]} for k, v in sorted(per_service.items())],
              unassigned_approved_cents=unassigned[0], unassigned_approved_count=unassigned[1])


@route("deca", "POST", "service_multi.php")
def create_multi(req):
    """One service per vehicle of a multi-vehicle group, from the shared record; a request_key is
    answered once (a repeat gets the same group back)."""
    member = paid_member(req)
    key = req.text("request_key")
    if not key:
        raise ApiError(422, "request_key_required", "Falta la clave de la solicitud.")
    done = req.db.first("multi_requests", company_id=member["company_id"], request_key=key)
    snapshot = ops(req, member["company_id"])
    if done is None:
        record, units = req.json.get("record") or {}, req.json.get("units") or []
        if not 2 <= len(units) <= 20:
            raise ApiError(422, "invalid_units", "Prepara entre 2 y 20 vehículos.")
        group = "MG-%s" % secrets.token_hex(6)
        cash_unit = req.int("collect_cash_unit", 0)
        base_id = max([snapshot["last_id"]] + [int(s["id"]) for s in snapshot["services"]]) + 1
        ids = []
        for number, unit in enumerate(units, 1):
            service = dict(record, **{k: unit[k] for k in ("vehicle_plate", "driver_membership_id", "passengers",
                                                            "team_driving", "secondary_driver_membership_id") if k in unit})
            service.update(id=base_id + number - 1, status="planned", deca_document_id=0, deca_needs_update=False,
                           reference="%s-%d" % (record.get("reference") or "MV", number), multi_group_id=group,
                           multi_unit_number=number, multi_total_units=len(units), created_at=now(), updated_at=now(),
                           sale_price=unit.get("sale_price", record.get("sale_price", 0)),
                           collect_cash=unit.get("collect_cash", cash_unit == number))
            driver = req.db.get("memberships", int(service.get("driver_membership_id") or 0))
            service["driver_name"] = driver.get("driver_name", "") if driver else ""
            service["mobile_revision"] = revision(service)
            snapshot["services"].append(service)
            ids.append(service["id"])
        snapshot["last_id"] = max(snapshot["last_id"], max(ids))
        done = req.db.insert("multi_requests", {"company_id": member["company_id"], "request_key": key,
                                                "multi_group_id": group, "service_ids": ids})
    records = [s for s in snapshot["services"] if int(s["id"]) in done["service_ids"]]
    return ok(company_id=member["company_id"], multi_group_id=done["multi_group_id"], records=records)


def bound_create(canarias):
    """create_document.php bound to a service (mobile_service_id): the sheet is made only for the
    service's current revision, then linked to it, which is confirmed; with mobile_keep_planned no
    confirmation is asked and the service keeps its state (the one it had before a staged revision)."""
    import deca_documents

    def handler(req):
        service_id = req.int("mobile_service_id", 0)
        if service_id <= 0:
            return deca_documents.create(req, canarias)
        member = paid_member(req)
        service = find_service(ops(req, member["company_id"]), service_id)
        if service.get("mobile_revision") != req.text("mobile_expected_revision"):
            raise ApiError(409, "service_changed", "El servicio cambió. Actualiza antes de generar su DeCA.")
        reply = deca_documents.create(req, canarias)
        held = service.pop("staged_status", service.get("status", "planned"))
        service.update(deca_document_id=reply["document"]["id"], deca_generated_at=now(), deca_needs_update=False,
                       status=held if req.value("mobile_keep_planned") else "confirmed",
                       updated_at=now())
        service["mobile_revision"] = revision(service)
        return reply
    return handler


route("deca", "POST", "create_document.php")(bound_create(False))
route("deca", "POST", "create_canarias_document.php")(bound_create(True))



def collaborator_reply(req, company_id, service, request_id=None):
    transfer = service.get("collaborator_transfer") or {"active": False, "revision": 0, "collaborator_id": 0,
                                                         "collaborator_name": "", "price_text": ""}
    reply = ok(company_id=company_id, source_id=service["id"], collaborator_transfer_version=1,
               service_revision=service["mobile_revision"], transfer=transfer, record=service)
    if request_id is not None:
        reply["request_id"] = request_id
    return reply


@route("deca", "GET", "service_collaborator.php")
def service_collaborator(req):
    member = paid_member(req)
    service = find_service(ops(req, member["company_id"]), req.int("source_id"))
    return collaborator_reply(req, member["company_id"], service)


@route("deca", "POST", "service_collaborator.php")
def mutate_service_collaborator(req):
    """Hands a service to a collaborator company of the directory (table "collaborators": company_id,
    name, active) or takes it back, against the service's revision; a request_id is applied once."""
    member = paid_member(req)
    service = find_service(ops(req, member["company_id"]), req.int("source_id"))
    request_id = req.text("request_id")
    if request_id and request_id == (service.get("collaborator_transfer") or {}).get("request_id"):
        return collaborator_reply(req, member["company_id"], service, request_id)
    if service.get("mobile_revision") != req.text("expected_revision"):
        raise ApiError(409, "service_changed", "El servicio cambió. Actualiza antes de transferirlo.")
    current = service.get("collaborator_transfer") or {"active": False, "revision": 0}
    if req.text("action") == "release":
        if not current.get("active"):
            raise ApiError(409, "not_transferred", "El servicio no está transferido.")
        transfer = {"active": False, "revision": current["revision"] + 1, "collaborator_id": 0,
                    "collaborator_name": "", "price_text": ""}
    elif req.text("action") == "assign":
        if service.get("status") in ("in_progress", "completed", "cancelled"):
            raise ApiError(409, "service_closed", "Solo se transfiere un servicio pendiente de realizar.")
        collaborator = req.db.get("collaborators", req.int("collaborator_id"))
        if collaborator is None or collaborator.get("company_id") != member["company_id"] or not collaborator.get("active", True):
            raise ApiError(422, "invalid_collaborator", "Elige un colaborador activo del directorio.")
        transfer = {"active": True, "revision": current["revision"] + 1, "collaborator_id": collaborator["id"],
                    "collaborator_name": collaborator.get("name", ""), "price_text": req.text("price_text")[:120]}
    else:
        raise ApiError(422, "invalid_action", "Acción no admitida.")
    service["collaborator_transfer"] = dict(transfer, request_id=request_id)
    service.update(collaborator_transfer_active=transfer["active"], collaborator_name=transfer["collaborator_name"],
                   updated_at=now())
    service["mobile_revision"] = revision(service)
    reply = collaborator_reply(req, member["company_id"], service, request_id)
    reply["transfer"] = transfer
    return reply
