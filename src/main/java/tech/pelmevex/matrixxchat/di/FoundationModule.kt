/*
 * Wires the app-wide dependency graph for Hilt, installing one module in the singleton component
 * that binds each core interface to a concrete class or inline object. Per-account pieces are
 * exposed as factories: the factory is a single shared instance, but each create call builds a
 * fresh object for the given AccountId. Several gates are inline objects whose answers are fixed
 * constants (UNKNOWN or false), so callers see the same result for every account. The rest either
 * construct platform-backed classes from the application context or forward an implementation that
 * Hilt already knows how to build.
 */
package tech.pelmevex.matrixxchat.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import tech.pelmevex.matrixxchat.BuildConfig
import tech.pelmevex.matrixxchat.core.data.ConversationRepository
import tech.pelmevex.matrixxchat.core.data.ConversationSyncCapabilityState
import tech.pelmevex.matrixxchat.core.data.ConversationSyncRuntimeGate
import tech.pelmevex.matrixxchat.core.data.LocalVoiceRecorder
import tech.pelmevex.matrixxchat.core.data.MessageFeedbackPresentationIdAllocator
import tech.pelmevex.matrixxchat.core.data.MessageRepository
import tech.pelmevex.matrixxchat.core.data.OutboxReconciliationRuntimeGate
import tech.pelmevex.matrixxchat.core.data.OutboxReconciliationWorkScheduler
import tech.pelmevex.matrixxchat.core.data.OutboxStatusCapabilityState
import tech.pelmevex.matrixxchat.core.data.RealtimeMaintenanceEligibility
import tech.pelmevex.matrixxchat.core.data.RealtimeRuntimeGate
import tech.pelmevex.matrixxchat.core.network.AndroidNetworkMonitor
import tech.pelmevex.matrixxchat.core.network.NetworkMonitor
import tech.pelmevex.matrixxchat.core.network.RequestRegistry
import tech.pelmevex.matrixxchat.core.network.RetryPolicy
import tech.pelmevex.matrixxchat.core.push.GuardedPushRuntimeGate
import tech.pelmevex.matrixxchat.core.push.PushCapabilityState
import tech.pelmevex.matrixxchat.core.push.PushDeploymentCapabilitySource
import tech.pelmevex.matrixxchat.core.push.PushRuntimeGate
import tech.pelmevex.matrixxchat.core.push.PushRuntimePrerequisites
import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountLocalDataRemover
import tech.pelmevex.matrixxchat.core.session.AccountSecretVault
import tech.pelmevex.matrixxchat.core.session.AccountSessionManager
import tech.pelmevex.matrixxchat.core.session.AccountWorkCanceller
import tech.pelmevex.matrixxchat.core.session.EncryptedAccountSecretVault
import tech.pelmevex.matrixxchat.session.AccountGraph
import tech.pelmevex.matrixxchat.session.AccountGraphFactory
import tech.pelmevex.matrixxchat.session.AccountOutboxReconciliationRuntimeGateFactory
import tech.pelmevex.matrixxchat.session.AccountOutboxReconciliationWorkSchedulerFactory
import tech.pelmevex.matrixxchat.session.AccountRealtimeMaintenanceEligibilityFactory
import tech.pelmevex.matrixxchat.session.AccountRealtimeRuntimeGateFactory
import tech.pelmevex.matrixxchat.session.AndroidAccountLocalDataRemover
import tech.pelmevex.matrixxchat.session.AndroidKeystoreAccountSecretCipher
import tech.pelmevex.matrixxchat.session.AndroidRealtimeMaintenanceEligibility
import tech.pelmevex.matrixxchat.session.ConversationSyncRuntimeGateFactory
import tech.pelmevex.matrixxchat.session.NoBackupAccountSecretStore
import tech.pelmevex.matrixxchat.session.SessionConversationRepository
import tech.pelmevex.matrixxchat.session.SessionMessageRepository
import tech.pelmevex.matrixxchat.session.SessionVoiceRecorder
import tech.pelmevex.matrixxchat.session.WorkManagerAccountOutboxReconciliationScheduler
import tech.pelmevex.matrixxchat.session.WorkManagerAccountWorkCanceller
import tech.pelmevex.matrixxchat.system.PersistentFeedbackPresentationIdAllocator

@Module
@InstallIn(SingletonComponent::class)
object FoundationModule {
    /**
     * Uses the application context, which lives as long as this singleton, so the allocator never
     * keeps a shorter-lived context alive.
     */
    @Provides
    @Singleton
    fun provideMessageFeedbackPresentationIdAllocator(
        @ApplicationContext context: Context,
    ): MessageFeedbackPresentationIdAllocator =
        PersistentFeedbackPresentationIdAllocator(context = context)

    /**
     * Only buildEnabled varies, taken from BuildConfig at build time; the other two prerequisites
     * are fixed to false here regardless of the build flag.
     */
    @Provides
    @Singleton
    fun providePushRuntimeGate(): PushRuntimeGate =
        GuardedPushRuntimeGate(
            prerequisites = PushRuntimePrerequisites(
                buildEnabled = BuildConfig.IM_FCM_ENABLED,
                providerClientConfigured = false,
                providerRuntimeAvailable = false,
            ),
            deploymentCapability = object : PushDeploymentCapabilitySource {
                // Returns UNKNOWN on every call, so the gate never receives any other deployment
                // state from this source.
                override suspend fun state(): PushCapabilityState =
                    PushCapabilityState.UNKNOWN
            },
        )

