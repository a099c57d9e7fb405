/*
 * Builds ExternalIntentCoordinator objects for Dagger: get() pulls an account session manager from
 * the stored provider and passes it to newInstance, which calls the constructor.
 */
package tech.pelmevex.matrixxchat.system;

import dagger.internal.Factory;
import dagger.internal.Provider;

import tech.pelmevex.matrixxchat.core.session.AccountSessionManager;
import tech.pelmevex.matrixxchat.session.AccountGraph;

public final class ExternalIntentCoordinator_Factory implements Factory<ExternalIntentCoordinator> {
  /**
   * Held as a provider so the session manager is looked up on each get() call, not when create()
   * builds the factory.
   */
  private final Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider;

  private ExternalIntentCoordinator_Factory(
      Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public ExternalIntentCoordinator get() {
    // Every call constructs a fresh coordinator and asks the provider again for its manager.
    return newInstance(sessionManagerProvider.get());
  }

  public static ExternalIntentCoordinator_Factory create(
      Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider) {
    return new ExternalIntentCoordinator_Factory(sessionManagerProvider);
  }

  public static ExternalIntentCoordinator newInstance(
      AccountSessionManager<AccountGraph> sessionManager) {
    return new ExternalIntentCoordinator(sessionManager);
  }
}
