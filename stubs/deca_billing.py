"""Stand-in for the customer invoicing of DeCa Viajeros (billing_company.php and invoice_payments.php
under fleet-portal.example /deca/api/, read by DecaApiClient.invoiceData, saveInvoiceProfile,
createCustomerInvoice, setInvoicePaid, invoicePayments and submitInvoicePayment). It keeps each
company's billing profile and numbering, numbers and totals the invoices it is sent, echoes what
was sent, and keeps a ledger of payments and reversals. The company has not activated VERI*FACTU,
so the fiscal edition it reports is the plain one (no AEAT record). Not the real service."""
import base64
import os
import subprocess
from datetime import date, timedelta
from decimal import ROUND_HALF_UP, Decimal

from server import HERE, ApiError, now, ok, paid_member, route

CENT = Decimal("0.01")


def money(value):
    return Decimal(str(value)).quantize(CENT, ROUND_HALF_UP)


def profile_of(db, company_id):
    row = db.first("billing_profiles", company_id=company_id)
    if row is None:
        row = db.insert("billing_profiles", {"company_id": company_id, "address": "", "city": "", "postal_code": "",
                                             "province": "", "country": "España", "email": "", "phone": "", "iban": "",
                                             "invoice_series": "F%d" % date.today().year, "next_number": 1,
                                             "default_tax_rate": 10.0, "default_payment_terms": ""})
    return row


def series_rows(db, company_id):
    profile = profile_of(db, company_id)
    rows = {r["series"]: r for r in db.rows("invoice_series", company_id=company_id)}
    if profile["invoice_series"] not in rows:
        rows[profile["invoice_series"]] = db.insert("invoice_series", {
            "company_id": company_id, "series": profile["invoice_series"], "series_kind": "ordinary",
            "next_number": int(profile["next_number"])})
    return sorted(rows.values(), key=lambda r: r["id"])


def payment_summary(db, invoice):
    entries = db.rows("invoice_ledger", invoice_id=invoice["id"])
    total = money(invoice["total_amount"])
    if entries:
        paid, source = sum((money(e["amount"]) for e in entries), Decimal("0.00")), "ledger"
    elif invoice["status"] == "paid":
        paid, source = total, "legacy_binary"
    else:
        paid, source = Decimal("0.00"), "unpaid"
    remaining = total - paid
    state = "credit" if remaining < 0 else "paid" if remaining == 0 and paid != 0 else "partial" if paid > 0 else "unpaid"
    return {"paid_amount": str(paid), "remaining_amount": str(remaining), "payment_state": state,
            "ledger_entries": len(entries), "source": source}


def invoice_json(db, invoice):
    row = {k: v for k, v in invoice.items() if k not in ("company_id", "mobile_request_key")}
    row["payment_summary"] = payment_summary(db, invoice)
    return row


def edition(company):
    return {"company_id": company["id"], "fiscal_product": "rentatec-legacy", "component": "rentatec-legacy",
            "system_id": "PB", "server_release": "legacy", "product_version": "1.9.38", "build": 225,
            "issuer_tax_id": company["tax_id"], "can_read_history": True, "can_manage_payments": True,
            "adoption_state": "not_adopted", "can_issue": True, "reason_code": "legacy_not_migrated"}


def billing_data(db, company_id):
    company = db.get("companies", company_id)
    profile = {k: v for k, v in profile_of(db, company_id).items() if k not in ("id", "company_id")}
    invoices = [invoice_json(db, i) for i in reversed(db.rows("invoices", company_id=company_id))]
    series = [{"series": r["series"], "series_kind": r["series_kind"], "next_number": r["next_number"]}
              for r in series_rows(db, company_id)]
    return ok(company_id=company_id, profile=profile, invoices=invoices, invoice_series=series,
              mobile_invoice_api_version=1, billing_workspace_api_version=1, electronic_invoice_api_version=1,
              electronic_capabilities={"facturae_payment_details": True},
              verifactu_api_version=0, verifactu_enabled=False, verifactu_environment="disabled",
              billing_edition=edition(company))


