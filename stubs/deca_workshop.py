"""Stand-in for the workshop and the vehicle tasks of DeCa Viajeros (fleet-portal.example /deca/api/),
not the real service:

- workshop.php: GET the company's parts, work orders and latest stock movements (search over SKU,
  name, location, plate and job); POST save_part, save_order and move_stock, each answered once
  per request_key (a resend of the same key gets the first result_id with duplicate true).
- vehicle_tasks.php: POST create / cancel / delete / finish of a vehicle task (ITV, taller,
  traslado), kept as a service of type vehicle_task in the company's desktop_ops snapshot
  (Db table "ops", shared with deca_services.py), also answered once per request_key.

Only paid companies reach these, as the real service asks.
"""
import hashlib
import re

from deca_services import ops as snapshot
from server import ApiError, now, ok, paid_member, route

MONEY = re.compile(r"^\d{1,8}\.\d{2}$")
DATE = re.compile(r"^\d{4}-\d{2}-\d{2}$")
TIME = re.compile(r"^\d{2}:\d{2}$")
ORDER_STATUSES = ("open", "in_progress", "completed", "cancelled")
TASK_KINDS = {"itv": "ITV", "workshop": "Taller", "transfer": "Traslado del vehículo", "other": "Otro encargo"}


def cents(value):
    return int(round(float(value) * 100))


