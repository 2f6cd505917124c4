/*
 * Keeps one email and password per ProductModule in the Java user preferences, with the password
 * encrypted by a PowerShell child process before it is stored and decrypted again when read. save
 * and loadSaved both go through the private dpapi helpers, which pass the value to PowerShell as
 * Base64 on standard input and read Base64 back from standard output. Any failure on that path
 * yields false or null rather than an exception. Keys are built from the module name, so each
 * module keeps its own pair, and clear removes both keys together.
 */
package es.rentatec.decatransportes.util

import java.util.Base64
import java.util.prefs.Preferences

object SecureCredentialStore {
    data class SavedCredential(val email: String, val password: String)

    /**
     * Every method uses this node; all keys sit under a child node named secure below the
     * FiscalTestRuntime node.
     */
    private val prefs: Preferences = Preferences.userRoot().node("${FiscalTestRuntime.preferenceNode}/secure")

    fun isSupported(): Boolean =
        System.getProperty("os.name", "").contains("Windows", ignoreCase = true)

    fun save(module: ProductModule, email: String, password: String): Boolean {
        val cleanEmail = email.trim()
        /**
         * The call is rejected before anything is written, so a failed check leaves any earlier
         * saved pair untouched.
         */
        if (!isSupported() || cleanEmail.isBlank() || password.isBlank()) return false
        /**
         * If encryption fails nothing is written, so the email is only ever stored together with a
         * fresh encrypted password.
         */
        val encryptedPassword = dpapiProtect(password) ?: return false
        prefs.put("email_${module.name}", cleanEmail)
        prefs.put("password_${module.name}", encryptedPassword)
        /**
         * Flush errors are swallowed, so true means the values were put, not that they reached
         * persistent storage.
         */
        flushQuietly(prefs)
        return true
    }

    /**
     * This does no OS check and no decryption, so it can return an email even when loadSaved
     * returns null.
     */
    fun savedEmail(module: ProductModule): String =
        prefs.get("email_${module.name}", "").trim()

    fun loadSaved(module: ProductModule): SavedCredential? {
        if (!isSupported()) return null
        val savedEmail = savedEmail(module)
        if (savedEmail.isBlank()) return null
        val encryptedPassword = prefs.get("password_${module.name}", "").trim()
        if (encryptedPassword.isBlank()) return null
        // A decryption failure becomes an empty string here and is then treated like a missing
        // password.
        val password = dpapiUnprotect(encryptedPassword).orEmpty()
        if (password.isBlank()) return null
        return SavedCredential(savedEmail, password)
    }

    fun load(module: ProductModule, email: String): String? {
        val saved = loadSaved(module) ?: return null
        // The email match ignores letter case and surrounding spaces in the argument.
        return saved.password.takeIf { saved.email.equals(email.trim(), ignoreCase = true) }
    }

    fun hasSaved(module: ProductModule): Boolean =
        loadSaved(module) != null

    fun clear(module: ProductModule) {
        prefs.remove("email_${module.name}")
        prefs.remove("password_${module.name}")
        flushQuietly(prefs)
    }

    private fun flushQuietly(preferences: Preferences) {
        runCatching {
            preferences.flush()
        }
    }

    // Encrypts the value with Windows DPAPI (current user scope) through PowerShell; result is Base64.
    private fun dpapiProtect(value: String): String? {
        val script = """
            ${"$"}ErrorActionPreference='Stop'
            Add-Type -AssemblyName System.Security
            ${"$"}b64=[Console]::In.ReadToEnd().Trim()
            ${"$"}data=[Convert]::FromBase64String(${"$"}b64)
            ${"$"}enc=[Security.Cryptography.ProtectedData]::Protect(${"$"}data,${"$"}null,[Security.Cryptography.DataProtectionScope]::CurrentUser)
            [Console]::Out.Write([Convert]::ToBase64String(${"$"}enc))
        """.trimIndent()
        // The plain text is sent as UTF-8 Base64, so only Base64 characters cross stdin. A blank
        // result counts as failure.
        return runPowerShell(script, Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8)))?.takeIf { it.isNotBlank() }
    }

    private fun dpapiUnprotect(value: String): String? {
        val script = """
            ${"$"}ErrorActionPreference='Stop'
            Add-Type -AssemblyName System.Security
            ${"$"}b64=[Console]::In.ReadToEnd().Trim()
            ${"$"}enc=[Convert]::FromBase64String(${"$"}b64)
            ${"$"}data=[Security.Cryptography.ProtectedData]::Unprotect(${"$"}enc,${"$"}null,[Security.Cryptography.DataProtectionScope]::CurrentUser)
            [Console]::Out.Write([Convert]::ToBase64String(${"$"}data))
        """.trimIndent()
        val base64 = runPowerShell(script, value) ?: return null
        // The script returns the decrypted bytes as Base64. Malformed Base64 yields null instead
        // of throwing.
        return runCatching { String(Base64.getDecoder().decode(base64.trim()), Charsets.UTF_8) }.getOrNull()
    }

    private fun runPowerShell(script: String, stdin: String): String? = runCatching {
        val process = ProcessBuilder(
            "powershell.exe",
            "-NoLogo",
            "-NoProfile",
            "-NonInteractive",
            "-ExecutionPolicy",
            "Bypass",
            "-Command",
            script,
        ).start()

        // Closing the writer closes stdin, which lets ReadToEnd in the script finish; otherwise
        // the child would keep waiting for input.
        process.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(stdin) }
        val stdout = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText().trim() }
        val stderr = process.errorStream.bufferedReader(Charsets.UTF_8).use { it.readText().trim() }
        val exitCode = process.waitFor()
        // Output on stderr or a non-zero exit code discards stdout, and any exception from
        // starting or talking to the process becomes null.
        stdout.takeIf { exitCode == 0 && stderr.isBlank() }
    }.getOrNull()
}
