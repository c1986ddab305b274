package xyz.ralrorio.tv.data

/**
 * Разбирает пути файлов торрента на сериальные `season`/`number`.
 */
object Episodes {

    /** `S01E05`, `s1e5`. Его и ищем в первую очередь. */
    private val SxE = Regex("""(?i)s(\d{1,2})[ ._-]?e(\d{1,3})""")

    /** `1x05`, в том числе с кириллической «х». */
    private val X = Regex("""(?<![\dа-яa-z])(\d{1,2})[xх](\d{1,3})(?!\d)""", RegexOption.IGNORE_CASE)

    /** Сезон отдельно — когда серия пронумерована только относительно сезона. */
    private val SEASON = listOf(
        Regex("""(?i)(?:season|сезон)[ ._-]?(\d{1,2})"""),
        Regex("""(?i)(\d{1,2})[ ._-]?(?:season|сезон)"""),
        Regex("""(?i)(?<![a-z])s(\d{1,2})(?!\d)"""),
    )

    /** Номер серии, когда только он и остался. `720p`/`1080p` не должны матчиться. */
    private val EPISODE = listOf(
        Regex("""(?i)(?<![a-zа-я])(?:серия|episode|ep|e)[ ._-]?(\d{1,3})(?![\dpр])"""),
        Regex("""(?i)(\d{1,3})[ ._-]?(?:серия|эпизод)"""),
        Regex("""^(\d{1,3})(?![\dpр])"""),
    )

    /**
     * Unknown season sorts as 0, before season 1; unnumbered files come last within a season; ties
     * go by lowercase path.
     */
    fun parse(files: List<TorrFile>): List<Episode> = files.map { file ->
        val stem = file.path.substringAfterLast('/')
        // Имя папки — запасной источник сезона: «Сезон 2/01.mkv».
        val folder = file.path.substringBeforeLast('/', missingDelimiterValue = "")

        var season: Int? = null
        var number: Int? = null

        // Returns straight from the map lambda: both values come from one match, so the folder and
        // bare-number searches are skipped.
        SxE.find(stem)?.let {
            season = it.groupValues[1].toInt()
            number = it.groupValues[2].toInt()
            return@map Episode(file, season, number)
        }
        X.find(stem)?.let {
            season = it.groupValues[1].toInt()
            number = it.groupValues[2].toInt()
            return@map Episode(file, season, number)
        }

        for (re in SEASON) {
            val m = re.find(stem) ?: continue
            season = m.groupValues[1].toInt()
            break
        }
        if (season == null) {
            for (re in SEASON) {
                // The last match in the folder path wins, i.e. the folder nearest the file:
                // "Show/Сезон 2/01.mkv" gives season 2.
                val m = re.findAll(folder).lastOrNull() ?: continue
                season = m.groupValues[1].toInt()
                break
            }
        }

        // Номер ищем уже в имени без сезонной части: иначе номер сезона
        // можно было бы принять за номер серии.
        val bare = SEASON.fold(stem) { s, re -> re.replace(s, " ") }.trim()
        // Order matters: explicit markers are tried before a bare leading number, which counts
        // only at the start of the cleaned name.
        for (re in EPISODE) {
            val m = re.find(bare) ?: continue
            number = m.groupValues[1].toInt()
            break
        }

        Episode(file, season, number)
    }.sortedWith(compareBy({ it.season ?: 0 }, { it.number ?: Int.MAX_VALUE }, { it.file.path.lowercase() }))

    /**
     * Похоже ли на сериал — хотя бы у половины файлов (и не меньше двух файлов) распознан номер.
     */
    fun looksLikeSeries(list: List<Episode>): Boolean =
        list.size >= 2 && list.count { it.number != null } * 2 >= list.size

    /** Следующая серия после файла с индексом `fileIndex`, либо `null`. */
    fun next(list: List<Episode>, fileIndex: Int): Episode? {
        // Looks up by file id, not list position; null when the id is absent or the file is last.
        val i = list.indexOfFirst { it.file.id == fileIndex }
        return if (i >= 0) list.getOrNull(i + 1) else null
    }
}
