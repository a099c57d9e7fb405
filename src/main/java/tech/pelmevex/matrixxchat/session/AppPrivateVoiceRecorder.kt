/*
 * Records voice drafts into an app-private directory, allowing at most one active recording at a
 * time. A start call checks the draft and the directory, runs storage maintenance, takes audio
 * focus and has an engine write to a raw pending file. Pause and resume fold running time into an
 * elapsed total. Finish stops the engine, checks the raw size, has the publisher produce the final
 * file and then checks the quota again. Every public operation runs on ioDispatcher while holding
 * the mutex, which guards the shared `active` and `closed` state. Engine and focus callbacks are
 * relaunched on callbackScope before they touch that state.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.pelmevex.matrixxchat.core.data.LocalVoiceRecorder
import tech.pelmevex.matrixxchat.core.data.VoiceRecorderEvent
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFailure
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFinishResult
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingSnapshot

class AppPrivateVoiceRecorder(
    private val draftDirectory: File,
    private val permissionGate: VoiceRecordingPermissionGate,
    private val audioFocus: VoiceRecordingAudioFocus,
    private val engineFactory: VoiceRecordingEngineFactory,
    private val callbackScope: CoroutineScope,
    private val publisher: VoiceDraftPublisher,
    private val referenceSource: VoiceDraftReferenceSource = EmptyVoiceDraftReferenceSource,
    private val storageCapacity: VoiceDraftStorageCapacity = UnlimitedVoiceDraftStorageCapacity,
    private val clock: VoiceRecordingClock = ElapsedRealtimeVoiceRecordingClock,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : LocalVoiceRecorder {
    /**
     * Guards `active` and `closed`; the public operations and close take it, and the `*Locked` and
     * abort helpers mutate state assuming the caller already holds it.
     */
    internal val mutex = Mutex()
    /**
     * The allocatable-bytes lambda queries storageCapacity for draftDirectory each time
     * maintenance invokes it, not once at construction.
     */
    internal val maintenance = AppPrivateVoiceDraftMaintenance(
        directory = draftDirectory,
        publisher = publisher,
        allocatableBytes = {
            storageCapacity.allocatableBytes(draftDirectory)
        }
    )
    /**
     * No replay, so a collector only sees events emitted after it subscribes; up to
     * EVENT_BUFFER_CAPACITY events can be buffered beyond that.
     */
    internal val mutableEvents = MutableSharedFlow<VoiceRecorderEvent>(
        extraBufferCapacity = EVENT_BUFFER_CAPACITY
    )
    /**
     * Set only by startLocked; cleared by finishLocked, cancelLocked, abortLocked and close.
     * Non-null means an engine is running or paused for that draft.
     */
    internal var active: ActiveRecording? = null
    /**
     * One-way flag. After close, start is rejected with NO_ACTIVE_ACCOUNT and a second close does
     * nothing; other operations still run but find no active recording.
     */
    private var closed = false

    override val events: Flow<VoiceRecorderEvent> = mutableEvents.asSharedFlow()

    /**
     * Builds the per-account draft directory and the Android-backed collaborators; the default
     * protector is derived from accountId.
     */
    constructor(
        context: Context,
        accountId: String,
        callbackScope: CoroutineScope,
        referenceSource: VoiceDraftReferenceSource = EmptyVoiceDraftReferenceSource,
        protector: VoiceDraftProtector = createVoiceDraftProtector(accountId)
    ) : this(
        draftDirectory = AppPrivateVoiceDraftStorage.accountDirectory(
            context = context,
            accountId = accountId
        ),
        permissionGate = AndroidVoiceRecordingPermissionGate(context),
        audioFocus = AndroidVoiceRecordingAudioFocus(context),
        engineFactory = AndroidVoiceRecordingEngineFactory(context),
        callbackScope = callbackScope,
        publisher = EncryptedVoiceDraftPublisher(protector),
        referenceSource = referenceSource,
        storageCapacity = AndroidVoiceDraftStorageCapacity(context)
    )

    override suspend fun start(draftId: String): VoiceRecordingOperationResult = onIo {
        // The reference source is a suspending external call, so it is read before taking the
        // mutex; if it fails, start refuses rather than maintain storage without knowing which
        // drafts are referenced.
        val protectedDraftIds = loadProtectedDraftIds()
            ?: return@onIo rejected(VoiceRecordingFailure.STORAGE_UNAVAILABLE)
        mutex.withLock {
            startLocked(draftId, protectedDraftIds)
        }
    }

    override suspend fun pause(draftId: String): VoiceRecordingOperationResult = onIo {
        mutex.withLock {
            pauseLocked(draftId)
        }
    }

    override suspend fun resume(draftId: String): VoiceRecordingOperationResult = onIo {
        mutex.withLock {
            resumeLocked(draftId)
        }
    }

    override suspend fun finish(draftId: String): VoiceRecordingFinishResult = onIo {
        val loadedProtectedDraftIds = loadProtectedDraftIds()
        // Unlike start, a failing reference source does not block finish; the final drafts already
        // on disk are used as the protected set instead.
        val protectedDraftIds = loadedProtectedDraftIds
            ?: maintenance.existingFinalDraftIds()
        mutex.withLock {
            finishLocked(
                draftId = draftId,
                tolerateStopFailure = false,
                protectedDraftIds = protectedDraftIds
            )
        }
    }

    override suspend fun cancel(draftId: String): VoiceRecordingOperationResult = onIo {
        mutex.withLock {
            cancelLocked(draftId)
        }
    }

    override suspend fun close() {
        // NonCancellable lets the cleanup and maintenance finish even if the caller's coroutine is
        // cancelled mid-close.
        withContext(NonCancellable + ioDispatcher) {
            mutex.withLock {
                if (closed) return@withLock
                closed = true
                // An in-progress recording is discarded, not published. Stop is wrapped in
                // runCatching so a failing stop cannot skip the release and the pending-file
                // deletion.
                active?.let { recording ->
                    runCatching { recording.engine.stop() }
                    recording.engine.releaseSafely()
                    recording.rawPendingFile.delete()
                    recording.encryptedPendingFile.delete()
                }
                active = null
                audioFocus.abandon()
                maintenance.pruneIncompleteFiles()
            }
        }
    }

    private fun startLocked(
        draftId: String,
        protectedDraftIds: Set<String>
    ): VoiceRecordingOperationResult {
        // The order of checks decides which failure is reported: closed, then draft id, then
        // conflicts, then permission, then storage and focus.
        if (closed) return rejected(VoiceRecordingFailure.NO_ACTIVE_ACCOUNT)
        if (!AppPrivateVoiceDraftStorage.isValidDraftId(draftId)) {
            return rejected(VoiceRecordingFailure.INVALID_DRAFT_ID)
        }

        // A repeated start for the same draft returns its current snapshot without restarting,
        // while any other draft is a conflict. This check runs before the permission check, so an
        // existing recording is reported even if permission was revoked.
        active?.let { current ->
            return if (current.draftId == draftId) {
                VoiceRecordingOperationResult.Applied(current.snapshot())
            } else {
                rejected(VoiceRecordingFailure.ACTIVE_RECORDING_CONFLICT)
            }
        }
        if (!permissionGate.isGranted()) return rejected(VoiceRecordingFailure.PERMISSION_REQUIRED)

        // canonicalFile can throw IOException, and exists or mkdirs can throw SecurityException;
        // both map to STORAGE_UNAVAILABLE.
        val directory = try {
            if (!draftDirectory.exists() && !draftDirectory.mkdirs()) {
                return rejected(VoiceRecordingFailure.STORAGE_UNAVAILABLE)
            }
            draftDirectory.canonicalFile
        } catch (_: IOException) {
            return rejected(VoiceRecordingFailure.STORAGE_UNAVAILABLE)
        } catch (_: SecurityException) {
            return rejected(VoiceRecordingFailure.STORAGE_UNAVAILABLE)
        }
        // The new draftId is added to the protected set before the engine has written anything.
        val maintenanceResult = maintenance.maintain(
            protectedDraftIds = protectedDraftIds + draftId
        )
        if (!maintenanceResult.recordingAllowed) {
            return rejected(VoiceRecordingFailure.STORAGE_QUOTA_EXCEEDED)
        }

        val finalFile = AppPrivateVoiceDraftStorage.finalFile(directory, draftId)
        val rawPendingFile = AppPrivateVoiceDraftStorage.rawPendingFile(directory, draftId)
        val encryptedPendingFile =
            AppPrivateVoiceDraftStorage.encryptedPendingFile(directory, draftId)
        // An existing final file means this draft was already recorded, so it is never
        // overwritten. Stale pending files are removed, and a failed delete also rejects.
        if (finalFile.exists() ||
            (rawPendingFile.exists() && !rawPendingFile.delete()) ||
            (encryptedPendingFile.exists() && !encryptedPendingFile.delete())
        ) {
            return rejected(VoiceRecordingFailure.INVALID_OUTPUT)
        }
        // The focus-loss callback is registered with the request; abandon is called even when the
        // request is refused.
        if (!audioFocus.request { scheduleAudioFocusLoss() }) {
            audioFocus.abandon()
            return rejected(VoiceRecordingFailure.AUDIO_FOCUS_UNAVAILABLE)
        }

        // SecurityException is a RuntimeException, so the specific catches must stay ahead of the
        // RuntimeException catch or every failure would map to ENCODER_UNAVAILABLE.
        val engine = try {
            engineFactory.create()
        } catch (_: SecurityException) {
            audioFocus.abandon()
            rawPendingFile.delete()
            return rejected(VoiceRecordingFailure.PERMISSION_REQUIRED)
        } catch (_: IOException) {
            audioFocus.abandon()
            rawPendingFile.delete()
            return rejected(VoiceRecordingFailure.STORAGE_UNAVAILABLE)
        } catch (_: RuntimeException) {
            audioFocus.abandon()
            rawPendingFile.delete()
            return rejected(VoiceRecordingFailure.ENCODER_UNAVAILABLE)
        }

        try {
            // The amplitude lambda captures draftId, so each sample it schedules is tagged with
            // the draft that produced it.
            engine.prepareAndStart(
                outputFile = rawPendingFile,
                onLimitReached = AppPrivateVoiceRecorderStartLockedClosure3(this),
                onError = AppPrivateVoiceRecorderStartLockedClosure4(this),
                onAmplitudeSample = { amplitude -> scheduleAmplitudeSample(draftId, amplitude) }
            )
        } catch (_: SecurityException) {
            // Each failure undoes the steps taken so far in reverse: release the engine, drop
            // focus, remove the partial raw file.
            engine.releaseSafely()
            audioFocus.abandon()
            rawPendingFile.delete()
            return rejected(VoiceRecordingFailure.PERMISSION_REQUIRED)
        } catch (_: IOException) {
            engine.releaseSafely()
            audioFocus.abandon()
            rawPendingFile.delete()
            return rejected(VoiceRecordingFailure.STORAGE_UNAVAILABLE)
        } catch (_: RuntimeException) {
            engine.releaseSafely()
            audioFocus.abandon()
            rawPendingFile.delete()
            return rejected(VoiceRecordingFailure.ENCODER_UNAVAILABLE)
        }

        // The clock is read only after the engine has started, so setup time does not count toward
        // elapsed time.
        val now = clock.elapsedRealtime()
        active = ActiveRecording(
            draftId = draftId,
            rawPendingFile = rawPendingFile,
            encryptedPendingFile = encryptedPendingFile,
            finalFile = finalFile,
            engine = engine,
            phase = RecordingPhase.RECORDING,
            accumulatedMillis = 0L,
            phaseStartedAtMillis = now
        )
        return VoiceRecordingOperationResult.Applied(
            VoiceRecordingSnapshot(draftId = draftId, elapsedMillis = 0L)
        )
    }

    /**
     * An absent recording and one for another draft both report DRAFT_MISMATCH. Pausing an already
     * paused recording returns its snapshot without touching the engine.
     */
    internal fun pauseLocked(draftId: String): VoiceRecordingOperationResult {
        val recording = activeMatching(draftId)
            ?: return rejected(VoiceRecordingFailure.DRAFT_MISMATCH)
        if (recording.phase == RecordingPhase.PAUSED) {
            return VoiceRecordingOperationResult.Applied(recording.snapshot())
        }
        // Elapsed time is computed while still RECORDING, so the running segment is folded into
        // accumulatedMillis. Example: started at 1000, paused at 4500 gives accumulated 3500, and
        // snapshots stay at 3500 while paused.
        val elapsed = recording.elapsedMillis()
        return try {
            recording.engine.pause()
            recording.phase = RecordingPhase.PAUSED
            recording.accumulatedMillis = elapsed
            VoiceRecordingOperationResult.Applied(recording.snapshot())
        } catch (_: RuntimeException) {
            // An engine failure ends the whole recording and deletes its pending files; the draft
            // cannot be resumed.
            abortLocked(recording)
            rejected(VoiceRecordingFailure.ENCODER_UNAVAILABLE)
        }
    }

    private fun resumeLocked(draftId: String): VoiceRecordingOperationResult {
        val recording = activeMatching(draftId)
            ?: return rejected(VoiceRecordingFailure.DRAFT_MISMATCH)
        if (recording.phase == RecordingPhase.RECORDING) {
            return VoiceRecordingOperationResult.Applied(recording.snapshot())
        }
        return try {
            // Resume only restarts the segment clock, and accumulatedMillis is kept. Continuing
            // the example: resumed at 10000, a snapshot at 12000 shows 3500 + 2000 = 5500.
            recording.engine.resume()
            recording.phase = RecordingPhase.RECORDING
            recording.phaseStartedAtMillis = clock.elapsedRealtime()
            VoiceRecordingOperationResult.Applied(recording.snapshot())
        } catch (_: RuntimeException) {
            abortLocked(recording)
            rejected(VoiceRecordingFailure.ENCODER_UNAVAILABLE)
        }
    }

    /**
     * finish passes tolerateStopFailure = false; when it is true, a failed stop still goes on to
     * the size check and publishing.
     */
    internal fun finishLocked(
        draftId: String,
        tolerateStopFailure: Boolean,
        protectedDraftIds: Set<String>
    ): VoiceRecordingFinishResult {
        if (!AppPrivateVoiceDraftStorage.isValidDraftId(draftId)) {
            return VoiceRecordingFinishResult.Rejected(VoiceRecordingFailure.INVALID_DRAFT_ID)
        }
        val recording = active
        // With no active recording, finish treats the draft as already published: it inspects the
        // final file and reports elapsed 0 with the inspected waveform and byte count.
        if (recording == null) {
            val finalFile = runCatching {
                AppPrivateVoiceDraftStorage.finalFile(draftDirectory, draftId)
            }.getOrNull() ?: return VoiceRecordingFinishResult.Rejected(
                VoiceRecordingFailure.STORAGE_UNAVAILABLE
            )
            val inspection = try {
                publisher.inspect(finalFile = finalFile, draftId = draftId)
            } catch (failure: VoiceDraftProtectionException) {
                return VoiceRecordingFinishResult.Rejected(failure.asRecordingFailure())
            } catch (_: Exception) {
                return VoiceRecordingFinishResult.Rejected(
                    VoiceRecordingFailure.STORAGE_UNAVAILABLE
                )
            }
            return VoiceRecordingFinishResult.Published(
                snapshot = VoiceRecordingSnapshot(
                    draftId = draftId,
                    elapsedMillis = 0L,
                    waveform = inspection.waveform
                ),
                byteCount = inspection.byteCount
            )
        }
        if (recording.draftId != draftId) {
            return VoiceRecordingFinishResult.Rejected(VoiceRecordingFailure.DRAFT_MISMATCH)
        }
        // The snapshot is taken before stop, so its elapsed time and waveform reflect the moment
        // finish was called.
        val finalSnapshot = recording.snapshot()
        // Release, focus abandon and clearing `active` happen whatever stop returns, so every path
        // below leaves no active recording.
        val stopSucceeded = runCatching { recording.engine.stop() }.isSuccess
        recording.engine.releaseSafely()
        audioFocus.abandon()
        active = null
        if (!stopSucceeded && !tolerateStopFailure) {
            recording.rawPendingFile.delete()
            recording.encryptedPendingFile.delete()
            return VoiceRecordingFinishResult.Rejected(VoiceRecordingFailure.ENCODER_UNAVAILABLE)
        }
        // A missing file or a path that is not a regular file counts as 0 bytes and fails the
        // range check.
        val byteCount = recording.rawPendingFile.takeIf(File::isFile)?.length() ?: 0L
        // The raw recording must be non-empty and at most 128 MiB.
        if (byteCount !in 1L..134_217_728L) {
            recording.rawPendingFile.delete()
            recording.encryptedPendingFile.delete()
            return VoiceRecordingFinishResult.Rejected(VoiceRecordingFailure.INVALID_OUTPUT)
        }

        // The publisher receives the raw and encrypted pending paths, the final path and the
        // waveform accumulated from amplitude samples. Any failure deletes all three files, so no
        // partial draft remains.
        val inspection = try {
            publisher.publish(
                rawPendingFile = recording.rawPendingFile,
                encryptedPendingFile = recording.encryptedPendingFile,
                finalFile = recording.finalFile,
                draftId = recording.draftId,
                waveform = recording.waveform.snapshot()
            )
        } catch (failure: VoiceDraftProtectionException) {
            recording.rawPendingFile.delete()
            recording.encryptedPendingFile.delete()
            recording.finalFile.delete()
            return VoiceRecordingFinishResult.Rejected(failure.asRecordingFailure())
        } catch (_: IOException) {
            recording.rawPendingFile.delete()
            recording.encryptedPendingFile.delete()
            recording.finalFile.delete()
            return VoiceRecordingFinishResult.Rejected(
                VoiceRecordingFailure.STORAGE_UNAVAILABLE
            )
        } catch (_: SecurityException) {
            recording.rawPendingFile.delete()
            recording.encryptedPendingFile.delete()
            recording.finalFile.delete()
            return VoiceRecordingFinishResult.Rejected(
                VoiceRecordingFailure.STORAGE_UNAVAILABLE
            )
        }

        // The byte count reported by the publisher must equal the raw length measured before
        // publishing; otherwise the output is discarded.
        if (!recording.finalFile.isFile || inspection.byteCount != byteCount) {
            recording.rawPendingFile.delete()
            recording.encryptedPendingFile.delete()
            recording.finalFile.delete()
            return VoiceRecordingFinishResult.Rejected(
                VoiceRecordingFailure.STORAGE_UNAVAILABLE
            )
        }
        // Maintenance runs again after publishing; if the quota is now exceeded, the freshly
        // published final file is deleted and the draft is lost.
        val quota = maintenance.maintain(protectedDraftIds + draftId)
        if (!quota.recordingAllowed) {
            recording.finalFile.delete()
            return VoiceRecordingFinishResult.Rejected(
                VoiceRecordingFailure.STORAGE_QUOTA_EXCEEDED
            )
        }

        // Elapsed time comes from the pre-stop snapshot, while the waveform comes from the
        // publisher's inspection of the final file.
        return VoiceRecordingFinishResult.Published(
            snapshot = finalSnapshot.copy(waveform = inspection.waveform),
            byteCount = inspection.byteCount
        )
    }

    /**
     * Cancel also works with no active recording, deleting any files left for the draft. It cannot
     * cancel another draft that is currently recording.
     */
    private fun cancelLocked(draftId: String): VoiceRecordingOperationResult {
        if (!AppPrivateVoiceDraftStorage.isValidDraftId(draftId)) {
            return rejected(VoiceRecordingFailure.INVALID_DRAFT_ID)
        }
        val recording = active
        if (recording != null && recording.draftId != draftId) {
            return rejected(VoiceRecordingFailure.DRAFT_MISMATCH)
        }
        // Without an active recording, the snapshot reports elapsed 0.
        val snapshot = recording?.snapshot() ?: VoiceRecordingSnapshot(draftId, 0L)
        if (recording != null) {
            // The stop result is ignored, since the output is being thrown away.
            runCatching { recording.engine.stop() }
            recording.engine.releaseSafely()
            audioFocus.abandon()
            active = null
        }
        // Each file counts as removed if it is absent or its delete succeeds. Any failure reports
        // STORAGE_UNAVAILABLE even though the recording has already been released.
        val rawPendingDeleted =
            (recording?.rawPendingFile
                ?: AppPrivateVoiceDraftStorage.rawPendingFile(draftDirectory, draftId)).let { file ->
                !file.exists() || file.delete()
            }
        val encryptedPendingDeleted =
            (recording?.encryptedPendingFile
                ?: AppPrivateVoiceDraftStorage.encryptedPendingFile(
                    draftDirectory,
                    draftId
                )).let { file ->
                !file.exists() || file.delete()
            }
        val finalDeleted =
            (recording?.finalFile ?: AppPrivateVoiceDraftStorage.finalFile(draftDirectory, draftId))
                .let { file ->
                    !file.exists() || file.delete()
                }
        return if (rawPendingDeleted && encryptedPendingDeleted && finalDeleted) {
            VoiceRecordingOperationResult.Applied(snapshot)
        } else {
            rejected(VoiceRecordingFailure.STORAGE_UNAVAILABLE)
        }
    }

    /**
     * Skips stop and only releases the engine. The final file is left untouched, since an aborted
     * recording never produced one.
     */
    internal fun abortLocked(recording: ActiveRecording) {
        recording.engine.releaseSafely()
        audioFocus.abandon()
        recording.rawPendingFile.delete()
        recording.encryptedPendingFile.delete()
        active = null
    }

    /**
     * Returns null both when nothing is recording and when a different draft is recording.
     */
    private fun activeMatching(draftId: String): ActiveRecording? =
        active?.takeIf { recording -> recording.draftId == draftId }

    /**
     * launch returns at once, so the focus callback does not block; the handler then runs on
     * ioDispatcher.
     */
    private fun scheduleAudioFocusLoss() {
        callbackScope.launch {
            onIo(AppPrivateVoiceRecorderScheduleAudioFocusLossClosure1x1(this@AppPrivateVoiceRecorder))
        }
    }

    /**
     * Called from the engine's limit callback; the work is deferred through callbackScope and then
     * run on ioDispatcher.
     */
    internal fun scheduleLimitReached() {
        callbackScope.launch {
            onIo(AppPrivateVoiceRecorderScheduleLimitReachedClosure1x1(this@AppPrivateVoiceRecorder))
        }
    }

    /**
     * Called from the engine's error callback and deferred the same way as the limit handler.
     */
    internal fun scheduleEncoderError() {
        callbackScope.launch {
            onIo(AppPrivateVoiceRecorderScheduleEncoderErrorClosure1x1(this@AppPrivateVoiceRecorder))
        }
    }

    /**
     * Carries draftId with each sample, so the sample is linked to the draft that produced it.
     */
    private fun scheduleAmplitudeSample(draftId: String, amplitude: Int) {
        callbackScope.launch {
            onIo(
                AppPrivateVoiceRecorderScheduleAmplitudeSampleClosure1x1(
                    this@AppPrivateVoiceRecorder,
                    amplitude,
                    draftId
                )
            )
        }
    }

    /**
     * CancellationException is rethrown so cancellation still propagates; any other failure
     * becomes null and each caller picks its own fallback.
     */
    internal suspend fun loadProtectedDraftIds(): Set<String>? = try {
        referenceSource.protectedDraftIds()
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        null
    }

    /**
     * All public operations run through this, so file, engine and focus work leaves the caller's
     * dispatcher.
     */
    private suspend fun <T> onIo(block: suspend () -> T): T =
        withContext(ioDispatcher, AppPrivateVoiceRecorderOnIoClosure2(block))

    private fun rejected(reason: VoiceRecordingFailure): VoiceRecordingOperationResult =
        VoiceRecordingOperationResult.Rejected(reason)

    internal enum class RecordingPhase { RECORDING, PAUSED }

    /**
     * An inner class, so elapsedMillis can read the recorder's clock.
     */
    internal inner class ActiveRecording(
        val draftId: String,
        val rawPendingFile: File,
        val encryptedPendingFile: File,
        val finalFile: File,
        val engine: VoiceRecordingEngine,
        var phase: RecordingPhase,
        var accumulatedMillis: Long,
        var phaseStartedAtMillis: Long,
        val waveform: BoundedVoiceWaveformAccumulator = BoundedVoiceWaveformAccumulator()
    ) {
        fun elapsedMillis(): Long {
            // A clock reading earlier than the segment start is clamped to 0, so elapsed time
            // never goes backwards.
            val running = if (phase == RecordingPhase.RECORDING) {
                (clock.elapsedRealtime() - phaseStartedAtMillis).coerceAtLeast(0L)
            } else {
                0L
            }
            // Capped at one day.
            return (accumulatedMillis + running).coerceIn(0L, 86_400_000L)
        }

        /**
         * Each call reads the clock and copies the current waveform.
         */
        fun snapshot(): VoiceRecordingSnapshot = VoiceRecordingSnapshot(
            draftId = draftId,
            elapsedMillis = elapsedMillis(),
            waveform = waveform.snapshot()
        )
    }

    private companion object {
        /**
         * The number of events that can wait beyond subscribers before further emissions must wait
         * for buffer space.
         */
        const val EVENT_BUFFER_CAPACITY = 8
    }
}
