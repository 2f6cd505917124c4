"""Billing stand-in (billing.php on both backends). It answers unpaid: status lists the plans with
none purchasable, checkout is refused, the billing portal opens only for a company already paid, sync reports the company's
subscription unchanged. A registered company has no active subscription; only test code marks one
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
    if action == "checkout" and req.text("plan") not in PLANS:
        raise ApiError(422, "invalid_plan", "El plan elegido no existe.")
    if action == "portal" and sub["active"]:
        # A paid company's portal session; the program shows it in its secure payment window.
        return ok(company_id=company_id, url="https://billing.stripe.com/p/session/" + new_revision())
    if action in ("checkout", "portal"):
        raise ApiError(409, "billing_unavailable",
                       "Los pagos no están disponibles en este servidor: la empresa sigue sin suscripción activa.")
    raise ApiError(422, "invalid_action", "Acción de facturación no reconocida.")
