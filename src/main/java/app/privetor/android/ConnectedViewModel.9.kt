package app.privetor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// This file shows one part of the ConnectedViewModel class: the handlers that
// save, remove and block contacts, log out, and delete the account. The members
// it uses that are declared in other parts of the class are listed below.
//
// Used here, declared in other parts:
//   val signedIn: Boolean
//   val userId: String
//   var error: String? (internal set)
//   var contacts: List<ServerPerson> (private set)
//   val call: ServerCall?
//   val hangupPending: Boolean
//   var busy: Boolean (private set)
//   var deleteFailure: String? (private set)
//   var errorText: String? (private set)
//   fun feel(haptic: Haptic)
//   private fun confirm(text: String)
//   private fun action(failure: String? = ..., function: suspend () -> Unit)
//   private fun report(e: Exception, failure: String? = ...)
//   private fun persistDisplayCache()
//   private fun signedOutHere()
//   suspend fun reloadLists()
class ConnectedViewModel(application: Application) : AndroidViewModel(application) {

  // Текущая фоновая загрузка списков; сохранение контакта отменяет её,
  // чтобы поздний ответ не затёр только что обновлённый список.
  private var listRefresh: Job? = null
  internal var listsRefreshedAt = 0L
  // Кэш контактов для показа до ответа сервера.
  private var cachedContacts: JSONObject? = null
  internal lateinit var api: PrivetorApi
  // Сигнал «опросить сервер немедленно».
  internal val pollWake = Channel<Unit>(Channel.CONFLATED)

  fun saveContact(person: ServerPerson, nickname: String) {
    action("Не удалось сохранить имя") {
      val owner = userId
      // Example: "  Ann  " is saved as "Ann". Names longer than 60 characters are cut, not
      // rejected.
      val name = nickname.trim().take(60)
      val existed = contacts.any { it.id == person.id }
      api.request(
        "/v1/contacts",
        JSONObject().put("userId", person.id).put("saved", true).put("nickname", name)
      )
      // Ответ учитывается, только если за время запроса не сменился пользователь.
      if (owner == userId && signedIn) {
        listRefresh?.cancel()
        listRefresh = null
        val favorite = contacts.firstOrNull { it.id == person.id }?.favorite == true
        // The favorite flag comes from the current list rather than from the passed person, and is
        // false for a new contact.
        contacts = contacts.filter { it.id != person.id } + person.copy(name = name, favorite = favorite)
        // Appending after filtering avoids a duplicate entry, but an edited contact moves to the
        // end of the list.
        cachedContacts = JSONObject().put(
          "items",
          JSONArray(contacts.map {
            JSONObject().put("id", it.id).put("name", it.name)
              .put("publicId", it.publicId).put("favorite", it.favorite)
          })
        )
        persistDisplayCache()
        confirm(if (existed) "Имя контакта сохранено" else "Контакт добавлен")
        // Zero marks the lists as stale. The channel is conflated, so trySend never suspends and
        // repeated wake-ups merge into one.
        listsRefreshedAt = 0L
        pollWake.trySend(Unit)
      }
    }
  }

  fun removeContact(person: ServerPerson) {
    action("Не удалось удалить контакт") {
      api.request("/v1/contacts", JSONObject().put("userId", person.id).put("saved", false))
      reloadLists()
      confirm("Контакт удалён")
    }
  }

  fun block(person: ServerPerson, blocked: Boolean) {
    action(if (blocked) "Не удалось заблокировать" else "Не удалось разблокировать") {
      api.request("/v1/blocks", JSONObject().put("userId", person.id).put("blocked", blocked))
      reloadLists()
      confirm(if (blocked) "Пользователь заблокирован" else "Пользователь разблокирован")
    }
  }

  fun logout() {
    action {
      // Выход во время незавершённого вызова недопустим.
      check(call?.terminal != false)
      api.request("/v1/auth/logout", JSONObject())
      signedOutHere()
    }
  }

  fun deleteAccount(password: String) {
    if (busy) return
    if (call?.terminal == false) return
    if (hangupPending) return
    // Length 9 or 129 fails here without a request. The bounds are inclusive.
    if (password.length !in 10..128) {
      deleteFailure = "Неверный пароль"
      feel(Haptic.ERROR)
      return
    }
    viewModelScope.launch {
      busy = true
      deleteFailure = null
      error = null
      try {
        api.request("/v1/me/delete", JSONObject().put("password", password))
        signedOutHere()
        confirm("Аккаунт удалён")
      } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not shown as a failed deletion.
        throw e
      } catch (e: Exception) {
        if (e is ApiFailure && e.code == "invalid_credentials") {
          deleteFailure = "Неверный пароль"
          feel(Haptic.ERROR)
        } else if (e is ApiFailure && (e.sessionOver || e.code == "client_update_required")) {
          report(e)
        } else {
          // Ошибка показывается в диалоге удаления, а не общим текстом.
          report(e, "Не удалось удалить аккаунт")
          deleteFailure = error
          errorText = null
        }
      } finally {
        // This also runs on cancellation, so the busy flag never stays set.
        busy = false
      }
    }
  }
}
