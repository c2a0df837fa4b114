/*
 * Receives install diagnostics and a result code with optional data.
 */
package install

interface InstallCallback {
    fun onDiagnostic()

    fun onResult(code: Int, data: Any?)
}
