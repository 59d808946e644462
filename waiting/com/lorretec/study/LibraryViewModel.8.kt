package com.lorretec.study

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: LibraryRepository = LibraryRepository(application)
    private val mutable: MutableStateFlow<LibraryUiState> = MutableStateFlow(LibraryUiState())
    val state: StateFlow<LibraryUiState> = mutable.asStateFlow()

    fun resumeImport(): Boolean {
        val s: LibraryUiState = state.value
        // Returns false, leaving state untouched, when no account is signed in or no draft is
        // stored.
        val ownerId: String = s.account?.id ?: return false
        val saved: ImportPreview = repository.pendingImport(ownerId) ?: return false
        mutable.value = s.copy(importPreview = saved, importError = null)
        return true
    }

    fun importApkg(uri: Uri, fromExternal: Boolean = false) {
        run {
            val s: LibraryUiState = state.value
            // An external open also returns to the deck list and clears card selection and
            // editing.
            val base: LibraryUiState = if (fromExternal) {
                s.copy(
                    destination = Destination.DECKS, selectedDeck = null, error = null,
                    editing = false, selectedCard = null, cardPreview = null,
                )
            } else s
            // These checks throw before any state change.
            val ownerId: String = base.account?.id ?: throw ApiFailure(401, "请先登录")
            if (base.offline || !base.connected) throw IllegalStateException("请联网后导入牌组")
            check(base.pending == null) { "请先确认上一条评分，再导入牌组" }
            val saved: ImportPreview? = repository.pendingImport(ownerId)
            if (saved != null) {
                // 已有未提交的导入草稿：直接展示它，不再重新上传
                mutable.value = base.copy(importPreview = saved, booting = true)
                return@run
            }
            mutable.value = base.copy(
                transferBusy = true, transferStatus = "正在上传 APKG…", importPreview = null, booting = true,
            )
            try {
                val preview = repository.transfer.preview(base.server, ownerId, uri) { sent ->
                    mutable.value = mutable.value.copy(transferStatus = "已上传 ${sent / 1024} KB · 随后解析牌组")
                }
                mutable.value = mutable.value.copy(transferStatus = null, importPreview = preview)
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(transferStatus = null)
                throw error
            } finally {
                mutable.value = mutable.value.copy(transferBusy = false)
            }
        }
    }

    fun dismissImport() {
        val s: LibraryUiState = state.value
        if (s.transferBusy) return // 传输进行中不可关闭
        // Drafts that already have a mode stay stored so resumeImport can restore them.
        if (s.importPreview?.mode == null) {
            // 尚未选定导入方式的草稿连同本地记录一起丢弃
            s.account?.id?.let { repository.clearImport(it) }
        }
        mutable.value = state.value.copy(transferStatus = null, importPreview = null, importError = null)
    }

    fun commitImport(mode: String) {
        run {
            val s: LibraryUiState = state.value
            val preview: ImportPreview = s.importPreview ?: return@run
            check(s.pending == null) { "请先确认上一条评分，再提交导入" }
            // The preview must belong to the current server and account, or this fails before any
            // state changes.
            check(s.server == preview.base && s.account?.id == preview.owner)
            // 已记录的导入方式优先于本次传入的
            val saving: ImportPreview = preview.copy(mode = preview.mode ?: mode)
            mutable.value = s.copy(
                importPreview = saving, transferBusy = true, transferStatus = "正在保存卡片与媒体，请稍候…",
                booting = true,
            )
            try {
                // The draft is saved with its chosen mode before committing, so a failed commit
                // leaves a resumable draft that dismissImport keeps.
                repository.saveImport(saving)
                val result: ImportCommitSummary = repository.commitImport(preview, saving.mode ?: mode)
                repository.clearImport(preview.owner)
                val msg: String = "导入完成：新增 ${result.added} 张、跳过重复 ${result.skipped} 张" +
                    (if (result.migrated > 0) "、迁移进度 ${result.migrated} 张" else "") + "。"
                mutable.value = state.value.copy(
                    destination = Destination.DECKS, notice = msg, error = null, editing = false,
                    selectedCard = null, transferStatus = msg, importPreview = null, cardPreview = null,
                )
                loadOwned(preview.owner)
            } catch (error: ApiFailure) {
                // An expired preview cannot be committed again, so its local record and shown copy
                // are dropped; other failures keep both for a retry.
                if (error.code == "IMPORT_PREVIEW_EXPIRED") {
                    repository.clearImport(preview.owner)
                    mutable.value = state.value.copy(importPreview = null)
                }
                mutable.value = state.value.copy(transferStatus = null)
                throw error
            } catch (error: Exception) {
                mutable.value = state.value.copy(transferStatus = null)
                throw error
            } finally {
                mutable.value = state.value.copy(transferBusy = false)
            }
        }
    }
}
