"""Stand-in for the fiscal endpoints of DeCa Viajeros (fleet-portal.example /deca/api/):
client_billing_details.php (a client's fiscal card, read by DecaApiClient.clientBillingDetails
and saveClientBillingDetails). The card is kept per company and client, bound to the client's tax
id in the company's ops snapshot, with a revision that each save must name. Not the real service."""
import hashlib
import json

from deca_services import ops, paid_member
from server import ApiError, now, ok, route

CENTERS = ("accounting_office", "managing_body", "processing_unit")


def client_of(req, company_id, client_id):
    client = next((c for c in ops(req, company_id)["clients"] if int(c.get("id", 0)) == client_id), None)
    if client is None:
        raise ApiError(404, "client_not_found", "No existe ese cliente en esta empresa.")
    return client


def card_json(req, company_id, client):
    card = req.db.first("client_billing_details", company_id=company_id, client_id=int(client["id"]))
    tax_id = str(client.get("tax_id", ""))
    return {"client_billing_details_version": 1, "company_id": company_id, "client_id": int(client["id"]),
            "client_name": str(client.get("name", "")), "client_tax_id": tax_id,
            "stored_tax_id": card["tax_id"] if card else tax_id, "revision": card["revision"] if card else "",
            "details": card["details"] if card else {"recipient_type": "business", "customer": {}, "dir3": {}},
            "updated_at": card["updated_at"] if card else "", "client_email": str(client.get("email", "")),
            "client_phone": str(client.get("phone", "")), "client_address": str(client.get("address", ""))}


@route("deca", "GET", "client_billing_details.php")
def load_card(req):
    company_id = paid_member(req)["company_id"]
    return ok(**card_json(req, company_id, client_of(req, company_id, req.int("client_id"))))


@route("deca", "POST", "client_billing_details.php")
def save_card(req):
    company_id = paid_member(req)["company_id"]
    client = client_of(req, company_id, req.int("client_id"))
    details = req.value("details")
    if not isinstance(details, dict) or details.get("recipient_type") not in ("business", "individual", "public"):
        raise ApiError(422, "invalid_details", "La ficha enviada no es válida.")
    card = req.db.first("client_billing_details", company_id=company_id, client_id=int(client["id"]))
    if req.text("expected_revision") != (card["revision"] if card else ""):
        raise ApiError(409, "revision_conflict", "La ficha ha cambiado desde que la abriste. Vuelve a consultarla.")
    if req.text("expected_client_tax_id") != str(client.get("tax_id", "")):
        raise ApiError(409, "tax_id_changed", "El NIF del cliente ha cambiado. Vuelve a consultar la ficha.")
    if card is None:
        card = req.db.insert("client_billing_details", {"company_id": company_id, "client_id": int(client["id"])})
    card.update(details=details, tax_id=str(client.get("tax_id", "")), updated_at=now(),
                revision=hashlib.sha256(json.dumps([details, now(), card["id"]], sort_keys=True).encode()).hexdigest())
    return ok(**card_json(req, company_id, client))
