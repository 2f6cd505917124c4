package es.rentatec.decatransportes.model

/**
 * The match ignores case, so "School" and "SCHOOL" also qualify.
 */
fun PassengerService.isSchoolRoute(): Boolean = serviceType.equals("school", ignoreCase = true)

/** The same test, read as a property. */
val PassengerService.isSchoolRoute: Boolean @JvmName("schoolRoute") get() = isSchoolRoute()

/** The same test, with the service passed in. */
@JvmName("isSchoolRouteOf")
fun isSchoolRoute(service: PassengerService): Boolean = service.isSchoolRoute()
