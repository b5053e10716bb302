package cn.pribedor.study.core

/**
 * Letters joined by apostrophes or hyphens, so "don't" and "well-known" each stay one token.
 */
private val englishToken = Regex("[A-Za-z]+(?:['’ʼ-][A-Za-z]+)*")

/** Resolve the English token under a character offset, or null on a miss. */
fun wordAt(text: String, offset: Int): WordHit? {
    // Also rejects empty text and negative offsets.
    if (offset !in text.indices) return null
    // Match ranges are inclusive, so the hit's end is last + 1, giving an exclusive end.
    return englishToken.findAll(text)
        .firstOrNull { offset in it.range }
        ?.let { WordHit(it.value, it.range.first, it.range.last + 1) }
}

private val irregularPlurals = mapOf(
    "children" to "child", "men" to "man", "women" to "woman", "mice" to "mouse",
    "feet" to "foot", "teeth" to "tooth",
)

/** Deterministic normalization: lowercase, trimmed, straight quotes. */
private fun normalizeToken(token: String): String =
    token.lowercase().trim().replace('’', '\'').replace('ʼ', '\'')

/**
 * Lookup candidates in preference order: the bare form, then forms from a small
 * set of deterministic English rules — possessives, irregular plurals, plural
 * and tense suffixes. Deliberately simple, to improve recall.
 */
fun lookupCandidates(token: String): List<String> {
    val word = normalizeToken(token)
    // Curly apostrophes are already straightened here, so the "'s" check below also catches
    // "it’s".
    if (!englishToken.matches(word)) return emptyList()
    val out = mutableListOf(word)
    if (word.endsWith("'s") && word.length > 3) out += word.dropLast(2)
    irregularPlurals[word]?.let { out += it }
    if (word.endsWith("ies") && word.length > 4) out += word.dropLast(3) + "y"
    // The "ss" check keeps "class" from becoming "clas".
    if (word.endsWith("s") && !word.endsWith("ss") && word.length > 3) out += word.dropLast(1)
    if (word.endsWith("es") && word.length > 4) out += word.dropLast(2)
    val verbStem = when {
        word.endsWith("ing") && word.length > 5 -> word.dropLast(3)
        word.endsWith("ied") && word.length > 4 -> {
            // "studied" gives "study"; the empty stem then skips the generic stem forms.
            out += word.dropLast(3) + "y"
            ""
        }
        word.endsWith("ed") && word.length > 4 -> word.dropLast(2)
        else -> ""
    }
    if (verbStem.isNotEmpty()) {
        out += verbStem
        out += verbStem + "e"
        // A doubled final letter is undone: "stopping" gives stem "stopp", then "stoppe" and
        // "stop".
        if (verbStem.length > 2 && verbStem.last() == verbStem[verbStem.lastIndex - 1])
            out += verbStem.dropLast(1)
    }
    // Duplicates keep their first position, so preference order survives.
    return out.distinct()
}

/** Resolve a token against an already-built index (word -> Word). */
fun lookupWord(index: Map<String, Word>, token: String): Word? =
    lookupCandidates(token).firstNotNullOfOrNull(index::get)

/**
 * Place the popup centred over the anchor, above it when it fits and below it
 * otherwise, clamped inside the window margins.
 */
fun placeWordPopup(
    anchor: LookupAnchor,
    windowWidth: Int,
    windowHeight: Int,
    width: Int,
    height: Int,
    gap: Int,
    margin: Int,
): LookupPlacement {
    // When the window is smaller than the popup, each max drops to 0 and each min is clamped to
    // it, so coerceIn never gets min > max.
    val xMax = (windowWidth - width - margin).coerceAtLeast(0)
    val yMax = (windowHeight - height - margin).coerceAtLeast(0)
    val xMin = margin.coerceIn(0, xMax)
    val yMin = margin.coerceIn(0, yMax)
    val desiredY = if (anchor.top - gap - height >= yMin) {
        anchor.top - gap - height
    } else {
        anchor.bottom + gap
    }
    // Example: anchor 100..200 with width 60 centres at x 120.
    return LookupPlacement(
        ((anchor.left + anchor.right - width) / 2).coerceIn(xMin, xMax),
        desiredY.coerceIn(yMin, yMax),
    )
}
