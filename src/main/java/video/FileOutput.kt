/*
 * A recording output that targets the one File held in its settings.
 */
package video

import java.io.File

class FileOutputSettings(val file: File)

class FileOutput(val settings: FileOutputSettings)
