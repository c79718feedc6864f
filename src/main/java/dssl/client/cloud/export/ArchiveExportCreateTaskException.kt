/*
 * Exception that carries a CreateTaskError and uses that error's toString() as its message.
 */
package dssl.client.cloud.export

class ArchiveExportCreateTaskException(
    val error: CreateTaskError
) : IllegalStateException(error.toString())
