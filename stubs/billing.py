"""Billing stand-in (billing.php on both backends). It answers unpaid: status lists the plans with
none purchasable, checkout is refused, the billing portal opens only for a company already paid, sync reports the company's
subscription unchanged. Prepaid sheets (credits_* actions, contract vultor-creditos-v1) answer the
same way: the balance is 0, no package can be bought and a credit checkout is refused; only test code
grants sheets (Db.credits). A registered company has no active subscription; only test code marks one
paid (Db.paid, see src/test/resources/stubs/test_billing.py), never a start, setting or data file.
"""
from server import ApiError, new_revision, ok, route, subscription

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
                  "available": False} for plan, (tier, period, cents) in PLANS.items()]
        return ok(company_id=company_id, can_purchase=False, plans=plans, subscription=state)
    if action == "sync":
        message = "Suscripción activa." if sub["active"] else "La empresa no tiene suscripción activa."
        return ok(company_id=company_id, message=message, subscription=state)
    if action == "credits_status":
        return ok(**credit_status(req.db, company_id, sub))
    if action in ("credits_sync", "credits_cancel"):
        # No checkout was ever opened here, so any request id is unknown.
        return ok(request_id=req.text("request_id"), purchase_state="not_found", **credit_status(req.db, company_id, sub))
    if action == "credits_resume":
        return ok(purchase_state="none", **credit_status(req.db, company_id, sub))
    if action == "credits_checkout" and req.text("package_id") not in CREDIT_PACKAGES:
        raise ApiError(422, "invalid_package", "El paquete de hojas no existe.")
    if action == "checkout" and req.text("plan") not in PLANS:
        raise ApiError(422, "invalid_plan", "El plan elegido no existe.")
    if action == "portal" and sub["active"]:
        # A paid company's portal session; the program shows it in its secure payment window.
        return ok(company_id=company_id, url="https://billing.stripe.com/p/session/" + new_revision())
    if action in ("checkout", "portal", "credits_checkout"):
        raise ApiError(409, "billing_unavailable",
                       "Los pagos no están disponibles en este servidor: la empresa sigue sin suscripción activa.")
    raise ApiError(422, "invalid_action", "Acción de facturación no reconocida.")
