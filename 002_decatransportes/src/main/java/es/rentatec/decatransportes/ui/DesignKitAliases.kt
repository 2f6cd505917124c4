package es.rentatec.decatransportes.ui

// Second spellings of the design kit's colour tokens (DesignKit.kt), used by some screens. They
// live in their own file because a getter such as getBrandInk() may exist only once per file class.
val BrandInk = brandInk
val BrandNavy = brandNavy
val BrandBlue = brandBlue
val BrandBlueDark = brandBlueDark
val TextMuted = textMuted
val BorderSoft = borderSoft
val AppBackground = appBackground
val SoftBlue = softBlue
val SoftRed = softRed
val SoftAmber = softAmber
val MuteInk = textMuted
val Cyan = brandCyan
val deepBlue = brandBlueDark
val cobaltText = brandBlue
val cardWhite = brandSurface
val LightBlueAlt = softBlue
val PrimaryDark = brandBlueDark
