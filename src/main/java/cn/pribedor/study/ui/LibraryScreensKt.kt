package cn.pribedor.study.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.data.OnlineLibrary

private suspend fun refreshLibrary(library: OnlineLibrary, actions: UiActions) = library.refresh(actions.repo.api)
/**
 * A null id throws NullPointerException before the library is touched.
 */
private suspend fun removeFromLibrary(library: OnlineLibrary, id: String?) = library.remove(id!!)
private suspend fun saveToLibrary(library: OnlineLibrary, actions: UiActions, id: String?) = library.save(actions.repo.api, id!!)
private suspend fun loadPaperPage(graph: StudyGraph, actions: UiActions, id: String, name: String): androidx.compose.ui.graphics.ImageBitmap {
  val bytes = graph.library.page(actions.repo.api, id, name)
  // decodeByteArray returns null for bytes it cannot decode, so an unreadable page throws
  // IllegalArgumentException here.
  return requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)).asImageBitmap()
}