def money(amount_cents):
    return "%d.%02d" % (amount_cents // 100, amount_cents % 100)


def order_json(req, order):
    parts = sum(-m["delta"] * cents(m["unit_cost"]) for m in req.db.rows("workshop_movements", order_id=order["id"]))
    out = {k: v for k, v in order.items() if k != "company_id"}
    out.update(parts_cost=money(max(parts, 0)), total_cost=money(max(parts, 0) + cents(order["labour_cost"])))
    return out


@route("deca", "GET", "workshop.php")
def workshop(req):
    company_id = paid_member(req)["company_id"]
    search = req.text("search").lower()[:120]

    def hit(*fields):
        return not search or any(search in str(f).lower() for f in fields)

    parts = [p for p in req.db.rows("workshop_parts", company_id=company_id) if hit(p["sku"], p["name"], p["location"])]
    orders = [o for o in req.db.rows("workshop_orders", company_id=company_id) if hit(o["vehicle_plate"], o["title"], o["notes"])]
    movements = sorted(req.db.rows("workshop_movements", company_id=company_id), key=lambda m: -m["id"])[:200]
    return ok(company_id=company_id, workshop_api_version=1, truncated=len(parts) > 1000 or len(orders) > 500,
              parts=[{k: v for k, v in p.items() if k != "company_id"} for p in parts[:1000]],
              orders=[order_json(req, o) for o in orders[:500]],
              movements=[{k: v for k, v in m.items() if k != "company_id"} for m in movements],
              counts={"parts": len(parts), "orders": len(orders)})


def invalid(message):
    raise ApiError(422, "invalid_workshop_value", message)


def owned(req, table, record_id, company_id):
    found = req.db.get(table, record_id)
    if found is None or found["company_id"] != company_id:
        raise ApiError(404, "workshop_not_found", "No existe ese registro de taller en esta empresa.")
    return found


def save_part(req, company_id, sent):
    sku, name = str(sent.get("sku", "")).strip(), str(sent.get("name", "")).strip()
    if not sku or not name or len(sku) > 80 or len(name) > 180:
        invalid("Indica la referencia y el nombre del repuesto.")
    if not MONEY.match(str(sent.get("unit_cost", ""))) or not 0 <= int(sent.get("minimum_stock", -1)) <= 1_000_000:
        invalid("Revisa el coste unitario y el stock mínimo.")
    part_id = int(sent.get("id") or 0)
    if any(p["sku"].lower() == sku.lower() and p["id"] != part_id for p in req.db.rows("workshop_parts", company_id=company_id)):
        raise ApiError(409, "duplicate_part_sku", "Ya existe un repuesto con esa referencia.")
    fields = dict(sku=sku, name=name, location=str(sent.get("location", "")).strip()[:120],
                  minimum_stock=int(sent["minimum_stock"]), unit_cost=sent["unit_cost"], active=bool(sent.get("active", True)))
    if part_id == 0:
        return req.db.insert("workshop_parts", dict(fields, company_id=company_id, revision=1, stock_quantity=0))["id"]
    part = owned(req, "workshop_parts", part_id, company_id)
    if int(sent.get("revision") or 0) != part["revision"]:
        raise ApiError(409, "workshop_conflict", "El repuesto cambió en otro equipo. Actualiza antes de guardar.")
    part.update(fields, revision=part["revision"] + 1)
    return part_id


def save_order(req, company_id, sent):
    title, status = str(sent.get("title", "")).strip(), str(sent.get("status", ""))
    if not title or len(title) > 180 or status not in ORDER_STATUSES:
        invalid("Indica el trabajo y un estado válido.")
    planned = str(sent.get("planned_date", "")).strip()
    if planned and not DATE.match(planned) or not MONEY.match(str(sent.get("labour_cost", ""))):
        invalid("Revisa la fecha y la mano de obra.")
    vehicle = next((v for v in snapshot(req, company_id)["vehicles"] if int(v.get("id", 0)) == int(sent.get("vehicle_id") or 0)), None)
    if vehicle is None:
        raise ApiError(422, "invalid_workshop_vehicle", "El autocar no pertenece a la empresa.")
    fields = dict(vehicle_id=int(vehicle["id"]), vehicle_plate=str(vehicle.get("plate", "")).upper() or "-", title=title,
                  status=status, planned_date=planned, odometer_km=max(0, int(sent.get("odometer_km") or 0)),
                  labour_cost=sent["labour_cost"], notes=str(sent.get("notes", "")).strip()[:2000])
    order_id = int(sent.get("id") or 0)
    if order_id == 0:
        return req.db.insert("workshop_orders", dict(fields, company_id=company_id, revision=1))["id"]
    order = owned(req, "workshop_orders", order_id, company_id)
    if int(sent.get("revision") or 0) != order["revision"]:
        raise ApiError(409, "workshop_conflict", "La orden cambió en otro equipo. Actualiza antes de guardar.")
    if order["status"] in ("completed", "cancelled"):
        raise ApiError(409, "workshop_order_closed", "La orden ya está cerrada.")
    if req.db.rows("workshop_movements", order_id=order_id) and fields["vehicle_id"] != order["vehicle_id"]:
        raise ApiError(409, "workshop_order_vehicle_locked", "La orden ya tiene repuestos: no se puede cambiar el autocar.")
    order.update(fields, revision=order["revision"] + 1)
    return order_id


def move_stock(req, company_id, body):
    delta, reason = int(body.get("delta") or 0), str(body.get("reason", "")).strip()
    if delta == 0 or not reason:
        raise ApiError(422, "stock_movement_required", "Indica la cantidad y el motivo del movimiento.")
    part = owned(req, "workshop_parts", int(body.get("part_id") or 0), company_id)
    if not part["active"]:
        raise ApiError(409, "inactive_workshop_part", "El repuesto está desactivado.")
    if part["stock_quantity"] + delta < 0:
        raise ApiError(409, "insufficient_workshop_stock", "No hay existencias suficientes.")
    order_id = int(body.get("order_id") or 0)
    if order_id and owned(req, "workshop_orders", order_id, company_id)["status"] in ("completed", "cancelled"):
        raise ApiError(409, "workshop_order_closed", "La orden ya está cerrada.")
    part.update(stock_quantity=part["stock_quantity"] + delta, revision=part["revision"] + 1)
    return req.db.insert("workshop_movements", dict(company_id=company_id, part_id=part["id"], part_name=part["name"],
                                                    order_id=order_id, delta=delta, unit_cost=part["unit_cost"],
                                                    reason=reason[:500], created_at=now()))["id"]


@route("deca", "POST", "workshop.php")
def workshop_write(req):
    company_id = paid_member(req, owner=True)["company_id"]
    body, done = req.json, req.db.table("workshop_requests")
    key = str(body.get("request_key", ""))
    if not re.fullmatch(r"[0-9a-fA-F-]{36}", key):
        raise ApiError(422, "invalid_request_key", "Falta la clave del envío.")
    seen = done.get("%d:%s" % (company_id, key))
    if seen is not None:
        return ok(company_id=company_id, workshop_api_version=1, result_id=seen, duplicate=True)
    action = body.get("action")
    if action == "save_part" and isinstance(body.get("part"), dict):
        result = save_part(req, company_id, body["part"])
    elif action == "save_order" and isinstance(body.get("order"), dict):
        result = save_order(req, company_id, body["order"])
    elif action == "move_stock":
        result = move_stock(req, company_id, body)
    else:
        raise ApiError(422, "invalid_workshop_action", "Operación de taller no válida.")
    done["%d:%s" % (company_id, key)] = result
    return ok(company_id=company_id, workshop_api_version=1, result_id=result, duplicate=False)


def task_revision(task):
    fields = [task.get(k) for k in ("status", "date", "start_time", "origin", "destination", "vehicle_plate",
                                    "driver_membership_id", "office_finished", "updated_at")]
    return hashlib.sha256(repr(fields).encode()).hexdigest()


def task_json(task):
    out = dict(task, driver_membership_id=str(task["driver_membership_id"]), deca_document_id="0",
               office_finished="1" if task.get("office_finished") else "0")
    return out


@route("deca", "POST", "vehicle_tasks.php")
def vehicle_tasks(req):
    member = paid_member(req, owner=True)
    company_id, body = member["company_id"], req.json
    done = req.db.table("vehicle_task_requests")
    key = "%d:%s" % (company_id, body.get("request_key", ""))
    if not str(body.get("request_key", "")).strip():
        raise ApiError(422, "invalid_request_key", "Falta la clave de esta operación.")
    if key in done:
        return done[key]
    ops = snapshot(req, company_id)
    action = body.get("action")
    if action == "create":
        sent = body.get("record") if isinstance(body.get("record"), dict) else {}
        driver = req.db.get("memberships", int(sent.get("driver_membership_id") or 0))
        if driver is None or driver["company_id"] != company_id:
            raise ApiError(422, "invalid_driver", "El conductor no pertenece a la empresa.")
        fields = {k: str(sent.get(k, "")).strip() for k in ("task_kind", "date", "start_time", "origin", "destination", "vehicle_plate", "notes")}
        appointment = str(sent.get("appointment_time") or "").strip()
        if not DATE.match(fields["date"]) or not TIME.match(fields["start_time"]) or appointment and not TIME.match(appointment) \
                or not fields["origin"] or not fields["destination"] or not fields["vehicle_plate"]:
            raise ApiError(422, "invalid_vehicle_task", "Completa fecha, salida, origen, destino y matrícula.")
        notes = ("Cita: %s\n" % appointment if appointment else "") + fields["notes"]
        ops["last_id"] = max([ops["last_id"]] + [int(s.get("id", 0)) for s in ops["services"]]) + 1
        # The reference follows the company's service series (SV-year-NNNN), as for any other service.
        prefix = "SV-%s-" % fields["date"][:4]
        last = max([int(s["reference"][len(prefix):]) for s in ops["services"]
                    if str(s.get("reference", "")).startswith(prefix) and s["reference"][len(prefix):].isdigit()] + [0])
        task = dict(id=ops["last_id"], reference="%s%04d" % (prefix, last + 1), service_type="vehicle_task", task_kind=fields["task_kind"], status="confirmed",
                    date=fields["date"], start_time=fields["start_time"], end_time="", origin=fields["origin"],
                    destination=fields["destination"], vehicle_plate=fields["vehicle_plate"].upper(),
                    driver_membership_id=driver["id"], driver_name=driver.get("driver_name", ""), notes=notes,
                    details=TASK_KINDS.get(fields["task_kind"], "Encargo de vehículo"), deca_document_id=0, sale_price=0,
                    estimated_km=0, fuel_cost=0, toll_cost=0, parking_cost=0, driver_cost=0, other_cost=0, office_finished=False, driver_state="pending",
                    updated_at=now())
        ops["services"].append(task)
    else:
        task = next((s for s in ops["services"] if int(s.get("id", 0)) == int(body.get("source_id") or 0)
                     and s.get("service_type") == "vehicle_task"), None)
        if task is None:
            raise ApiError(404, "vehicle_task_not_found", "No existe ese encargo en esta empresa.")
        if task.get("mobile_revision") != body.get("expected_revision"):
            raise ApiError(409, "vehicle_task_changed", "El encargo cambió. Actualiza su estado antes de continuar.")
        untouched = task.get("driver_state", "pending") == "pending" and not task.get("office_finished")
        if action == "cancel" and task["status"] in ("planned", "confirmed") and untouched:
            task.update(status="cancelled", updated_at=now())
        elif action == "finish" and task["status"] in ("confirmed", "in_progress") and not task.get("office_finished"):
            task.update(status="completed", office_finished=True, driver_finished_at=now(), updated_at=now())
        elif action == "delete" and task["status"] == "cancelled" and untouched:
            ops["services"].remove(task)
            reply = done[key] = ok(company_id=company_id, deleted=True, source_id=task["id"])
            return reply
        elif action in ("cancel", "finish", "delete"):
            raise ApiError(409, "vehicle_task_state", "El encargo ya no admite esta operación.")
        else:
            raise ApiError(422, "invalid_action", "Operación de encargo no válida.")
    task["mobile_revision"] = task_revision(task)
    reply = done[key] = ok(company_id=company_id, record=task_json(task))
    return reply
