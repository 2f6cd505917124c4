"""Test-only endpoint module for the stand-in servers, loaded by the tests' StubServer with --extra:
POST https://fleet-portal.example/__test__/subscription {"backend": "deca"|"truck", "company_id": N,
"tier": "full"|"deca_only"} marks a company paid so that tests can begin behind the subscription
check. Nothing outside the tests loads it."""
from server import MOUNTS, Mount, db, ok, route

MOUNTS.append(Mount("fleet-portal.example", "/__test__/", "test"))


@route("test", "POST", "subscription")
def mark_paid(req):
    db(req.text("backend")).paid[req.int("company_id")] = req.text("tier", "full")
    return ok()


@route("test", "POST", "credits")
def grant_credits(req):
    """{"backend": ..., "company_id": N, "balance": M} gives a company M prepaid sheets."""
    database = db(req.text("backend"))
    database.credits = getattr(database, "credits", {})
    database.credits[req.int("company_id")] = req.int("balance")
    return ok()
