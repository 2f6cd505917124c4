"""Stand-in for the in-program support chat of DeCa Viajeros (support.php under fleet-portal.example
/deca/api/, read by RentaTecSupportScreen through DecaApiClient.supportConversation and
sendSupportMessage): one open ticket per company, created by its first message, holding the
messages its members send. No one answers from the other side."""
from server import ApiError, now, ok, route


def conversation(db, company_id):
    ticket = db.first("support_tickets", company_id=company_id, status="open")
    if ticket is None:
        return ok(ticket=None, messages=[])
    messages = [{"id": m["id"], "role": m["role"], "name": m["name"], "body": m["body"], "created_at": m["created_at"]}
                for m in db.rows("support_messages", ticket_id=ticket["id"])]
    return ok(ticket={"id": ticket["id"], "code": ticket["code"], "status": ticket["status"]}, messages=messages)


@route("deca", "GET", "support.php")
def support_conversation(req):
    membership = req.member()
    return conversation(req.db, membership["company_id"])


@route("deca", "POST", "support.php")
def support_message(req):
    membership = req.member()
    body = req.text("message")
    if not body:
        raise ApiError(422, "empty_message", "Escribe tu consulta antes de enviarla.")
    company_id = membership["company_id"]
    ticket = req.db.first("support_tickets", company_id=company_id, status="open")
    if ticket is None:
        ticket = req.db.insert("support_tickets", {"company_id": company_id, "status": "open", "created_at": now(),
                                                   "app_version": req.text("app_version"),
                                                   "build_number": req.int("build_number"),
                                                   "install_id": req.text("install_id")})
        ticket["code"] = "RT-%06d" % ticket["id"]
    account = req.db.get("accounts", membership["account_id"])
    req.db.insert("support_messages", {"ticket_id": ticket["id"], "role": "customer", "name": account["full_name"],
                                       "body": body, "created_at": now()})
    return conversation(req.db, company_id)
