package com.lorretec.study

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val repository = LibraryRepository(application)
    private val _state = MutableStateFlow(LibraryUiState())
    val state: StateFlow<LibraryUiState> = _state
    private var pending: Job? = null
    private var challengeWrite: Job? = null

    fun editNote(value: NoteEditor) {
        // Edits are ignored while loading.
        if (_state.value.loading) return
        _state.value = _state.value.copy(noteEditor = value)
    }

    fun closeNote() {
        if (_state.value.loading) return
        _state.value = _state.value.copy(noteEditor = null, noteError = null)
    }

    override fun onCleared() {
        // Copied to locals so the join below waits on exactly the jobs cancelled here.
        val pending = this.pending
        val challengeWrite = this.challengeWrite
        pending?.cancel()
        challengeWrite?.cancel()
        // The view model scope is gone, so wait for the cancelled jobs on a scope of its own.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            pending?.join()
            challengeWrite?.join()
        }
        super.onCleared()
    }

    fun prepareRecovery() {
        run {
            val value = _state.value
            // Throws IllegalStateException when no account is signed in.
            _state.value = _state.value.copy(
                recoveryFile = repository.offline.recovery(value.server, checkNotNull(value.account).id),
            )
        }
    }

    fun saveRecovery(uri: Uri) {
        run {
            val file = _state.value.recoveryFile ?: return@run
            repository.transfer.save(file, uri)
            file.delete()
            _state.value = _state.value.copy(
                message = "待上传记录备份已保存，原记录仍保留",
                recoveryFile = null,
            )
        }
    }

    fun exportApkg() {
        run {
            val value = _state.value
            val accountId = value.account?.id ?: throw ApiFailure(401, "请先登录")
            // An export is refused while a rating awaits confirmation, so the file includes the
            // latest progress.
            check(value.pending == null) { "请先确认上一条评分，再导出最新进度" }
            _state.value = value.copy(transferring = true, transferMessage = "正在生成 APKG…", transferLocked = true)
            try {
                // The previous export is deleted before the new one starts, even if the new export
                // then fails.
                value.exportFile?.delete()
                // Progress uses integer division, so 1536 bytes shows as 1 KB.
                val file = repository.transfer.export(
                    value.server,
                    accountId,
                    value.selected?.takeIf { it.owned }?.id,
                ) { bytes ->
                    _state.value = _state.value.copy(transferMessage = "已下载 ${bytes / 1024} KB")
                }
                _state.value = _state.value.copy(
                    transferMessage = "APKG 已准备好，请选择保存位置",
                    exportFile = file,
                )
            } catch (e: Exception) {
                // Clears the progress text before rethrowing, so a failed export leaves no stale
                // progress message.
                _state.value = _state.value.copy(transferMessage = null)
                throw e
            } finally {
                // transferring is cleared on both success and failure. transferLocked is never
                // reset in this class.
                _state.value = _state.value.copy(transferring = false)
            }
        }
    }

    fun saveApkg(uri: Uri) {
        run {
            val value = _state.value
            val file = value.exportFile ?: return@run
            _state.value = value.copy(transferring = true, transferMessage = "正在保存 APKG…", transferLocked = true)
            try {
                repository.transfer.save(file, uri)
                // Deleted only after the save succeeds. If saving throws, the file and exportFile
                // stay in state so the user can retry.
                file.delete()
                _state.value = _state.value.copy(
                    message = "APKG 已保存到所选位置",
                    transferMessage = "APKG 已保存到所选位置",
                    exportFile = null,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(transferMessage = null)
                throw e
            } finally {
                _state.value = _state.value.copy(transferring = false)
            }
        }
    }
}
