/*
 * Builds AccountGraphFactory instances from eleven dependencies: an Android Context, an account
 * work canceller, a secret vault, a network monitor, five runtime-gate, scheduler and eligibility
 * factories, a feedback presentation ID allocator and an AppRuntimeEnvironment. create captures
 * one provider per dependency, get resolves all of them on each call, and newInstance forwards the
 * resolved values to the AccountGraphFactory constructor in a fixed order. The private
 * constructor, get, create and newInstance repeat the same parameter order. Any dependency that is
 * added or reordered must therefore change all four places together with the constructor they
 * target.
 */
package tech.pelmevex.matrixxchat.session;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import tech.pelmevex.matrixxchat.core.data.MessageFeedbackPresentationIdAllocator;
import tech.pelmevex.matrixxchat.core.network.NetworkMonitor;
import tech.pelmevex.matrixxchat.core.session.AccountSecretVault;
import tech.pelmevex.matrixxchat.core.session.AccountWorkCanceller;

public final class AccountGraphFactory_Factory implements Factory<AccountGraphFactory> {
  private final Provider<Context> contextProvider;

  /**
   * AccountSecurityController_Factory also injects the work canceller and secret vault types, so
   * both classes depend on the same core.session types.
   */
  private final Provider<AccountWorkCanceller> accountWorkCancellerProvider;

  private final Provider<AccountSecretVault> accountSecretVaultProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  /**
   * Providers for five separate factory types. Each provider is resolved once per get, so every
   * new AccountGraphFactory receives one instance of each, whatever their scoping.
   */
  private final Provider<ConversationSyncRuntimeGateFactory> conversationSyncRuntimeGateFactoryProvider;

  private final Provider<AccountOutboxReconciliationRuntimeGateFactory> accountOutboxReconciliationRuntimeGateFactoryProvider;

  private final Provider<AccountOutboxReconciliationWorkSchedulerFactory> accountOutboxReconciliationWorkSchedulerFactoryProvider;

  private final Provider<AccountRealtimeRuntimeGateFactory> accountRealtimeRuntimeGateFactoryProvider;

  private final Provider<AccountRealtimeMaintenanceEligibilityFactory> accountRealtimeMaintenanceEligibilityFactoryProvider;

  private final Provider<MessageFeedbackPresentationIdAllocator> feedbackPresentationIdAllocatorProvider;

  /**
   * AppRuntimeEnvironment is in this same session package; AppRuntimeEnvironment_Factory can build
   * it with no dependencies.
   */
  private final Provider<AppRuntimeEnvironment> runtimeEnvironmentProvider;

  /**
   * Private, so instances come only from create. It only stores the providers and resolves
   * nothing, so no dependency is built until get runs.
   */
  private AccountGraphFactory_Factory(Provider<Context> contextProvider,
      Provider<AccountWorkCanceller> accountWorkCancellerProvider,
      Provider<AccountSecretVault> accountSecretVaultProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<ConversationSyncRuntimeGateFactory> conversationSyncRuntimeGateFactoryProvider,
      Provider<AccountOutboxReconciliationRuntimeGateFactory> accountOutboxReconciliationRuntimeGateFactoryProvider,
      Provider<AccountOutboxReconciliationWorkSchedulerFactory> accountOutboxReconciliationWorkSchedulerFactoryProvider,
      Provider<AccountRealtimeRuntimeGateFactory> accountRealtimeRuntimeGateFactoryProvider,
      Provider<AccountRealtimeMaintenanceEligibilityFactory> accountRealtimeMaintenanceEligibilityFactoryProvider,
      Provider<MessageFeedbackPresentationIdAllocator> feedbackPresentationIdAllocatorProvider,
      Provider<AppRuntimeEnvironment> runtimeEnvironmentProvider) {
    this.contextProvider = contextProvider;
    this.accountWorkCancellerProvider = accountWorkCancellerProvider;
    this.accountSecretVaultProvider = accountSecretVaultProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.conversationSyncRuntimeGateFactoryProvider = conversationSyncRuntimeGateFactoryProvider;
    this.accountOutboxReconciliationRuntimeGateFactoryProvider = accountOutboxReconciliationRuntimeGateFactoryProvider;
    this.accountOutboxReconciliationWorkSchedulerFactoryProvider = accountOutboxReconciliationWorkSchedulerFactoryProvider;
    this.accountRealtimeRuntimeGateFactoryProvider = accountRealtimeRuntimeGateFactoryProvider;
    this.accountRealtimeMaintenanceEligibilityFactoryProvider = accountRealtimeMaintenanceEligibilityFactoryProvider;
    this.feedbackPresentationIdAllocatorProvider = feedbackPresentationIdAllocatorProvider;
    this.runtimeEnvironmentProvider = runtimeEnvironmentProvider;
  }

