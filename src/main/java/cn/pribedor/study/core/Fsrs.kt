/*
 * Schedules spaced-repetition reviews: Card holds a memory state, review turns one rating from 1
 * to 4 into a new stability, difficulty and due time, and replay rebuilds each entity's card by
 * folding its ordered vocab_review events through review, starting from an empty Card.
 */
package cn.pribedor.study.core

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

object Fsrs {
    private val w = doubleArrayOf(
        .212, 1.2931, 2.3065, 8.2956, 6.4133, .8334, 3.0194, .001, 1.8722,
        .1666, .796, 1.4835, .0614, .2629, 1.6483, .6014, 1.8729, .5425,
        .0912, .0658, .1542
    )
    private val decay = -w[20]
    /**
     * Chosen so retrievability is exactly 0.9 when the elapsed days equal stability, since (1 +
     * factor)^decay = 0.9.
     */
    private val factor = 0.9.pow(1 / decay) - 1

    data class Card(
        val stability: Double = 0.0,
        val difficulty: Double = 0.0,
        val due: Long = 0,
        val last: Long = 0,
        val reviews: Int = 0,
        val lapses: Int = 0
    ) {
        val mastered get() = stability >= 21 && reviews >= 3
    }

    /**
     * Elapsed time is truncated to whole days, so a review 23 hours later still gives 1.0; a card
     * with no reviews gives 0.
     */
    fun retrievability(card: Card, at: Long) = if (card.reviews == 0) 0.0
    else (1 + factor * max(0.0, ((at - card.last) / 86_400_000L).toDouble()) / card.stability).pow(decay)

    private fun initialDifficulty(rating: Int) = w[4] - exp(w[5] * (rating - 1)) + 1

    fun review(card: Card, rating: Int, at: Long, retention: Double = .9): Card {
        require(rating in 1..4)
        require(retention in .7..0.99)
        require(at >= card.last)

        val stability: Double
        val difficulty: Double
        if (card.reviews == 0) {
            difficulty = initialDifficulty(rating).coerceIn(1.0, 10.0)
            stability = w[rating - 1]
        } else {
            val d = card.difficulty
            val s = card.stability
            // Difficulty moves against the rating: 3 leaves it, 4 lowers it, and 1 or 2 raise it.
            // It is also pulled by weight w[7] toward the initial difficulty of rating 4.
            difficulty = (w[7] * initialDifficulty(4) + (1 - w[7]) * (d + (10 - d) * -w[6] * (rating - 3) / 9))
                .coerceIn(1.0, 10.0)
            val r = retrievability(card, at)
            stability = when {
                // Review within the same day: short-term stability update
                at - card.last < 86_400_000L -> {
                    val growth = s.pow(-w[19]) * exp(w[17] * (rating - 3 + w[18]))
                    (if (rating >= 3) max(1.0, growth) else growth) * s
                }
                // A lapse takes the smaller of the post-lapse formula and a shrunken s, so
                // forgetting never raises stability.
                rating == 1 -> min(
                    ((s + 1).pow(w[13]) - 1) * (w[11] * d.pow(-w[12])) * exp((1 - r) * w[14]),
                    s / exp(w[17] * w[18])
                )
                else -> s * (1 + exp(w[8]) * (11 - d) * s.pow(-w[9]) * (exp((1 - r) * w[10]) - 1) *
                    (if (rating == 2) w[15] else 1.0) * (if (rating == 4) w[16] else 1.0))
            }.coerceAtLeast(.001)
        }
        // Inverts retrievability at the target retention; with retention 0.9 this is just
        // stability rounded, e.g. 4.6 gives 5 days.
        val days = (stability / factor * (retention.pow(1 / decay) - 1)).roundToLong()
            .coerceIn(1, 36_500)
        val interval = if (rating == 1) 60_000L else days * 86_400_000L
        return Card(
            stability, difficulty, at + interval, at, card.reviews + 1,
            card.lapses + if (rating == 1) 1 else 0
        )
    }

    /**
     * review requires non-decreasing times, so events are ordered first; each event needs an
     * integer rating in its JSON.
     */
    fun replay(events: List<StudyEvent>): Map<String, Card> = events.ordered()
        .filter { it.kind == "vocab_review" }
        .groupBy { it.entityId }
        .mapValues { (_, evs) ->
            evs.fold(Card()) { card, e -> review(card, e.json().getInt("rating"), e.occurredAt) }
        }
}
