/*
 * Builds the complete object graph for one signed-in or anonymous account when its session opens,
 * and cleans up after itself if any step fails. It validates the runtime environment and opens the
 * account's database. It then seeds an in-memory token store and reads the stored identity and
 * device signing key. After that it creates the network client, conversation and message
 * repositories, the outbox reconciliation and send pipeline, the voice recorder and the realtime
 * lifecycle. Everything shares one database, one token store, one ServerClock and one account
 * coroutine scope. Each stage is wrapped so that a throw releases only what already exists, and
 * cleanup errors are attached to the original failure. Outbox sending and realtime are reduced or
 * disabled when identity, device id or signer are missing.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import tech.pelmevex.matrixxchat.BuildConfig
import tech.pelmevex.matrixxchat.core.crypto.InvalidStoredDeviceKeyMaterialException
import tech.pelmevex.matrixxchat.core.crypto.ServerClockSigningTimestampSource
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceEd25519Signer
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceKeyMaterial
import tech.pelmevex.matrixxchat.core.data.AccountOutboxReconciliationLifecycle
import tech.pelmevex.matrixxchat.core.data.AccountOutboxReconciliationResource
import tech.pelmevex.matrixxchat.core.data.AccountRealtimeLifecycle
import tech.pelmevex.matrixxchat.core.data.AccountRealtimeMaintenanceScheduler
import tech.pelmevex.matrixxchat.core.data.AccountRealtimeResource
import tech.pelmevex.matrixxchat.core.data.CompactorRealtimeMaintenancePump
import tech.pelmevex.matrixxchat.core.data.ConversationActionCoordinator
import tech.pelmevex.matrixxchat.core.data.ConversationRealtimeRecoveryExecutor
import tech.pelmevex.matrixxchat.core.data.ConversationSyncCoordinator
import tech.pelmevex.matrixxchat.core.data.CoordinatorRealtimeRecoveryPump
import tech.pelmevex.matrixxchat.core.data.DisabledAccountOutboxReconciliationResource
import tech.pelmevex.matrixxchat.core.data.DisabledAccountRealtimeResource
import tech.pelmevex.matrixxchat.core.data.GroupReadRealtimeRecoveryExecutor
import tech.pelmevex.matrixxchat.core.data.GroupThreadRealtimeRecoveryExecutor
import tech.pelmevex.matrixxchat.core.data.GuardedOutboxReconciliationRuntimeGate
import tech.pelmevex.matrixxchat.core.data.GuardedOutboxSendRuntimeGate
import tech.pelmevex.matrixxchat.core.data.GuardedRealtimeRuntimeGate
import tech.pelmevex.matrixxchat.core.data.ImConversationActionRemote
import tech.pelmevex.matrixxchat.core.data.ImMessageMutationStatusRemote
import tech.pelmevex.matrixxchat.core.data.ImMessageSendRemote
import tech.pelmevex.matrixxchat.core.data.ImNetworkClientRealtimeWebSocketDialer
import tech.pelmevex.matrixxchat.core.data.LocalVoiceRecorder
import tech.pelmevex.matrixxchat.core.data.MessageFeedbackPresentationIdAllocator
import tech.pelmevex.matrixxchat.core.data.MessageHistoryRealtimeRecoveryExecutor
import tech.pelmevex.matrixxchat.core.data.MessageRepository
import tech.pelmevex.matrixxchat.core.data.NetworkOutboxSendDispatchGate
import tech.pelmevex.matrixxchat.core.data.NoActiveAccountVoiceRecorder
import tech.pelmevex.matrixxchat.core.data.OfflineFirstConversationRepository
import tech.pelmevex.matrixxchat.core.data.OfflineFirstConversationSyncRepository
import tech.pelmevex.matrixxchat.core.data.OfflineFirstHistoryLoader
import tech.pelmevex.matrixxchat.core.data.OfflineFirstMessageRepository
import tech.pelmevex.matrixxchat.core.data.OkHttpRealtimeConnectionFactory
import tech.pelmevex.matrixxchat.core.data.OutboxReconciliationCoordinator
import tech.pelmevex.matrixxchat.core.data.OutboxReconciliationPrerequisites
import tech.pelmevex.matrixxchat.core.data.OutboxSendCoordinator
import tech.pelmevex.matrixxchat.core.data.OutboxSendPrerequisites
import tech.pelmevex.matrixxchat.core.data.RealtimeLedgerCompactor
import tech.pelmevex.matrixxchat.core.data.RealtimeRecoveryCoordinator
import tech.pelmevex.matrixxchat.core.data.RealtimeRuntimePrerequisites
import tech.pelmevex.matrixxchat.core.data.RoomConversationActionStore
import tech.pelmevex.matrixxchat.core.data.RoomConversationSyncLocalStore
import tech.pelmevex.matrixxchat.core.data.RoomHistorySyncLocalStore
import tech.pelmevex.matrixxchat.core.data.RoomOutboxReconciliationStore
import tech.pelmevex.matrixxchat.core.data.RoomOutboxSendStore
import tech.pelmevex.matrixxchat.core.data.RoomRealtimeConfirmedCursorSource
import tech.pelmevex.matrixxchat.core.data.RoomRealtimeGroupRecoveryStore
import tech.pelmevex.matrixxchat.core.data.RoomRealtimeLedgerCompactionStore
import tech.pelmevex.matrixxchat.core.data.RoomRealtimeLocalStore
import tech.pelmevex.matrixxchat.core.data.RoomRealtimeRecoveryStore
import tech.pelmevex.matrixxchat.core.database.DatabaseFactory
import tech.pelmevex.matrixxchat.core.database.MatrixDatabase
import tech.pelmevex.matrixxchat.core.network.AndroidMonotonicClock
import tech.pelmevex.matrixxchat.core.network.ImNetworkClient
import tech.pelmevex.matrixxchat.core.network.InMemoryAccessTokenStore
import tech.pelmevex.matrixxchat.core.network.NetworkClientFactory
import tech.pelmevex.matrixxchat.core.network.NetworkMonitor
import tech.pelmevex.matrixxchat.core.network.ServerClock
import tech.pelmevex.matrixxchat.core.network.ValidatedRuntimeEnvironment
import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountSecretVault
import tech.pelmevex.matrixxchat.core.session.AccountSessionResourceFactory
import tech.pelmevex.matrixxchat.core.session.AccountWorkCanceller
import tech.pelmevex.matrixxchat.core.session.AuthenticatedAccountIdentity
import tech.pelmevex.matrixxchat.core.session.SessionAccessToken

/**
 * Injected factory implementing AccountSessionResourceFactory; the per-account gate, scheduler and
 * eligibility factories are each called with the AccountId being opened, so every graph gets its
 * own instances of those collaborators.
 */
