"""Stand-in for the DeCa Viajeros backend's company collaborator directory (company_collaborators.php):
the company's coach firms and their contacts, kept in table "collaborators". Saves and archives are
idempotent on request_id (a resend gets the first reply) and checked against expected_revision (409 when
the stored record moved on). It is not the real service.
"""
from server import ApiError, ok, route

FIELDS = ("name", "tax_id", "contact_name", "phone", "email", "address", "notes")


def collaborator_json(record):
    return {"id": record["id"], "revision": record["revision"], "active": record["active"],
            **{key: record[key] for key in FIELDS}}


@route("deca", "GET", "company_collaborators.php")
def company_collaborators(req):
    company_id = req.member()["company_id"]
    records = [collaborator_json(r) for r in req.db.rows("collaborators", company_id=company_id, active=True)]
    records.sort(key=lambda r: r["name"].lower())
    return ok(company_id=company_id, collaborators_version=1, collaborators=records)


@route("deca", "POST", "company_collaborators.php")
def mutate_collaborator(req):
    company_id = req.member()["company_id"]
    request_id = req.text("request_id")
    if not request_id:
        raise ApiError(422, "invalid_request_id", "Falta el identificador de la operación.")
    done = req.db.first("collaborator_requests", company_id=company_id, request_id=request_id)
    if done:
        return done["reply"]
    action = req.text("action")
    expected = req.int("expected_revision")
    if action == "save":
        sent = req.value("collaborator")
        if not isinstance(sent, dict) or not str(sent.get("name", "")).strip():
            raise ApiError(422, "invalid_collaborator", "Indica el nombre de la empresa colaboradora.")
        values = {key: str(sent.get(key, "")).strip() for key in FIELDS}
        record_id = int(sent.get("id") or 0)
        if record_id == 0:
            record = req.db.insert("collaborators", dict(company_id=company_id, revision=1, active=True, **values))
        else:
            record = stored(req, company_id, record_id, expected)
            record.update(values, revision=record["revision"] + 1)
    elif action == "archive":
        record = stored(req, company_id, req.int("id"), expected)
        record.update(active=False, revision=record["revision"] + 1)
    else:
        raise ApiError(422, "invalid_action", "Acción de colaborador no reconocida.")
    reply = ok(company_id=company_id, collaborators_version=1, request_id=request_id,
               collaborator=collaborator_json(record))
    req.db.insert("collaborator_requests", dict(company_id=company_id, request_id=request_id, reply=reply))
    return reply


def stored(req, company_id, record_id, expected):
    record = req.db.get("collaborators", record_id)
    if record is None or record["company_id"] != company_id or not record["active"]:
        raise ApiError(404, "collaborator_not_found", "Esta ficha ya está archivada o no está disponible.")
    if record["revision"] != expected:
        raise ApiError(409, "collaborator_conflict", "Otro usuario modificó esta ficha. Recárgala antes de guardar.")
    return record