  @Override
  public AccountGraphFactory get() {
    // Calls each provider's get exactly once, left to right in parameter order, and then
    // constructs the object. A provider that throws stops construction before AccountGraphFactory
    // exists. Nothing is cached, so each call returns a new AccountGraphFactory.
    return newInstance(contextProvider.get(), accountWorkCancellerProvider.get(), accountSecretVaultProvider.get(), networkMonitorProvider.get(), conversationSyncRuntimeGateFactoryProvider.get(), accountOutboxReconciliationRuntimeGateFactoryProvider.get(), accountOutboxReconciliationWorkSchedulerFactoryProvider.get(), accountRealtimeRuntimeGateFactoryProvider.get(), accountRealtimeMaintenanceEligibilityFactoryProvider.get(), feedbackPresentationIdAllocatorProvider.get(), runtimeEnvironmentProvider.get());
  }

  /**
   * Returns a new factory on every call, unlike the holder-based factories that take no
   * dependencies and share one instance.
   */
  public static AccountGraphFactory_Factory create(Provider<Context> contextProvider,
      Provider<AccountWorkCanceller> accountWorkCancellerProvider,
      Provider<AccountSecretVault> accountSecretVaultProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<ConversationSyncRuntimeGateFactory> conversationSyncRuntimeGateFactoryProvider,
      Provider<AccountOutboxReconciliationRuntimeGateFactory> accountOutboxReconciliationRuntimeGateFactoryProvider,
      Provider<AccountOutboxReconciliationWorkSchedulerFactory> accountOutboxReconciliationWorkSchedulerFactoryProvider,
      Provider<AccountRealtimeRuntimeGateFactory> accountRealtimeRuntimeGateFactoryProvider,
      Provider<AccountRealtimeMaintenanceEligibilityFactory> accountRealtimeMaintenanceEligibilityFactoryProvider,
      Provider<MessageFeedbackPresentationIdAllocator> feedbackPresentationIdAllocatorProvider,
      Provider<AppRuntimeEnvironment> runtimeEnvironmentProvider) {
    return new AccountGraphFactory_Factory(contextProvider, accountWorkCancellerProvider, accountSecretVaultProvider, networkMonitorProvider, conversationSyncRuntimeGateFactoryProvider, accountOutboxReconciliationRuntimeGateFactoryProvider, accountOutboxReconciliationWorkSchedulerFactoryProvider, accountRealtimeRuntimeGateFactoryProvider, accountRealtimeMaintenanceEligibilityFactoryProvider, feedbackPresentationIdAllocatorProvider, runtimeEnvironmentProvider);
  }

  /**
   * Builds directly from values that are already resolved, so callers holding the dependencies can
   * skip providers. The arguments reach the constructor unchecked, so a null passed here arrives
   * there unchanged.
   */
  public static AccountGraphFactory newInstance(Context context,
      AccountWorkCanceller accountWorkCanceller, AccountSecretVault accountSecretVault,
      NetworkMonitor networkMonitor,
      ConversationSyncRuntimeGateFactory conversationSyncRuntimeGateFactory,
      AccountOutboxReconciliationRuntimeGateFactory accountOutboxReconciliationRuntimeGateFactory,
      AccountOutboxReconciliationWorkSchedulerFactory accountOutboxReconciliationWorkSchedulerFactory,
      AccountRealtimeRuntimeGateFactory accountRealtimeRuntimeGateFactory,
      AccountRealtimeMaintenanceEligibilityFactory accountRealtimeMaintenanceEligibilityFactory,
      MessageFeedbackPresentationIdAllocator feedbackPresentationIdAllocator,
      AppRuntimeEnvironment runtimeEnvironment) {
    return new AccountGraphFactory(context, accountWorkCanceller, accountSecretVault, networkMonitor, conversationSyncRuntimeGateFactory, accountOutboxReconciliationRuntimeGateFactory, accountOutboxReconciliationWorkSchedulerFactory, accountRealtimeRuntimeGateFactory, accountRealtimeMaintenanceEligibilityFactory, feedbackPresentationIdAllocator, runtimeEnvironment);
  }
}
