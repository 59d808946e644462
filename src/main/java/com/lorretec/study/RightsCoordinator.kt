/*
 * Runs data-rights requests for a bound context against a remote transport and a local journal,
 * and publishes every outcome through one StateFlow of RightsState. Each public operation goes
 * through action, which starts at most one coroutine at a time and passes it the context and
 * generation it began with. Because bind can replace the context mid-flight, every step re-checks
 * current() after a suspension before touching state. submit writes a pending id to the journal
 * before sending, so a retry reuses that id, and refresh clears the entry once the server lists
 * it.
 */
package com.lorretec.study

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RightsCoordinator(
  private val scope: CoroutineScope,
  private val transport: RightsTransport,
  private val journal: RightsJournal,
) {
  private val mutable = MutableStateFlow(RightsState())
  val state: StateFlow<RightsState> = mutable.asStateFlow()
  private var context: RightsContext? = null
  /**
   * Bumped on every real rebind; actions hold it as a token so results from an older binding are
   * discarded.
   */
  private var generation = 0
  private var job: Job? = null

  fun bind(next: RightsContext) {
    // Rebinding an equal context keeps the state and any running action.
    if (context == next) return
    // Bumping before cancel makes the old job fail current(), so its catch and finally leave the
    // fresh state alone.
    generation++
    job?.cancel()
    context = next
    mutable.value = RightsState()
  }

  fun refresh() = action { current, token ->
    val legal = transport.legal(current)
    if (!current(current, token)) return@action
    mutable.value = mutable.value.copy(legal = legal)
    // The journal is read only for a signed-in owner; offline, refresh stops after showing that
    // local entry.
    val local = if (current.owner == null) null else journal.load(current)
    if (!current(current, token)) return@action
    mutable.value = mutable.value.copy(pending = local)
    if (current.owner == null) return@action
    if (!current.online) {
      mutable.value = mutable.value.copy(error = "当前为离线模式，只能阅读本机准备稿，未提交或撤回申请。")
      return@action
    }
    val serverTickets = transport.list(current)
    if (!current(current, token)) return@action
    // A pending id the server already lists was delivered, e.g. local "a" with server [a, b], so
    // the entry is cleared and pending becomes null.
    if (local != null && serverTickets.any { it.id == local.id }) journal.clear(current)
    if (!current(current, token)) return@action
    mutable.value = mutable.value.copy(
      tickets = serverTickets,
      pending = local?.takeIf { pending -> serverTickets.none { it.id == pending.id } },
      notice = "已查询服务器申请记录；待处理不等于已删除。",
    )
  }

  fun submit(input: RightsInput) = action { current, token ->
    if (current.owner == null || !current.online) {
      mutable.value = mutable.value.copy(error = "请登录并联网后提交；本次没有发送申请。")
      return@action
    }
    // Only the two deletion kinds require input.confirm to match a fixed phrase exactly.
    val deleteConfirmation = when (input.kind) {
      "erase_personal_data" -> "申请删除个人数据"
      "close_account" -> "申请注销账号"
      else -> ""
    }
    // Message is at most 2000 chars, and feedback needs at least 5 after trimming, so "  hi  " is
    // rejected.
    val valid = input.kind in setOf("feedback", "erase_personal_data", "close_account") &&
      input.message.length <= 2000 &&
      (input.kind != "feedback" || input.message.trim().length >= 5) &&
      (deleteConfirmation.isEmpty() || input.confirm == deleteConfirmation)
    if (!valid) {
      mutable.value = mutable.value.copy(error = "请检查说明长度和完整确认短语，本次没有发送申请。")
      return@action
    }
    // NUL separators keep field boundaries fixed, so kind "a" with message "bc" hashes differently
    // from "ab" with "c".
    val signature = sha256("${input.kind}\u0000${input.message}\u0000${input.confirm}")
    val old = journal.load(current)
    if (old != null && old.signature != signature) {
      if (!current(current, token)) return@action
      mutable.value = mutable.value.copy(pending = old, error = "上次提交尚未确认，请先查询；重试须保持原内容。")
      return@action
    }
    val durable = old ?: RightsPending(UUID.randomUUID().toString(), signature)
    // Saving before sending means a failed save sends nothing.
    try {
      journal.save(current, durable)
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      if (!current(current, token)) return@action
      mutable.value = mutable.value.copy(error = "无法保存申请编号，本次没有发送申请，请稍后重试。")
      return@action
    }
    if (!current(current, token)) return@action
    mutable.value = mutable.value.copy(pending = durable)
    val ticket = try {
      transport.submit(current, durable.id, input)
    } catch (failure: RightsFailure) {
      // Definite client rejections end the attempt here; timeouts, throttling and server errors propagate.
      if (failure.status in 400..499 && failure.status !in setOf(408, 429)) {
        // Only a freshly created id is dropped; an older pending one stays for refresh to resolve.
        if (old == null) journal.clear(current)
        if (!current(current, token)) return@action
        mutable.value = mutable.value.copy(
          pending = old,
          error = when (failure.status) {
            401 -> "登录已失效，请重新登录后查询原申请。"
            else -> "服务器拒绝了本次尝试；已有待确认编号时请先查询。"
          },
        )
        return@action
      }
      // Rethrown failures reach action's catch, which reports an unconfirmed result while the
      // journal keeps the id.
      throw failure
    }
    if (!current(current, token)) return@action
    // The journal entry is cleared only after the server has returned a ticket.
    journal.clear(current)
    if (!current(current, token)) return@action
    mutable.value = mutable.value.copy(
      pending = null,
      tickets = listOf(ticket) + mutable.value.tickets.filterNot { it.id == ticket.id },
      notice = ticket.notice,
    )
  }

  fun withdraw(id: String) = action { current, token ->
    check(current.owner != null && current.online)
    val target = mutable.value.tickets.firstOrNull {
      it.id == id && it.status in setOf("pending_review", "needs_information", "verified")
    }
    require(target != null)
    val updated = transport.withdraw(current, id)
    if (!current(current, token)) return@action
    mutable.value = mutable.value.copy(
      tickets = mutable.value.tickets.map { if (it.id == id) updated else it },
      notice = if (updated.status == "withdrawn") "撤回结果已确认；账号和学习数据保留。" else "服务器尚未确认撤回，申请可能已进入处理，请查询当前状态。",
    )
  }

  private fun action(block: suspend (RightsContext, Int) -> Unit) {
    // Calls while unbound or busy are dropped, not queued.
    val current = context ?: return
    if (mutable.value.busy) return
    val token = generation
    mutable.value = mutable.value.copy(busy = true, error = null)
    job = scope.launch {
      try {
        block(current, token)
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        if (current(current, token)) {
          mutable.value = mutable.value.copy(error = "暂未确认服务器结果，请查询后重试；没有执行账号删除。")
        }
      } finally {
        // Busy is cleared only for the same generation, since bind has already reset the state.
        if (current(current, token)) mutable.value = mutable.value.copy(busy = false)
      }
    }
  }

  // True while the context and generation an action started with are still the bound ones.
  private fun current(current: RightsContext, token: Int) = context == current && generation == token

  /**
   * Lower-case hex, two digits per byte, over the UTF-8 bytes.
   */
  private fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
    .joinToString("") { "%02x".format(it) }
}
