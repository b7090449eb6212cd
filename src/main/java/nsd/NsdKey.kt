package nsd

/** The keys of the maps that stand for an NsdServiceInfo. */
enum class NsdKey(private val key: String) {
    HANDLE("handle"),
    SERVICE_NAME("service.name"),
    SERVICE_TYPE("service.type"),
    SERVICE_PORT("service.port"),
    SERVICE_HOST("service.host"),
    SERVICE_ADDRESSES("service.addresses"),
    SERVICE_TXT("service.txt"),
    ;

    fun mapKey(): String = key
}

enum class NsdErrorCode {
    ILLEGAL_ARGUMENT,
}

class NsdDecodeException(val errorCode: NsdErrorCode, message: String) : Exception(message)
