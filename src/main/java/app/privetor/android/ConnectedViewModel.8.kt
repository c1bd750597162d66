package app.privetor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Members used here that other parts of ConnectedViewModel declare:
//   val signedIn: Boolean
//   var name: String (private set)
//   var email: String
//   var emailVerified: Boolean (private set)
//   private var emailFlow: String
//   var publicId: String (private set)
//   var shareToken: String (private set)
//   private var contactCard: ServerPerson?
//   var onlyContacts: Boolean (private set)
//   private var listsLoaded: Boolean
//   private fun confirm(text: String)
//   var contacts: List<ServerPerson> (private set)
//   var idLookup: Pair<String, IdLookup>? (internal set)
//   var idFound: ServerPerson? (internal set)
//   val userId: String?
//   private fun action(failure: String, function: suspend () -> Unit)
//   fun saveContact(person: ServerPerson, nickname: String = person.name)
class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
  private var cacheWrite: Job? = null
  private var idLookupJob: Job? = null
  private var listRefresh: Job? = null
  // Момент последнего обновления списков.
  internal var listsRefreshedAt: Long = 0L
  // Офлайн-подсказки: последние ответы сервера, сохраняемые в localCache.
  internal val localCache: LocalAccountCache
  private var cachedMe: JSONObject = JSONObject()
  private var cachedContacts: JSONObject = JSONObject()
  private var cachedBlocks: JSONObject = JSONObject()
  private var cachedCalls: JSONObject = JSONObject()
  private var needsSessionSync: Boolean = false
  internal lateinit var api: PrivetorApi
  private val server: String
  private var emailChallengeId: String = ""
  // Будит цикл опроса раньше очередного тика.
  internal val pollWake: Channel<Unit>

  private fun persistDisplayCache() {
    val uid = userId!!
    if (uid.isEmpty()) return
    if (!signedIn) return
    val host = server
    val version = localCache.generation()
    // Values are captured now, so the background write stores the state at call time.
    val me = cachedMe
    val contacts = cachedContacts
    val blocks = cachedBlocks
    val calls = cachedCalls

    // Only the latest snapshot's write is kept; an older queued one is cancelled.
    cacheWrite?.cancel()
    cacheWrite =
      viewModelScope.launch {
        withContext(Dispatchers.IO) {
          localCache.write(uid, host, version, me, contacts, blocks, calls)
        }
      }
  }

  // Состояние сессии чистится целиком — не только кеш: флаг ограничения, идентификаторы
  // и cachedMe сбрасываются до пустоты.
  private fun clearDisplayCache() {
    cacheWrite?.cancel()
    cacheWrite = null
    // A failing cache clear must not stop the in-memory reset below.
    runCatching { localCache.clear() }
    cachedMe = JSONObject()
    // Lists reset to empty "items" arrays, while cachedMe is left as an empty object.
    cachedContacts = JSONObject().put("items", JSONArray())
    cachedBlocks = JSONObject().put("items", JSONArray())
    cachedCalls = JSONObject().put("items", JSONArray())

    name = ""
    email = ""
    emailVerified = false
    emailFlow = ""
    emailChallengeId = ""
    publicId = ""
    shareToken = ""
    contactCard = null
    onlyContacts = false
    // Следующий аккаунт заново синхронизирует сессию.
    needsSessionSync = true
    listsRefreshedAt = 0
    listsLoaded = false
  }

  private fun readIdentity(me: JSONObject) {
    // Missing keys read as empty strings and false.
    email = me.optString("email")
    emailVerified = me.optBoolean("emailVerified")
    publicId = me.optString("publicId")
    shareToken = me.optString("shareToken")
  }

  fun saveProfile(value: String, restricted: Boolean) = action("Не удалось сохранить профиль") {
    // Local fields and cache change only after the server request returns.
    api.request("/v1/me", JSONObject().put("name", value.trim()).put("onlyContacts", restricted))
    name = value.trim()
    onlyContacts = restricted
    cachedMe = JSONObject().put("name", name)
      .put("email", email)
      .put("emailVerified", emailVerified)
      .put("publicId", publicId)
      .put("shareToken", shareToken)
      .put("onlyContacts", onlyContacts)
    persistDisplayCache()
    confirm("Профиль сохранён")
  }

  // Поиск по публичному id. Повтор того же id запускается, только если прошлый поиск
  // не удался или запрошен немедленный поиск.
  fun searchId(id: String?, now: Boolean = false) {
    if (!now && id != null) {
      // OFFLINE and FAILED are excluded, so only those results let the same id be searched again.
      if (idLookup?.first == id && idLookup?.second !in setOf(IdLookup.OFFLINE, IdLookup.FAILED)) return
    }
    idLookupJob?.cancel()
    idLookupJob = null
    if (id == null) {
      idLookup = null
      idFound = null
      return
    }
    idLookup = id to IdLookup.LOOKING
    idFound = null
    idLookupJob = viewModelScope.launch {
      val found = runCatching {
        api.publicIdLookup(id)
      }.getOrElse { error ->
        if (error is CancellationException) throw error
        // A failed lookup of the user's own share token, when not forced, counts as not found
        // instead of offline or failed.
        if (!now && id == shareToken) {
          null
        } else {
          // Another search has replaced this one, so its error is dropped.
          if (idLookup?.first != id) return@launch
          idLookup = id to (
            if (error is ApiException && error.permanent()) {
              IdLookup.FAILED
            } else {
              IdLookup.OFFLINE
            }
            )
          return@launch
        }
      }
      // A result for an id no longer being searched must not overwrite the newer search.
      if (idLookup?.first != id) return@launch
      idFound = found
      idLookup = id to (if (found == null) IdLookup.NOT_FOUND else IdLookup.FOUND)
    }
  }

  // Избранное сохраняется на сервере, затем список контактов и кеш обновляются локально.
  fun setFavorite(person: ServerPerson, favorite: Boolean) = action(
    if (favorite) "Не удалось добавить в избранное" else "Не удалось убрать из избранного",
  ) {
    val session = userId
    api.request("/v1/contacts", JSONObject().put("userId", person.id).put("saved", true).put("favorite", favorite))
    // The account changed or signed out during the request, so this result must not touch the new
    // session's state.
    if (session != userId || !signedIn) return@action

    // A running refresh could overwrite the local favorite change with older data.
    listRefresh?.cancel()
    listRefresh = null
    contacts = contacts.map { if (it.id == person.id) it.copy(favorite = favorite) else it }
    cachedContacts = JSONObject().put(
      "items",
      JSONArray(contacts.map { JSONObject().put("id", it.id).put("name", it.name).put("publicId", it.publicId).put("favorite", it.favorite) }),
    )
    persistDisplayCache()
    confirm(if (favorite) "Добавлено в избранное" else "Убрано из избранного")
    // A zero refresh time plus a wake makes the poll loop refetch lists soon.
    listsRefreshedAt = 0L
    pollWake.trySend(Unit)
  }
}