@route("deca", "GET", "billing_company.php")
def billing_company(req):
    membership = paid_member(req)
    return billing_data(req.db, membership["company_id"])


def create_invoice(req, company_id):
    body, db = req.json, req.db
    key = req.text("mobile_request_key")
    if not key:
        raise ApiError(422, "invalid_request_key", "Falta la clave del envío.")
    same = db.first("invoices", company_id=company_id, mobile_request_key=key)
    if same is None:
        correction = int(body.get("correction_of_invoice_id") or 0)
        original = db.get("invoices", correction) if correction else None
        if correction and (original is None or original["company_id"] != company_id):
            raise ApiError(422, "invoice_validation", "La factura original no existe en esta empresa.")
        name = str(body.get("correction_series") if correction else body.get("invoice_series")
                   or profile_of(db, company_id)["invoice_series"]).strip()
        if not name:
            raise ApiError(422, "invoice_validation", "Falta la serie de la factura.")
        counter = next((r for r in series_rows(db, company_id) if r["series"] == name), None)
        if counter is None:
            counter = db.insert("invoice_series", {"company_id": company_id, "series": name,
                                                   "series_kind": "corrective" if correction else "ordinary",
                                                   "next_number": 1})
        number = int(counter["next_number"])
        counter["next_number"] = number + 1
        profile = profile_of(db, company_id)
        if profile["invoice_series"] == name:
            profile["next_number"] = number + 1
        company = db.get("companies", company_id)
        base = money(body.get("base_amount", "0"))
        rate = money(body.get("tax_rate", "0"))
        tax = (base * rate / 100).quantize(CENT, ROUND_HALF_UP)
        invoice = {k: v for k, v in body.items() if k not in ("action", "company_id", "invoice_series")}
        invoice.update({"company_id": company_id, "mobile_request_key": key, "series": name, "sequence_number": number,
                        "invoice_number": "%s-%04d" % (name, number), "base_amount": str(base), "tax_rate": str(rate),
                        "tax_amount": str(tax), "total_amount": str(base + tax), "status": "issued",
                        "issuer_name": company["legal_name"], "issuer_tax_id": company["tax_id"],
                        "issuer_email": profile["email"], "issuer_phone": profile["phone"], "iban": profile["iban"],
                        "created_at": now(), "updated_at": now(), "paid_at": ""})
        if original is not None:
            invoice.update({"original_invoice_number": original["invoice_number"], "original_series": original["series"],
                            "original_issue_date": original["issue_date"]})
        same = db.insert("invoices", invoice)
    return ok(company_id=company_id, mobile_request_key=key, invoice=invoice_json(db, same))


@route("deca", "POST", "billing_company.php")
def billing_company_action(req):
    membership = paid_member(req)
    company_id, action, db = membership["company_id"], req.text("action"), req.db
    if action == "create":
        return create_invoice(req, company_id)
    if action == "save_profile":
        sent = req.value("profile") or {}
        profile = profile_of(db, company_id)
        for name in ("address", "city", "postal_code", "province", "country", "email", "phone", "iban",
                     "invoice_series", "default_payment_terms"):
            profile[name] = str(sent.get(name, profile[name])).strip()
        next_number = int(sent.get("next_number", profile["next_number"]))
        if next_number < 1:
            raise ApiError(422, "invalid_next_number", "El siguiente número debe ser 1 o mayor.")
        profile["next_number"] = next_number
        profile["default_tax_rate"] = float(sent.get("default_tax_rate", profile["default_tax_rate"]))
        counter = next((r for r in series_rows(db, company_id) if r["series"] == profile["invoice_series"]))
        counter["next_number"] = next_number
        return billing_data(db, company_id)
    if action in ("mark_paid", "mark_unpaid"):
        invoice = db.get("invoices", req.int("invoice_id"))
        if invoice is None or invoice["company_id"] != company_id:
            raise ApiError(404, "invoice_not_found", "La factura no existe en esta empresa.")
        if db.rows("invoice_ledger", invoice_id=invoice["id"]):
            raise ApiError(409, "payments_ledger", "Esta factura lleva sus cobros como movimientos: regístralos o revíertelos en Cobros.")
        invoice["status"] = "paid" if action == "mark_paid" else "issued"
        invoice["paid_at"] = now() if action == "mark_paid" else ""
        return billing_data(db, company_id)
    raise ApiError(400, "unknown_action", "Acción de facturación desconocida.")


