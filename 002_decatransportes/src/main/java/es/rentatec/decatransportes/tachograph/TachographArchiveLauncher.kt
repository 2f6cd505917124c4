/*
 * Entry point of the local archive tool. It either prints a runtime check, opens the archive for
 * an account and company given as two arguments, or scans the per-user archive folder for existing
 * account and company directories and opens the single one found or the one chosen. The scan and
 * dialogs run on the Swing event thread through invokeAndWait, and exceptions thrown inside the
 * try end the process with status 1.
 */
package es.rentatec.decatransportes.tachograph

import java.io.File
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.UIManager
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // Only the exact single argument --check-runtime takes this path; it sits outside the try, so
    // a failed version check is not caught below.
    if (args.contentEquals(arrayOf("--check-runtime"))) {
        check(Runtime.version().feature() >= 17)
        println("RentaTec Archivo 1.1 - Java ${Runtime.version()} - JVM target 17")
        println("Archivo local; sin servidor; sin validacion criptografica; sin descarga de vehiculo.")
        return
    }
    try {
        require(args.isEmpty() || args.size == 2) { "Uso: java -jar RentaTec-Archivo.jar [ID_CUENTA ID_EMPRESA]" }
        val root = File(System.getProperty("user.home"), ".rentatec/tachograph")
        if (args.size == 2) {
            // A non-numeric or overflowing id throws NumberFormatException, which the catch turns
            // into exit status 1.
            val account = args[0].toLong()
            val company = args[1].toLong()
            require(account > 0 && company > 0)
            TachographArchiveTools.open(TachographArchive(account, company, root))
        } else {
            SwingUtilities.invokeAndWait {
                data class Scope(val account: Long, val company: Long) {
                    override fun toString(): String = "Cuenta $account · Empresa $company"
                }

                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName())
                // listFiles returns null for a missing or unreadable folder, so orEmpty turns that
                // into an empty list; the regexes reject zero and leading zeros.
                val scopes = root.listFiles().orEmpty()
                    .filter { it.isDirectory && it.name.matches(Regex("account-[1-9][0-9]*")) }
                    .flatMap { accountDirectory ->
                        accountDirectory.listFiles().orEmpty()
                            .filter { it.isDirectory && it.name.matches(Regex("company-[1-9][0-9]*")) }
                            .mapNotNull { companyDirectory ->
                                val account = accountDirectory.name.removePrefix("account-").toLongOrNull()
                                // The regex still accepts digit runs too long for a Long, such as
                                // twenty nines; toLongOrNull then gives null and that directory is
                                // skipped.
                                val company = companyDirectory.name.removePrefix("company-").toLongOrNull()
                                if (account == null || company == null) {
                                    null
                                } else {
                                    Scope(account, company)
                                }
                            }
                    }
                    .sortedWith(compareBy({ it.account }, { it.company }))
                if (scopes.isEmpty()) {
                    JOptionPane.showMessageDialog(
                        null,
                        "No hay un archivo de tacógrafo de RentaTec en esta sesión de Windows.\n" +
                            "Abre el ERP, entra en la empresa y abre «Tacógrafo y lectores» primero.\n" +
                            "No se crea ni se adivina una empresa.",
                        "RentaTec · Archivo local",
                        JOptionPane.INFORMATION_MESSAGE,
                    )
                } else {
                    val scope =
                        if (scopes.size == 1) {
                            scopes.first()
                        } else {
                            // Returns null when the dialog is cancelled or closed, so as? Scope
                            // gives null and the let below opens nothing.
                            JOptionPane.showInputDialog(
                                null,
                                "Elige la cuenta y empresa cuyo archivo local vas a gestionar.",
                                "Archivo de tacógrafo",
                                JOptionPane.QUESTION_MESSAGE,
                                null,
                                scopes.toTypedArray(),
                                scopes.first(),
                            ) as? Scope
                        }
                    scope?.let {
                        TachographArchiveTools.open(TachographArchive(it.account, it.company, root))
                    }
                }
            }
        }
    } catch (error: Exception) {
        // invokeAndWait wraps exceptions from its block in InvocationTargetException, so the
        // cause's message is preferred when there is one.
        System.err.println("No se pudo abrir el archivo: ${error.cause?.message ?: error.message}")
        exitProcess(1)
    }
}
