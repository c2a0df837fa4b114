package registry

/** The serialized forms that parsers read. */
interface ProtoKeyForm

interface ProtoParametersForm

interface KeyParser {
    val objectIdentifier: Any
}

interface ParametersParser {
    val objectIdentifier: Any
}

/** Finds a parser by the form it reads and the object it is for. */
data class ParserIndex(val type: Class<*>, val id: Any?)

class SerializationRegistry(
    val keySerializers: Map<ParserIndex, Any> = emptyMap(),
    val keyParsers: Map<ParserIndex, KeyParser> = emptyMap(),
    val parametersSerializers: Map<ParserIndex, Any> = emptyMap(),
    val parametersParsers: Map<ParserIndex, ParametersParser> = emptyMap(),
)
