"""Billing stand-in (billing.php on both backends, and the Stripe billing portal page on
billing.stripe.com). It behaves like a payment provider whose payments never complete: status lists
the plans as purchasable, checkout opens a checkout page on this server that says the payment can't
be completed here and never returns success, the billing portal opens a portal page for the company,
and sync reports the company's subscription unchanged (inactive). Prepaid sheets (credits_* actions,
contract vultor-creditos-v1) answer unpaid: the balance is 0, no package can be bought and a credit
checkout is refused; only test code grants sheets (Db.credits). A registered company has no active
subscription; only test code marks one paid (Db.paid, see src/test/resources/stubs/test_billing.py),
never a start, setting or data file.
"""
import re
from html import escape

from server import MOUNTS, ApiError, Mount, Raw, db, new_revision, now, ok, route, subscription

# The billing portal's host, which the program names; its pages are served here.
MOUNTS.append(Mount("billing.stripe.com", "/p/session/", "stripe"))

# plan id -> (tier, period, price in euro cents)
PLANS = {
    "monthly": ("full", "P1M", 4900),
    "yearly": ("full", "P1Y", 49000),
    "deca_monthly": ("deca_only", "P1M", 1900),
    "deca_yearly": ("deca_only", "P1Y", 19000),
}
# prepaid sheet packages: id -> (sheets, price in euro cents), at 50 cents a sheet
CREDIT_PACKAGES = {"credits_10": (10, 500), "credits_20": (20, 1000), "credits_50": (50, 2500)}


def credit_status(db, company_id, sub):
    """The company's prepaid sheets: a company without an active full subscription pays by sheet."""
    balance = getattr(db, "credits", {}).get(int(company_id), 0)
    credit_mode = sub["tier"] != "full"
    effective = "subscription" if sub["tier"] == "full" else "credits" if balance > 0 else "none"
    packages = [{"id": key, "credits": n, "price_cents": cents} for key, (n, cents) in CREDIT_PACKAGES.items()]
    return {"contract": "vultor-creditos-v1", "company_id": company_id, "currency": "eur", "unit_price_cents": 50,
            "balance": balance, "credit_mode": credit_mode, "can_purchase": False, "effective_mode": effective,
            "packages": packages}


@route(("deca", "truck"), "POST", "billing.php")
def billing(req):
    membership = req.member(owner=True)
    company_id = membership["company_id"]
    sub = subscription(req.db, company_id)
    state = {"active": sub["active"], "status": sub["status"], "tier": sub["tier"], "provider": ""}
    action = req.text("action")
    if action == "status":
        plans = [{"plan": plan, "tier": tier, "period": period, "currency": "eur", "amount_cents": cents,
                  "available": True} for plan, (tier, period, cents) in PLANS.items()]
        return ok(company_id=company_id, can_purchase=True, plans=plans, subscription=state)
    if action == "sync":
        opened = req.db.rows("billing_checkouts", company_id=company_id)
        if sub["active"]:
            message = "Suscripción activa."
        elif opened:
            message = "El pago no se ha completado: la empresa sigue sin suscripción activa."
        else:
            message = "La empresa no tiene suscripción activa."
        return ok(company_id=company_id, message=message, subscription=state)
    if action == "credits_status":
        return ok(**credit_status(req.db, company_id, sub))
    if action in ("credits_sync", "credits_cancel"):
        # No checkout was ever opened here, so any request id is unknown.
        return ok(request_id=req.text("request_id"), purchase_state="not_found", **credit_status(req.db, company_id, sub))
    if action == "credits_resume":
        return ok(purchase_state="none", **credit_status(req.db, company_id, sub))
    if action == "credits_checkout":
        if req.text("package_id") not in CREDIT_PACKAGES:
            raise ApiError(422, "invalid_package", "El paquete de hojas no existe.")
        raise ApiError(409, "billing_unavailable",
                       "Los pagos no están disponibles en este servidor: la empresa sigue sin suscripción activa.")
    if action == "checkout":
        plan = req.text("plan")
        if plan not in PLANS:
            raise ApiError(422, "invalid_plan", "El plan elegido no existe.")
        if sub["active"]:
            raise ApiError(409, "already_subscribed", "La empresa ya tiene una suscripción activa. Gestiónala desde el portal.")
        checkout = req.db.insert("billing_checkouts", {"session": new_revision(), "company_id": company_id, "plan": plan,
                                                       "account_id": membership["account_id"], "created_at": now()})
        mount = req.mount
        return ok(company_id=company_id, plan=plan,
                  url="https://%s%sbilling_checkout.php?session=%s" % (mount.host, mount.prefix, checkout["session"]))
    if action == "portal":
        portal = req.db.insert("billing_portal_sessions", {"session": new_revision(), "company_id": company_id,
                                                           "created_at": now()})
        return ok(company_id=company_id, url="https://billing.stripe.com/p/session/" + portal["session"])
    raise ApiError(422, "invalid_action", "Acción de facturación no reconocida.")


def page(title, *paragraphs):
    body = "".join("<p>%s</p>" % p for p in paragraphs)
    return Raw("<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\"><title>%s</title></head>"
               "<body style=\"font-family:sans-serif;max-width:40em;margin:3em auto\"><h1>%s</h1>%s</body></html>"
               % (escape(title), escape(title), body), "text/html; charset=utf-8")


def company_name(database, company_id):
    company = database.get("companies", company_id) or {}
    return escape(company.get("legal_name", "la empresa"))


@route(("deca", "truck"), "GET", "billing_checkout.php")
def checkout_page(req):
    """The checkout page: it names the plan and the company and never completes the payment; its
    only way back is the program's return page with status=cancel."""
    checkout = req.db.first("billing_checkouts", session=req.text("session"))
    if checkout is None:
        return page("Pago no encontrado", "Esta sesión de pago no existe o ha caducado.")
    tier, period, cents = PLANS[checkout["plan"]]
    return page(
        "Pago no disponible",
        "Plan %s (%s), %s € %s para %s." % (escape(checkout["plan"]), "ERP completo" if tier == "full" else "Solo DeCa",
                                           "%d,%02d" % divmod(cents, 100), "al mes" if period == "P1M" else "al año",
                                           company_name(req.db, checkout["company_id"])),
        "El pago no se puede completar en este servidor: no se cobra nada y la empresa sigue sin suscripción activa.",
        "<a href=\"desktop-return.php?status=cancel\">Volver a Vultor</a>")


@route(("deca", "truck"), "GET", "desktop-return.php")
def return_page(req):
    return page("Pago cancelado", "No se ha realizado ningún cargo. Puedes cerrar esta ventana.")


@route("stripe", "GET", re.compile(r"[0-9a-f]+"))
def portal_page(req):
    """The billing portal of the company the session was opened for, on whichever backend opened it."""
    for name in ("deca", "truck"):
        portal = db(name).first("billing_portal_sessions", session=req.path)
        if portal:
            sub = subscription(db(name), portal["company_id"])
            status = "Suscripción activa (%s)." % sub["tier"] if sub["active"] else "Sin suscripción activa ni métodos de pago guardados."
            return page("Portal de facturación", company_name(db(name), portal["company_id"]), status,
                        "Los cambios de plan y de tarjeta no se pueden hacer en este servidor.")
    return page("Sesión caducada", "Vuelve a abrir el portal desde Vultor.")