def payments_reply(db, company_id, invoice, **fields):
    entries = [{k: v for k, v in e.items() if k not in ("invoice_id", "request_id")}
               for e in db.rows("invoice_ledger", invoice_id=invoice["id"])]
    return ok(company_id=company_id, invoice_id=invoice["id"], billing_workspace_api_version=1,
              payments=entries, payment_summary=payment_summary(db, invoice), **fields)


def company_invoice(req, company_id):
    invoice = req.db.get("invoices", req.int("invoice_id"))
    if invoice is None or invoice["company_id"] != company_id:
        raise ApiError(404, "invoice_not_found", "La factura no existe en esta empresa.")
    return invoice


@route("deca", "GET", "invoice_payments.php")
def invoice_payments(req):
    company_id = paid_member(req)["company_id"]
    return payments_reply(req.db, company_id, company_invoice(req, company_id))


@route("deca", "POST", "invoice_payments.php")
def invoice_payment_action(req):
    company_id, db = paid_member(req)["company_id"], req.db
    invoice = company_invoice(req, company_id)
    key, action = req.text("request_id"), req.text("action")
    entry = next((e for e in db.rows("invoice_ledger", invoice_id=invoice["id"]) if e["request_id"] == key), None)
    if entry is None and action == "record_payment":
        amount = money(req.text("amount"))
        if amount <= 0:
            raise ApiError(422, "invalid_amount", "El importe cobrado debe ser mayor que cero.")
        entry = db.insert("invoice_ledger", {"invoice_id": invoice["id"], "request_id": key, "entry_type": "payment",
                                             "amount": str(amount), "paid_on": req.text("paid_on"),
                                             "payment_method": req.text("payment_method"),
                                             "reference": req.text("reference"), "notes": req.text("notes"),
                                             "reversed": False, "reverses_payment_id": 0, "created_at": now()})
    elif entry is None and action == "reverse_payment":
        original = db.get("invoice_ledger", req.int("payment_id"))
        if original is None or original["invoice_id"] != invoice["id"] or original["entry_type"] != "payment" \
                or original["reversed"]:
            raise ApiError(422, "invalid_payment", "El cobro no existe o ya está anulado.")
        original["reversed"] = True
        entry = db.insert("invoice_ledger", {"invoice_id": invoice["id"], "request_id": key, "entry_type": "reversal",
                                             "amount": str(-money(original["amount"])),
                                             "paid_on": date.today().isoformat(),
                                             "payment_method": original["payment_method"], "reference": "",
                                             "notes": req.text("reason"), "reversed": False,
                                             "reverses_payment_id": original["id"], "created_at": now()})
    elif entry is None:
        raise ApiError(400, "unknown_action", "Acción de cobro desconocida.")
    return payments_reply(db, company_id, invoice, request_id=key, payment_id=entry["id"])