class AccountGraphFactory @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val accountWorkCanceller: AccountWorkCanceller,
    private val accountSecretVault: AccountSecretVault,
    private val networkMonitor: NetworkMonitor,
    private val conversationSyncRuntimeGateFactory: ConversationSyncRuntimeGateFactory,
    private val accountOutboxReconciliationRuntimeGateFactory:
        AccountOutboxReconciliationRuntimeGateFactory,
    private val accountOutboxReconciliationWorkSchedulerFactory:
        AccountOutboxReconciliationWorkSchedulerFactory,
    private val accountRealtimeRuntimeGateFactory: AccountRealtimeRuntimeGateFactory,
    private val accountRealtimeMaintenanceEligibilityFactory:
        AccountRealtimeMaintenanceEligibilityFactory,
    private val feedbackPresentationIdAllocator: MessageFeedbackPresentationIdAllocator,
    private val runtimeEnvironment: AppRuntimeEnvironment
) : AccountSessionResourceFactory<AccountGraph> {
    /**
     * Returns an AccountGraph that takes over every resource created here; if any step throws, the
     * resources built so far are released and the same error is rethrown to the caller.
     */
    override suspend fun open(
        accountId: AccountId,
        accessToken: SessionAccessToken?
    ): AccountGraph {
        // Validation runs before any resource exists, so a failure here needs no cleanup at all.
        val environment = runtimeEnvironment.validate()
        // From this point the database must be closed on every failure path, which is why each
        // catch block below ends with database.close().
        val database = DatabaseFactory.create(context, accountId.value)
        val tokenStore = InMemoryAccessTokenStore()
        // With a null accessToken the store is left as constructed; the token store is still
        // passed everywhere as the access token provider.
        accessToken?.use(AccessTokenStoreUpdater(tokenStore))
        // A single ServerClock instance is shared by the signer's timestamp source, both sync
        // repositories, the history loader and the realtime connection factory.
        val serverClock = ServerClock(AndroidMonotonicClock())
        // At this point only the token store and database exist, so those are the only things
        // cleared and closed before the failure propagates.
        val security = try {
            loadAccountSecurity(accountId, serverClock)
        } catch (error: Throwable) {
            tokenStore.clear()
            database.close()
            throw error
        }
        // If the client cannot be built, the signer loaded above is closed here, because no later
        // cleanup step will ever see it.
        val networkClient = try {
            NetworkClientFactory.createClient(
                baseUrl = environment.imHttpBaseUrl,
                clientVersion = environment.clientVersion,
                accessTokenStore = tokenStore,
                storedDeviceSigner = security.storedDeviceSigner
            )
        } catch (error: Throwable) {
            security.storedDeviceSigner?.close()
            tokenStore.clear()
            database.close()
            throw error
        }
        // A SupervisorJob keeps one failing child coroutine from cancelling its siblings; the
        // scope runs on Dispatchers.IO and is handed to the voice recorder, the realtime
        // maintenance scheduler and the connection factory.
        val accountJob = SupervisorJob()
        val accountScope = CoroutineScope(accountJob + Dispatchers.IO)
        // Starts as the disabled placeholder rather than null, so the catch block can always read
        // a resource to close even when creation failed before set was reached; the same reference
        // is later handed to OutboxReconciliationStarter.
        val outboxReconciliationRef =
            AtomicReference<AccountOutboxReconciliationResource?>(DisabledAccountOutboxReconciliationResource)
        // These vars begin as inert placeholders and are reassigned as each piece is built, so the
        // catch block closes exactly what exists at the moment of failure.
        var realtimeResource: AccountRealtimeResource = DisabledAccountRealtimeResource
        var voiceRecorder: LocalVoiceRecorder = NoActiveAccountVoiceRecorder
        try {
            // The same runtime gate instance is given to the conversation sync coordinator and to
            // the history loader inside the message repository.
            val conversationSyncRuntimeGate =
                conversationSyncRuntimeGateFactory.create(accountId)
            // Action coordinator persists conversation list mutations through conversationDao and
            // sends them over the list mutation API; the conversation repository below is given it
            // as its actionCoordinator.
            val conversationActionCoordinator = ConversationActionCoordinator(
                store = RoomConversationActionStore(
                    dao = database.conversationDao()
                ),
                remote = ImConversationActionRemote(
                    api = networkClient.conversationListMutationApi
                ),
                accessTokenProvider = tokenStore
            )
            // Conversation repository reads and writes the local conversation tables and fetches
            // remotely, timing requests with the shared server clock.
            val conversationRepository = OfflineFirstConversationRepository(
                conversationDao = database.conversationDao(),
                conversationSyncDao = database.conversationSyncDao(),
                api = networkClient.api,
                accessTokenProvider = tokenStore,
                serverClock = serverClock,
                actionCoordinator = conversationActionCoordinator
            )
            // Sync coordinator combines the vNext sync repository with the per-account gate and
            // the network monitor.
            val conversationSyncCoordinator = ConversationSyncCoordinator(
                repository = OfflineFirstConversationSyncRepository(
                    localStore = RoomConversationSyncLocalStore(
                        dao = database.conversationSyncDao()
                    ),
                    api = networkClient.syncVNextApi,
                    accessTokenProvider = tokenStore,
                    serverClock = serverClock
                ),
                runtimeGate = conversationSyncRuntimeGate,
                networkMonitor = networkMonitor
            )
            // This call throws when a loaded identity belongs to a different account, which lands
            // in the catch block below.
            val outboxReconciliationResource = createOutboxReconciliationResource(
                accountId = accountId,
                security = security,
                database = database,
                tokenStore = tokenStore,
                networkClient = networkClient
            )
            // Publishing the resource before the voice recorder and message repository are built
            // means a later failure still closes it through the catch block.
            outboxReconciliationRef.set(outboxReconciliationResource)
            // Voice draft references are looked up through the conversation and message write
            // DAOs.
            val voiceDraftReferenceSource = RoomVoiceDraftReferenceSource(
                conversationDao = database.conversationDao(),
                messageWriteDao = database.messageWriteDao()
            )
            // One protector is created per account id and shared by the recorder and the voice
            // media producer, so both sides use the same protection for drafts.
            val voiceDraftProtector = createVoiceDraftProtector(accountId.value)
            voiceRecorder = AppPrivateVoiceRecorder(
                context = context,
                accountId = accountId.value,
                callbackScope = accountScope,
                referenceSource = voiceDraftReferenceSource,
                protector = voiceDraftProtector
            )
            // Message repository wires local DAOs, a history loader that uses both the classic and
            // vNext APIs, and a notifier that reads the outbox reference. authenticatedSenderId is
            // null when the vault held no session.
            val messageRepository = OfflineFirstMessageRepository(
                messageDao = database.messageDao(),
                messageWriteDao = database.messageWriteDao(),
                historyDao = database.historyDao(),
                historyLoader = OfflineFirstHistoryLoader(
                    localStore = RoomHistorySyncLocalStore(
                        dao = database.historyDao()
                    ),
                    api = networkClient.api,
                    syncVNextApi = networkClient.syncVNextApi,
                    accessTokenProvider = tokenStore,
                    runtimeGate = conversationSyncRuntimeGate,
                    serverClock = serverClock
                ),
                messageUndoDao = database.messageUndoDao(),
                feedbackPresentationIdAllocator = feedbackPresentationIdAllocator,
                authenticatedSenderId = security.authenticatedIdentity?.uid,
                voiceMediaProducer = AppPrivateVoiceMediaProducer(
                    AppPrivateVoiceDraftStorage.accountDirectory(context, accountId.value),
                    voiceDraftProtector,
                    legacyDraftDirectory = AppPrivateVoiceDraftStorage.legacyAccountDirectory(
                        context,
                        accountId.value
                    )
                ),
                outboxWorkNotifier = OutboxReconciliationStarter(outboxReconciliationRef)
            )
            // Realtime is created last because its recovery executors depend on the message
            // repository and the conversation sync coordinator built above.
            realtimeResource = createRealtimeResource(
                environment = environment,
                accountId = accountId,
                accountScope = accountScope,
                security = security,
                database = database,
                messageRepository = messageRepository,
                conversationSyncCoordinator = conversationSyncCoordinator,
                tokenStore = tokenStore,
                serverClock = serverClock,
                networkClient = networkClient
            )
            // The graph takes ownership of every resource; durableTextOutbox and messageRepository
            // are the same object.
            return AccountGraph(
                accountId = accountId,
                authenticatedIdentity = security.authenticatedIdentity,
                database = database,
                conversationRepository = conversationRepository,
                conversationSyncCoordinator = conversationSyncCoordinator,
                messageRepository = messageRepository,
                voiceRecorder = voiceRecorder,
                durableTextOutbox = messageRepository,
                accessTokenStore = tokenStore,
                networkClient = networkClient,
                storedDeviceSigner = security.storedDeviceSigner,
                outboxReconciliationResource = outboxReconciliationResource,
                realtimeResource = realtimeResource,
                accountWorkCanceller = accountWorkCanceller,
                accountJob = accountJob,
                accountScope = accountScope
            )
        } catch (error: Throwable) {
            // Within open, the reference is initialised non-null and only ever set to a non-null
            // resource, so the non-null assertion holds. This catch also covers a throw from the
            // AccountGraph constructor itself.
            closeFailedOpenResources(
                failure = error,
                outboxReconciliationResource = outboxReconciliationRef.get()!!,
                realtimeResource = realtimeResource,
                voiceRecorder = voiceRecorder,
                accountJob = accountJob,
                networkResource = networkClient,
                storedDeviceSigner = security.storedDeviceSigner,
                tokenStore = tokenStore,
                database = database
            )
            // The original error is rethrown; any error raised during cleanup is attached to it
            // rather than thrown in its place.
            throw error
        }
    }

    /**
     * Returns all-null security when the vault has no session for the account. Otherwise both the
     * vault session and the raw key material are consumed inside use blocks, so they are closed
     * before this returns.
     */
    private suspend fun loadAccountSecurity(
        accountId: AccountId,
        serverClock: ServerClock
    ): LoadedAccountSecurity {
        // A missing session is not an error: open continues without identity or signer. The outbox
        // gate then reports its prerequisites as unavailable, no send coordinator is built, and
        // realtime is disabled.
        val session = accountSecretVault.read(accountId) ?: return LoadedAccountSecurity(
            authenticatedIdentity = null,
            storedDeviceSigner = null,
            registeredDeviceId = null
        )
        return session.use { authenticatedSession ->
            val authenticatedIdentity = authenticatedSession.authenticatedIdentity(accountId)
            // Absent key material yields a null device, which still keeps the authenticated
            // identity.
            val device = authenticatedSession.useRegisteredDeviceKeyMaterial { rawKeyMaterial ->
                if (rawKeyMaterial == null) {
                    return@useRegisteredDeviceKeyMaterial null
                }
                try {
                    // The decoded material is closed when the block ends, after the signer has
                    // already been created from it and timestamped by the server clock.
                    StoredDeviceKeyMaterial.decode(rawKeyMaterial).use { keyMaterial ->
                        LoadedRegisteredDevice(
                            deviceId = keyMaterial.deviceId,
                            signer = StoredDeviceEd25519Signer.create(
                                material = keyMaterial,
                                timestampSource = ServerClockSigningTimestampSource(serverClock)
                            )
                        )
                    }
                } catch (error: InvalidStoredDeviceKeyMaterialException) {
                    // Only invalid stored key material is downgraded to "no registered device";
                    // any other exception from decoding or signer creation propagates and fails
                    // the open.
                    null
                }
            }
            // Signer and device id come from the same LoadedRegisteredDevice, so they are either
            // both null or both set.
            LoadedAccountSecurity(
                authenticatedIdentity = authenticatedIdentity,
                storedDeviceSigner = device?.signer,
                registeredDeviceId = device?.deviceId
            )
        }
    }

    /**
     * Builds the status reconciliation coordinator, plus a send coordinator when an identity
     * exists, wrapped in a per-account lifecycle with its scheduler.
     */
    private fun createOutboxReconciliationResource(
        accountId: AccountId,
        security: LoadedAccountSecurity,
        database: MatrixDatabase,
        tokenStore: InMemoryAccessTokenStore,
        networkClient: ImNetworkClient
    ): AccountOutboxReconciliationResource {
        // Elvis binds tighter than !=, so a null identity compares accountId with itself and
        // passes. Example: opening account A with an identity recorded for account B makes the
        // comparison B != A true, and error throws an IllegalStateException.
        if (security.authenticatedIdentity?.accountId ?: accountId != accountId) {
            error("Outbox identity crossed the account scope")
        }
        // The gate receives the build flag, identity presence, and a signer-with-device-id check
        // (both must be non-null), together with the token provider and the per-account deployment
        // capability.
        val gate = GuardedOutboxReconciliationRuntimeGate(
            prerequisites = OutboxReconciliationPrerequisites(
                buildEnabled = BuildConfig.IM_MESSAGE_STATUS_V1_ENABLED,
                trustedAccountIdentityAvailable = security.authenticatedIdentity != null,
                registeredDeviceSignerAvailable = security.storedDeviceSigner != null &&
                    security.registeredDeviceId != null
            ),
            accessTokenProvider = tokenStore,
            deploymentCapability = accountOutboxReconciliationRuntimeGateFactory.create(accountId)
        )
        // The coordinator is built regardless of the prerequisites; those values are only passed
        // into its gate.
        val coordinator = OutboxReconciliationCoordinator(
            localStore = RoomOutboxReconciliationStore(
                outboxDao = database.outboxDao(),
                messageWriteDao = database.messageWriteDao()
            ),
            remote = ImMessageMutationStatusRemote(
                ImMessageMutationStatusEndpoint(networkClient)
            ),
            runtimeGate = gate
        )
        // A send coordinator exists only with an identity, which is why
        // trustedAccountIdentityAvailable is the literal true inside this let. Its gate takes the
        // reconciliation gate as statusCapability, and responses are checked against the
        // identity's uid as the expected sender.
        val sendCoordinator = security.authenticatedIdentity?.let { identity ->
            OutboxSendCoordinator(
                store = RoomOutboxSendStore(
                    outboxDao = database.outboxDao(),
                    messageWriteDao = database.messageWriteDao()
                ),
                remote = ImMessageSendRemote(
                    endpoint = ImMessageSendEndpoint(
                        networkClient
                    ),
                    expectedSenderId = identity.uid
                ),
                runtimeGate = GuardedOutboxSendRuntimeGate(
                    prerequisites = OutboxSendPrerequisites(
                        buildEnabled = BuildConfig.IM_OUTBOX_SEND_ENABLED,
                        trustedAccountIdentityAvailable = true,
                        registeredDeviceSignerAvailable = security.storedDeviceSigner != null &&
                            security.registeredDeviceId != null
                    ),
                    accessTokenProvider = tokenStore,
                    statusCapability = gate
                ),
                dispatchGate = NetworkOutboxSendDispatchGate(networkMonitor)
            )
        }
        // sendCoordinator is null for accounts opened without a stored identity.
        return AccountOutboxReconciliationLifecycle(
            coordinator = coordinator,
            scheduler = accountOutboxReconciliationWorkSchedulerFactory.create(accountId),
            sendCoordinator = sendCoordinator
        )
    }

    /**
     * Returns the disabled resource unless identity, registered device id and signer are all
     * present; only then does it check that the identity belongs to the account being opened.
     */
    private fun createRealtimeResource(
        environment: ValidatedRuntimeEnvironment,
        accountId: AccountId,
        accountScope: CoroutineScope,
        security: LoadedAccountSecurity,
        database: MatrixDatabase,
        messageRepository: MessageRepository,
        conversationSyncCoordinator: ConversationSyncCoordinator,
        tokenStore: InMemoryAccessTokenStore,
        serverClock: ServerClock,
        networkClient: ImNetworkClient
    ): AccountRealtimeResource {
        val identity = security.authenticatedIdentity ?: return DisabledAccountRealtimeResource
        val deviceId = security.registeredDeviceId ?: return DisabledAccountRealtimeResource
        // The signer value is not used here; only its presence is required.
        security.storedDeviceSigner ?: return DisabledAccountRealtimeResource
        // Unlike the outbox check, identity is known to be non-null here, so a mismatch always
        // throws.
        if (identity.accountId != accountId) error("Realtime identity crossed the account scope")
        val realtimeDao = database.realtimeDao()
        // Identity and signer prerequisites are literal true because the early returns above
        // already proved them; only the build flag and deployment capability can still vary.
        val runtimeGate = GuardedRealtimeRuntimeGate(
            prerequisites = RealtimeRuntimePrerequisites(
                buildEnabled = BuildConfig.IM_REALTIME_V2_ENABLED,
                trustedAccountIdentityAvailable = true,
                registeredDeviceSignerAvailable = true
            ),
            accessTokenProvider = tokenStore,
            deploymentCapability = accountRealtimeRuntimeGateFactory.create(accountId)
        )
        // One group recovery store is shared by the read and thread recovery executors.
        val groupRecoveryStore = RoomRealtimeGroupRecoveryStore(database.groupRecoveryDao())
        // Recovery state is stored per device id in the realtime DAO. Separate executors replay
        // message history, conversation sync, group reads and group threads.
        val coordinator = RealtimeRecoveryCoordinator(
            store = RoomRealtimeRecoveryStore(
                deviceId = deviceId,
                realtimeDao = realtimeDao
            ),
            messageHistoryExecutor = MessageHistoryRealtimeRecoveryExecutor(messageRepository),
            conversationExecutor = ConversationRealtimeRecoveryExecutor(
                conversationSyncCoordinator
            ),
            groupReadExecutor = GroupReadRealtimeRecoveryExecutor(
                api = networkClient.groupRecoveryApi,
                store = groupRecoveryStore
            ),
            groupThreadExecutor = GroupThreadRealtimeRecoveryExecutor(
                api = networkClient.groupRecoveryApi,
                store = groupRecoveryStore
            )
        )
        // Maintenance compacts this device's realtime ledger on the account scope, subject to the
        // same runtime gate and to per-account eligibility.
        val maintenanceScheduler = AccountRealtimeMaintenanceScheduler(
            accountScope = accountScope,
            runtimeGate = runtimeGate,
            eligibility = accountRealtimeMaintenanceEligibilityFactory.create(accountId),
            maintenancePump = CompactorRealtimeMaintenancePump(
                RealtimeLedgerCompactor(
                    RoomRealtimeLedgerCompactionStore(deviceId, realtimeDao)
                )
            )
        )
        // Lifecycle, cursor source, local store and connection factory all use the same deviceId
        // and realtimeDao. The WebSocket is dialed through the shared network client, using the
        // validated WebSocket base URL.
        return AccountRealtimeLifecycle(
            accountScope = accountScope,
            runtimeGate = runtimeGate,
            cursorSource = RoomRealtimeConfirmedCursorSource(deviceId, realtimeDao),
            recoveryPump = CoordinatorRealtimeRecoveryPump(coordinator),
            connectionFactory = OkHttpRealtimeConnectionFactory(
                accountScope = accountScope,
                webSocketBaseUrl = environment.imWebSocketBaseUrl,
                accessTokenProvider = tokenStore,
                deviceId = deviceId,
                localStore = RoomRealtimeLocalStore(deviceId, realtimeDao),
                serverClock = serverClock,
                dialer = ImNetworkClientRealtimeWebSocketDialer(networkClient)
            ),
            maintenance = maintenanceScheduler
        )
    }

    /** Cleanup failures are attached to the original open failure and never replace it. */
    internal suspend fun closeFailedOpenResources(
        failure: Throwable,
        outboxReconciliationResource: AccountOutboxReconciliationResource,
        realtimeResource: AccountRealtimeResource,
        voiceRecorder: LocalVoiceRecorder,
        accountJob: Job,
        networkResource: AutoCloseable,
        storedDeviceSigner: StoredDeviceEd25519Signer?,
        tokenStore: InMemoryAccessTokenStore,
        database: MatrixDatabase
    ) {
        // NonCancellable lets cleanup finish even when the open failed because the caller was
        // cancelled. The cleanup object is passed as the withContext block, and its arguments are
        // positional in an order different from this method's parameters, so they must follow that
        // class's constructor order.
        withContext(
            NonCancellable,
            FailedOpenResourcesCleanup(
                outboxReconciliationResource,
                failure,
                realtimeResource,
                voiceRecorder,
                tokenStore,
                accountJob,
                networkResource,
                storedDeviceSigner,
                database
            )
        )
    }

    /** Loaded authentication and device signing state for one account scope. */
    private data class LoadedAccountSecurity(
        val authenticatedIdentity: AuthenticatedAccountIdentity?,
        val storedDeviceSigner: StoredDeviceEd25519Signer?,
        val registeredDeviceId: String?
    )

    /**
     * Keeps a device id and its signer together so they are never set independently.
     */
    private data class LoadedRegisteredDevice(
        val deviceId: String,
        val signer: StoredDeviceEd25519Signer
    )
}

/** Attaches a cleanup failure to the original failure instead of throwing it. */
internal suspend fun suppressCleanupFailure(
    failure: Throwable,
    block: suspend () -> Unit
) {
    // Any Throwable from block is caught, including cancellation, and recorded on failure.
    // Example: if closing the database throws, that exception joins failure's suppressed list and
    // this function returns normally.
    try {
        block()
    } catch (cleanupFailure: Throwable) {
        failure.addSuppressed(cleanupFailure)
    }
}
