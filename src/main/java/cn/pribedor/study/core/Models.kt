/*
 * Helpers to order events, keep each entity's newest event of one kind, and turn epoch
 * milliseconds into local dates.
 */
package cn.pribedor.study.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** 按事件 id 去重（保留首次出现），再按发生时间和 id 排序。 */
fun List<StudyEvent>.ordered() = distinctBy { it.id }.sortedWith(compareBy({ it.occurredAt }, { it.id }))

/**
 * associateBy keeps the last match, which is the newest event per entity.
 */
fun List<StudyEvent>.latest(kind: String) =
    ordered().filter { it.kind == kind }
        .associateBy { it.entityId }

fun Long.localDate(zone: ZoneId = ZoneId.systemDefault()): LocalDate =
    Instant.ofEpochMilli(this).atZone(zone).toLocalDate()