@route("deca", "GET", "company_quotes.php")
def company_quotes(req):
    """The company's independent quotes; with service_id, the accepted quote bound to that service
    (null when it has none), which «Presupuesto PDF» checks before building a quote from the service."""
    company_id = paid_member(req)["company_id"]
    quotes = [planning_now(req.db, q) for q in req.db.rows("quotes", company_id=company_id)]
    numbering = {"active": True, "next_number": 1 + max([q.get("quote_number") or 0 for q in quotes] or [0])}
    if req.text("invoice_draft"):
        return quote_invoice_draft(req, company_id)
    if req.text("service_id"):
        service_id = req.int("service_id")
        bound = next((q for q in quotes if q["workflow"]["status"] == "accepted"
                      and service_id in ([q["workflow"]["service_id"]] + q["workflow"].get("service_ids", []))), None)
        return ok(workflow_version=1, quote=bound and public(bound), **(circuit(bound) if bound else {}))
    rows = [public(q) for q in reversed(quotes)]
    return ok(company_id=company_id, workflow_version=1, quotes=rows, quote_numbering=numbering)


QUOTE_TEXT = ("title", "customer_name", "customer_tax_id", "customer_email", "customer_phone", "origin", "destination",
              "departure_date", "return_date", "validity_date", "itinerary", "conditions", "currency")


