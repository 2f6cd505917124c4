package es.rentatec.decatransportes

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random

/**
 * Starts the stand-in servers of stubs/ (python3 stubs/server.py) once per test JVM, on a loopback
 * address of its own, so runs side by side don't meet. The server writes the hosts file and trust
 * store in target/stubs-test that the surefire argLine names, and loads the test-only module that
 * may mark a company paid.
 */
object StubServer {
    private val dir = File("target/stubs-test")
    private var process: Process? = null

    @Synchronized
    fun start() {
        if (process?.isAlive == true) return
        dir.mkdirs()
        val log = File(dir, "server.log")
        repeat(10) {
            val address = "127.${Random.nextInt(1, 255)}.${Random.nextInt(0, 256)}.${Random.nextInt(1, 255)}"
            val started = ProcessBuilder(
                "python3", "stubs/server.py", "--dir", dir.path, "--address", address,
                "--extra", "src/test/resources/stubs/test_billing.py",
            ).redirectErrorStream(true).redirectOutput(log).start()
            val deadline = System.nanoTime() + 60_000_000_000L
            while (started.isAlive && "stubs ready" !in log.readText() && System.nanoTime() < deadline) Thread.sleep(50)
            if (started.isAlive && "stubs ready" in log.readText()) {
                process = started
                Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
                return
            }
            started.destroy()
            // Exit code 3: the address is taken; any other end is a fault.
            check(started.waitFor() == 3) { "The stand-in servers did not start:\n" + log.readText() }
        }
        error("No free loopback address for the stand-in servers.")
    }

    /** Marks a company of the "deca" or "truck" backend paid, as only a test may. */
    fun markPaid(backend: String, companyId: Long, tier: String = "full") {
        start()
        val connection = URL("https://fleet-portal.example/__test__/subscription").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            it.write("""{"backend":"$backend","company_id":$companyId,"tier":"$tier"}""".toByteArray())
        }
        check(connection.responseCode == 200)
        connection.disconnect()
    }

    /** Grants a company prepaid sheets, as only a test may. */
    fun grantCredits(backend: String, companyId: Long, balance: Int) {
        val connection = URL("https://fleet-portal.example/__test__/credits").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("""{"backend":"$backend","company_id":$companyId,"balance":$balance}""".toByteArray()) }
        check(connection.responseCode == 200)
        connection.disconnect()
    }
}
