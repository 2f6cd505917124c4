package es.rentatec.decatransportes.model

/** A territory of the official holiday calendar (id such as "ES-CN"), as school_holidays.php lists it. */
data class SchoolHolidayRegion(val id: String, val name: String)
