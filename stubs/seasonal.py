"""Stand-in for the seasonal icon document (https://seasonal.example/api/mobile_app_icon.json, read by
SeasonalBranding): the icon follows today's date (Halloween 15 Oct - 2 Nov, Christmas 1 Dec -
7 Jan, else the original) and the revision is the date the current season began (yyyymmdd)."""
from datetime import date, timedelta

from server import route

SEASONS = ((10, 15, 11, 2, "halloween"), (12, 1, 1, 7, "christmas"))


def season(day):
    periods = []
    for year in (day.year - 1, day.year):
        for start_month, start_day, end_month, end_day, icon in SEASONS:
            start = date(year, start_month, start_day)
            end = date(year + (end_month < start_month), end_month, end_day)
            periods.append((start, end, icon))
    for start, end, icon in periods:
        if start <= day <= end:
            return icon, start
    return "original", max(end for _, end, _ in periods if end < day) + timedelta(days=1)


@route("seasonal", "GET", "api/mobile_app_icon.json")
def mobile_app_icon(req):
    icon, since = season(date.today())
    return {"schema": 1, "revision": int(since.strftime("%Y%m%d")), "icon": icon}
