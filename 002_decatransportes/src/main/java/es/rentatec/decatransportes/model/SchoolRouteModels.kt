package es.rentatec.decatransportes.model

/**
 * The match ignores case, so "School" and "SCHOOL" also qualify.
 */
fun PassengerService.isSchoolRoute(): Boolean = serviceType.equals("school", ignoreCase = true)
