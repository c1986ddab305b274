package xyz.ralrorio.tv.data

/**
 * Один файл внутри торрента, распознанный как часть сериала.
 *
 * `season`/`number` тут — то, что достали из имени файла. Это не истина, а догадка.
 */
data class Episode(
    val file: TorrFile,
    val season: Int?,
    val number: Int?,
) {
    /** Только имя файла, без папок. */
    val fileName: String get() = file.path.substringAfterLast('/')

    /**
     * Ключ для пометки «просмотрено».
     *
     * При распознанном номере — `sXeY` (сезон по умолчанию 1), иначе полное имя
     * файла в нижнем регистре (с расширением).
     */
    val key: String
        get() = when (number) {
            // "f:" keeps name keys apart from parsed "sXeY" keys, even for a file named "s1e3".
            null -> "f:" + fileName.lowercase()
            else -> "s${season ?: 1}e$number"
        }

    /** Короткая подпись для строки в списке: «С1 Е3», «Серия 3» либо имя файла без расширения. */
    val shortLabel: String
        get() = when {
            number == null -> fileName.substringBeforeLast('.')
            season != null -> "С$season Е$number"
            else -> "Серия $number"
        }

    /**
     * Season is never shown here, so episode 3 of different seasons reads the same.
     */
    val label: String
        get() = when {
            number != null -> "Серия $number"
            else -> fileName.substringBeforeLast('.')
        }
}