def quote_line(item):
    quantity, price, vat, value = (int(item[k]) for k in ("quantity", "unit_price_cents", "vat_basis_points", "discount_value"))
    gross = quantity * price
    discount = {"none": 0, "percent": (gross * value + 5000) // 10000, "fixed": value}.get(item["discount_type"])
    if discount is None or not 0 <= discount <= gross or item["price_mode"] not in ("net", "gross"):
        raise ApiError(422, "invalid_data", "Revisa los conceptos del presupuesto.")
    net = gross - discount
    if item["price_mode"] == "net":
        base, tax = net, (net * vat + 5000) // 10000
    else:
        base = (net * 10000 + (10000 + vat) // 2) // (10000 + vat)
        tax = net - base
    return {"base_cents": base, "tax_cents": tax, "total_cents": base + tax, "discount_cents": discount}


@route("deca", "POST", "company_quotes.php")
def company_quote_save(req):
    """Saves a quote (action "save"): a new one takes the next number, an existing one must quote
    its current revision; the same request id answers with what it stored the first time."""
    company_id, db = paid_member(req)["company_id"], req.db
    if req.text("action") == "accept":
        return accept_quote(req, company_id)
    if req.text("action") == "replan":
        return replan_quote(req, company_id)
    if req.text("action") != "save":
        raise ApiError(400, "invalid_action", "Acción de presupuesto no disponible.")
    key = req.text("request_id")
    quotes = db.rows("quotes", company_id=company_id)
    numbering = lambda: {"active": True, "next_number": 1 + max([q["quote_number"] for q in quotes] or [0])}
    done = next((q for q in quotes if key in q.get("request_ids", [])), None)
    if done is not None:
        return ok(quote=public(done), quote_numbering=numbering())
    sent = req.value("data") or {}
    data = {k: str(sent.get(k, "")).replace("\r\n", "\n").replace("\r", "\n").strip() for k in QUOTE_TEXT}
    data["items"] = [dict(item, description=str(item.get("description", "")).strip()) for item in sent.get("items", [])]
    if not data["customer_name"] or not data["items"]:
        raise ApiError(422, "invalid_data", "Indica el cliente y al menos un concepto.")
    lines = [quote_line(item) for item in data["items"]]
    totals = {"lines": lines, "subtotal_cents": sum(l["base_cents"] for l in lines),
              "tax_cents": sum(l["tax_cents"] for l in lines)}
    totals["total_cents"] = totals["subtotal_cents"] + totals["tax_cents"]
    quote_id, revision = req.int("id"), req.int("expected_revision")
    if quote_id == 0:
        asked = (req.value("numbering") or {}).get("quote_number")
        number = int(asked) if asked else numbering()["next_number"]
        if any(q["quote_number"] == number for q in quotes):
            raise ApiError(409, "quote_number_taken", "Ese número de presupuesto ya existe.")
        quote = db.insert("quotes", {"company_id": company_id, "quote_number": number, "revision": 1, "request_ids": [key],
                                     "workflow": {"version": 1, "status": "draft", "accepted_revision": 0, "service_id": 0,
                                                  "accepted_by": 0, "accepted_at": "", "service_available": False,
                                                  "service_reference": "", "service_status": ""}})
        quotes.append(quote)
    else:
        quote = db.get("quotes", quote_id)
        if quote is None or quote["company_id"] != company_id:
            raise ApiError(404, "quote_not_found", "El presupuesto no existe en esta empresa.")
        if quote["revision"] != revision:
            raise ApiError(409, "quote_conflict", "El presupuesto ha cambiado. Recárgalo antes de guardar.")
        quote["revision"] = revision + 1
        quote["request_ids"].append(key)
    quote.update({"data": data, "totals": totals, "updated_at": now()})
    return ok(quote=public(quote), quote_numbering=numbering())


def public(quote):
    return {k: v for k, v in quote.items() if k not in ("company_id", "request_ids")}


def circuit(quote):
    """circuit_workflow_version 1 on the answers about a quote planned as a circuit (its workflow has trip_group_id)."""
    return {"circuit_workflow_version": 1} if "trip_group_id" in quote["workflow"] else {}


def quote_days(data):
    """The quote's days as the program counts them (quoteCircuitDays): both ends, when the return is
    after the departure; 0 for a one-day quote."""
    try:
        start, end = date.fromisoformat(data["departure_date"]), date.fromisoformat(data["return_date"])
    except ValueError:
        return 0
    return (end - start).days + 1 if end > start else 0


def accept_quote(req, company_id):
    """Accepts a quote: plans its service, or a quote of several days its circuit, in the company's
    operations (the Db table "ops" that desktop_ops.php serves) and binds the quote to it. A repeated
    request id is answered as already applied."""
    db, key = req.db, req.text("request_id")
    quote = db.get("quotes", req.int("id"))
    if quote is None or quote["company_id"] != company_id:
        raise ApiError(404, "quote_not_found", "El presupuesto no existe en esta empresa.")
    workflow = quote["workflow"]
    if workflow["status"] == "accepted" and workflow.get("request_id") == key:
        return ok(workflow_version=1, request_id=key, already_applied=True, quote=public(quote), **circuit(quote))
    if workflow["status"] == "accepted" or quote["revision"] != req.int("expected_revision"):
        raise ApiError(409, "quote_conflict", "El presupuesto ha cambiado o ya está aceptado. Recárgalo.")
    workflow.update({"status": "accepted", "accepted_revision": quote["revision"],
                     "accepted_by": req.account()["id"], "accepted_at": now(), "service_available": True,
                     "service_reference": "P%04d" % quote["quote_number"], "service_status": "planned",
                     "replan_allowed": False, "replan_reason": "", "request_id": key}, **plan_service(db, quote))
    return ok(workflow_version=1, request_id=key, already_applied=False, quote=public(quote), **circuit(quote))


def plan_service(db, quote):
    """Adds the quote's service, planned, to the company's operations (the Db table "ops" that
    desktop_ops.php serves) under a new id, at the quote's price before VAT (the program's sale price).
    A quote of several days gets one service a day, kept as the program keeps a new circuit
    (newCircuitStages): a trip group, ids after it, day n of m, the price shared out by day with the
    cents left over on the last. Returns the workflow's binding: service_id, and for a circuit
    trip_group_id and service_ids."""
    data, company_id, days = quote["data"], quote["company_id"], quote_days(quote["data"])
    if days > 31:
        raise ApiError(422, "invalid_data", "Un circuito debe durar entre 2 y 31 días.")
    snapshot = db.get("ops", company_id)
    if snapshot is None:
        snapshot = {"services": [], "vehicles": [], "clients": [], "driver_profiles": [], "incidents": [],
                    "id": company_id, "last_id": 0}
        db.table("ops")[str(company_id)] = snapshot
    first = 1 + max([int(s.get("id", 0)) for s in snapshot["services"]] + [int(snapshot.get("last_id", 0))])
    base, count = quote["totals"]["subtotal_cents"], days or 1
    ids = [first + day for day in range(1, days + 1)] or [first]
    for day, service_id in enumerate(ids, 1):
        service = {"id": service_id, "reference": "P%04d" % quote["quote_number"], "status": "planned",
                   "date": data["departure_date"], "origin": data["origin"],
                   "destination": data["destination"], "client_name": data["customer_name"],
                   "client_tax_id": data["customer_tax_id"], "trip_name": data["title"],
                   "sale_price": (base // count + (base % count if day == count else 0)) / 100}
        if days:
            service.update(reference=service["reference"] + "-D%d" % day, trip_group_id=first, trip_day=day,
                           trip_total_days=days, trip_name=data["title"] or "Circuito",
                           date=(date.fromisoformat(data["departure_date"]) + timedelta(day - 1)).isoformat())
        snapshot["services"].append(service)
    snapshot["last_id"] = ids[-1]
    return ({"service_id": ids[0], "trip_group_id": first, "service_ids": ids, "circuit_conversion_allowed": False}
            if days else {"service_id": ids[0]})


def planning_now(db, quote):
    """An accepted quote's binding as the operations hold it now: once its service (every day of its
    circuit) is deleted there, it is no longer available and the quote may be planned again
    (replan_allowed, with the reason); while any day stands, the circuit keeps the days it was planned with."""
    workflow = quote["workflow"]
    if workflow["status"] == "accepted":
        snapshot = db.get("ops", quote["company_id"]) or {"services": []}
        ids = workflow.get("service_ids", [workflow["service_id"]])
        service = next((s for i in ids for s in snapshot["services"] if int(s.get("id", 0)) == i), None)
        if "trip_group_id" in workflow and service is None:
            workflow["service_ids"] = []
        workflow.update({"service_available": service is not None, "replan_allowed": service is None,
                         "service_status": service.get("status", "planned") if service else workflow["service_status"],
                         "replan_reason": "" if service else "El servicio %s se eliminó de la planificación: vuelve a planificarlo."
                         % workflow["service_reference"]})
    return quote


def replan_quote(req, company_id):
    """«Volver a planificar»: the accepted quote whose service was deleted gets it planned again under a
    new id, keeping its accepted revision, customer and amounts. A repeated request id is answered as
    already applied."""
    db, key = req.db, req.text("request_id")
    quote = db.get("quotes", req.int("id"))
    if quote is None or quote["company_id"] != company_id:
        raise ApiError(404, "quote_not_found", "El presupuesto no existe en esta empresa.")
    workflow = planning_now(db, quote)["workflow"]
    if workflow.get("request_id") != key:
        if not workflow.get("replan_allowed") or quote["revision"] != req.int("expected_revision"):
            raise ApiError(409, "quote_conflict", "El presupuesto ha cambiado o su servicio sigue planificado. Recárgalo.")
        workflow.update({"service_available": True, "service_status": "planned", "replan_allowed": False,
                         "replan_reason": "", "request_id": key}, **plan_service(db, quote))
        return ok(workflow_version=1, replan_workflow_version=1, request_id=key, already_applied=False, quote=public(quote),
                  **circuit(quote))
    return ok(workflow_version=1, replan_workflow_version=1, request_id=key, already_applied=True, quote=public(quote),
              **circuit(quote))


def quote_invoice_draft(req, company_id):
    """The invoice draft of an accepted quote: its lines at net price with one VAT rate."""
    quote = req.db.get("quotes", req.int("quote_id"))
    if quote is None or quote["company_id"] != company_id or quote["workflow"]["status"] != "accepted":
        raise ApiError(404, "quote_not_found", "No hay un presupuesto aceptado con ese número.")
    data, items, lines = quote["data"], quote["data"]["items"], quote["totals"]["lines"]
    rates = {int(i["vat_basis_points"]) for i in items}
    draft = {"supported": len(rates) == 1 and all(i["price_mode"] == "net" and i["discount_type"] != "fixed" for i in items)}
    if not draft["supported"]:
        draft["reason"] = "Este presupuesto tiene varios tipos de IVA, precios con IVA incluido o descuentos fijos: revisa sus conceptos antes de facturarlo."
        return ok(workflow_version=1, quote=public(quote), invoice_draft=draft, **circuit(quote))
    rate = (Decimal(rates.pop()) / 100).quantize(CENT)
    base = (Decimal(quote["totals"]["subtotal_cents"]) / 100).quantize(CENT)
    tax = (base * rate / 100).quantize(CENT, ROUND_HALF_UP)
    draft.update({"quote_id": quote["id"], "service_id": quote["workflow"]["service_id"],
                  "accepted_revision": quote["workflow"]["accepted_revision"],
                  "customer_name": data["customer_name"], "customer_tax_id": data["customer_tax_id"],
                  "customer_email": data["customer_email"], "customer_phone": data["customer_phone"],
                  "linked_service_ids": quote["workflow"].get("service_ids", [quote["workflow"]["service_id"]]),
                  "service_date": data["departure_date"],
                  "invoice_lines": [{"description": i["description"], "quantity": str(i["quantity"]),
                                     "unit_price": str(Decimal(i["unit_price_cents"]) / 100),
                                     "discount_percent": str(Decimal(i["discount_value"]) / 100 if i["discount_type"] == "percent" else 0),
                                     "tax_rate": str(rate), "base_amount": str((Decimal(l["base_cents"]) / 100).quantize(CENT))}
                                    for i, l in zip(items, lines)],
                  "tax_rate": str(rate), "base_amount": str(base), "tax_amount": str(tax), "total_amount": str(base + tax)})
    if "trip_group_id" in quote["workflow"]:
        draft.update(trip_group_id=quote["workflow"]["trip_group_id"], service_from=data["departure_date"],
                     service_to=data["return_date"])
    return ok(workflow_version=1, quote=public(quote), invoice_draft=draft, **circuit(quote))


# The logo types that the stand-in reads with the JDK's ImageIO, which reads no WebP: mime type -> name
LOGO_TYPES = {"image/png": "PNG", "image/jpeg": "JPG"}


def branding_reply(db, company_id):
    logo = db.get("service_branding", company_id)
    return ok(company_id=company_id, work_order_branding_version=1, has_logo=logo is not None,
              image_data="data:image/png;base64," + logo["base64_data"] if logo else "")


@route("deca", "GET", "service_branding.php")
def service_branding(req):
    """The company's document logo, which quotes and work orders print."""
    return branding_reply(req.db, req.member()["company_id"])


@route("deca", "POST", "service_branding.php")
def save_service_branding(req):
    company_id = req.member(owner=True)["company_id"]
    if req.value("remove"):
        req.db.delete("service_branding", company_id)
    else:
        mime = req.text("mime_type") or "image/png"
        if mime not in LOGO_TYPES:
            raise ApiError(422, "invalid_logo", "El logo debe ser una imagen PNG o JPG: este servidor no lee WebP.")
        try:
            data = base64.b64decode(req.text("base64_data"), validate=True)
        except ValueError:
            data = b""
        # The JDK reads the image as the type it is sent as and keeps it as PNG, which the reply carries.
        done = subprocess.run(["java", os.path.join(HERE, "LogoToPng.java"), mime],
                              input=data, capture_output=True, timeout=120) if data else None
        if done is None or done.returncode == 1:
            raise ApiError(422, "invalid_logo", "El archivo no es una imagen %s válida." % LOGO_TYPES[mime])
        if done.returncode or len(done.stdout) > 8 * 1024 * 1024:
            raise ApiError(422, "logo_too_large", "Las dimensiones del logo superan el tamaño admitido.")
        req.db.table("service_branding")[str(company_id)] = {"id": company_id,
                                                             "base64_data": base64.b64encode(done.stdout).decode()}
    return branding_reply(req.db, company_id)
