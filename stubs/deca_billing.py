"""Stand-in for the customer invoicing of DeCa Viajeros (billing_company.php and invoice_payments.php
under fleet-portal.example /deca/api/, read by DecaApiClient.invoiceData, saveInvoiceProfile,
createCustomerInvoice, setInvoicePaid, invoicePayments and submitInvoicePayment). It keeps each
company's billing profile and numbering, numbers and totals the invoices it is sent, echoes what
was sent, and keeps a ledger of payments and reversals. The company has not activated VERI*FACTU,
so the fiscal edition it reports is the plain one (no AEAT record). Not the real service."""
from datetime import date
from decimal import ROUND_HALF_UP, Decimal

from server import ApiError, now, ok, route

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
              verifactu_api_version=0, verifactu_enabled=False, verifactu_environment="disabled",
              billing_edition=edition(company))


@route("deca", "GET", "billing_company.php")
def billing_company(req):
    membership = req.member()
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
    membership = req.member()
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
    company_id = req.member()["company_id"]
    return payments_reply(req.db, company_id, company_invoice(req, company_id))


@route("deca", "POST", "invoice_payments.php")
def invoice_payment_action(req):
    company_id, db = req.member()["company_id"], req.db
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
    company_id = req.member()["company_id"]
    quotes = req.db.rows("quotes", company_id=company_id)
    numbering = {"active": True, "next_number": 1 + max([q.get("quote_number") or 0 for q in quotes] or [0])}
    if req.text("service_id"):
        service_id = req.int("service_id")
        bound = next((q for q in quotes if q["workflow"]["status"] == "accepted"
                      and service_id in ([q["workflow"]["service_id"]] + q["workflow"].get("service_ids", []))), None)
        return ok(workflow_version=1, quote=bound)
    return ok(company_id=company_id, workflow_version=1, quotes=list(reversed(quotes)), quote_numbering=numbering)