    @Provides
    @Singleton
    fun provideConversationSyncRuntimeGateFactory(): ConversationSyncRuntimeGateFactory =
        object : ConversationSyncRuntimeGateFactory {
            // The accountId is ignored; every account gets an identical gate that reports UNKNOWN.
            override fun create(accountId: AccountId): ConversationSyncRuntimeGate =
                object : ConversationSyncRuntimeGate {
                    override suspend fun state(): ConversationSyncCapabilityState =
                        ConversationSyncCapabilityState.UNKNOWN
                }
        }

    /**
     * Same shape as the sync gate factory: a new inline gate per create call, always reporting
     * UNKNOWN whatever the account.
     */
    @Provides
    @Singleton
    fun provideAccountOutboxReconciliationRuntimeGateFactory(): AccountOutboxReconciliationRuntimeGateFactory =
        object : AccountOutboxReconciliationRuntimeGateFactory {
            override fun create(accountId: AccountId): OutboxReconciliationRuntimeGate =
                object : OutboxReconciliationRuntimeGate {
                    override suspend fun state(): OutboxStatusCapabilityState =
                        OutboxStatusCapabilityState.UNKNOWN
                }
        }

    @Provides
    @Singleton
    fun provideAccountOutboxReconciliationWorkSchedulerFactory(
        @ApplicationContext context: Context,
    ): AccountOutboxReconciliationWorkSchedulerFactory =
        object : AccountOutboxReconciliationWorkSchedulerFactory {
            // Unlike the gate factories, the account is passed through, so each scheduler is tied
            // to the AccountId it was created for.
            override fun create(accountId: AccountId): OutboxReconciliationWorkScheduler =
                WorkManagerAccountOutboxReconciliationScheduler(context, accountId)
        }

    @Provides
    @Singleton
    fun provideAccountRealtimeRuntimeGateFactory(): AccountRealtimeRuntimeGateFactory =
        object : AccountRealtimeRuntimeGateFactory {
            override fun create(accountId: AccountId): RealtimeRuntimeGate =
                object : RealtimeRuntimeGate {
                    // Returns false for every account and every call.
                    override suspend fun enabled(): Boolean = false
                }
        }

    @Provides
    @Singleton
    fun provideAccountRealtimeMaintenanceEligibilityFactory(
        @ApplicationContext context: Context,
    ): AccountRealtimeMaintenanceEligibilityFactory =
        object : AccountRealtimeMaintenanceEligibilityFactory {
            // The accountId is not passed on; eligibility is built from the context alone, so all
            // accounts get equivalent instances.
            override fun create(accountId: AccountId): RealtimeMaintenanceEligibility =
                AndroidRealtimeMaintenanceEligibility(context)
        }

    /**
     * The vault is composed of a keystore-backed cipher and a store built from the application
     * context; both are created once here and shared by every caller.
     */
    @Provides
    @Singleton
    fun provideAccountSecretVault(
        @ApplicationContext context: Context,
    ): AccountSecretVault =
        EncryptedAccountSecretVault(
            cipher = AndroidKeystoreAccountSecretCipher(),
            store = NoBackupAccountSecretStore(context),
        )

    @Provides
    @Singleton
    fun provideAccountWorkCanceller(
        implementation: WorkManagerAccountWorkCanceller,
    ): AccountWorkCanceller = implementation

    /**
     * Same forwarding pattern: the interface resolves to the injected Android implementation, held
     * once for the app.
     */
    @Provides
    @Singleton
    fun provideAccountLocalDataRemover(
        implementation: AndroidAccountLocalDataRemover,
    ): AccountLocalDataRemover = implementation

    /**
     * One manager serves the whole app, typed to AccountGraph and built from the injected factory.
     */
    @Provides
    @Singleton
    fun provideAccountSessionManager(
        accountGraphFactory: AccountGraphFactory,
    ): AccountSessionManager<AccountGraph> =
        AccountSessionManager(accountGraphFactory)

    /**
     * Receives the application context, so the monitor can safely outlive any single screen.
     */
    @Provides
    @Singleton
    fun provideNetworkMonitor(
        @ApplicationContext context: Context,
    ): NetworkMonitor = AndroidNetworkMonitor(context)

    /**
     * A single default-constructed registry is shared by all injection sites.
     */
    @Provides
    @Singleton
    fun provideRequestRegistry(): RequestRegistry = RequestRegistry()

    /**
     * Every consumer receives the same default-constructed policy instance.
     */
    @Provides
    @Singleton
    fun provideRetryPolicy(): RetryPolicy = RetryPolicy()

    /**
     * Binds the interface to the session-backed class; injection sites asking for
     * ConversationRepository get that one cached instance.
     */
    @Provides
    @Singleton
    fun provideConversationRepository(
        repository: SessionConversationRepository,
    ): ConversationRepository = repository

    /**
     * Binds MessageRepository to the session-backed class, cached once like the conversation
     * repository.
     */
    @Provides
    @Singleton
    fun provideMessageRepository(
        repository: SessionMessageRepository,
    ): MessageRepository = repository

    /**
     * Exposes the session voice recorder under the LocalVoiceRecorder interface as one shared
     * instance.
     */
    @Provides
    @Singleton
    fun provideLocalVoiceRecorder(
        recorder: SessionVoiceRecorder,
    ): LocalVoiceRecorder = recorder
}
