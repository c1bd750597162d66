package app.privetor.android

/**
 * A person as the server names them: the account id, the shown name, the nine-digit public ID
 * (empty when unknown) and whether this account keeps them as a favourite contact.
 */
data class ServerPerson(
    val id: String,
    val name: String,
    val publicId: String = "",
    val favorite: Boolean = false,
)
