/*
 * Reports a failed update check; the exception message is the reason's constant name, not its user
 * text.
 */
package app.privetor.android

internal class UpdateVerificationException(val reason: Reason) : IllegalArgumentException(reason.name) {
    /**
     * copyVerifiedUpdate raises SIZE and HASH.
     */
    enum class Reason(val userMessage: String) {
        SIZE("Обновление скачано не полностью"),
        HASH("Файл обновления повреждён"),
        SPACE("Недостаточно места для обновления"),
        PACKAGE("Не удалось прочитать обновление"),
        VERSION("Версия обновления не совпадает с ожидаемой"),
        SIGNATURE("Подпись обновления не совпадает с Privetor"),
    }
}
