/*
 * Builds AccountDeviceEnrollmentController instances from a secret vault and a session manager
 * typed to AccountGraph. create stores the two providers. Each get call asks both providers for a
 * value, vault first, and hands the values to newInstance, which calls the constructor directly.
 */
package tech.pelmevex.matrixxchat.session;

import dagger.internal.Factory;
import dagger.internal.Provider;

import tech.pelmevex.matrixxchat.core.session.AccountSecretVault;
import tech.pelmevex.matrixxchat.core.session.AccountSessionManager;

public final class AccountDeviceEnrollmentController_Factory implements Factory<AccountDeviceEnrollmentController> {
  private final Provider<AccountSecretVault> secretVaultProvider;

  /**
   * Because the session manager is parameterised by AccountGraph, only a manager for that graph
   * type can satisfy this dependency.
   */
  private final Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider;

  private AccountDeviceEnrollmentController_Factory(
      Provider<AccountSecretVault> secretVaultProvider,
      Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider) {
    this.secretVaultProvider = secretVaultProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public AccountDeviceEnrollmentController get() {
    return newInstance(secretVaultProvider.get(), sessionManagerProvider.get());
  }

  public static AccountDeviceEnrollmentController_Factory create(
      Provider<AccountSecretVault> secretVaultProvider,
      Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider) {
    return new AccountDeviceEnrollmentController_Factory(secretVaultProvider, sessionManagerProvider);
  }

  /**
   * Static entry point that skips the providers, for callers that already hold both dependencies;
   * the arguments go to the constructor with no checks.
   */
  public static AccountDeviceEnrollmentController newInstance(AccountSecretVault secretVault,
      AccountSessionManager<AccountGraph> sessionManager) {
    return new AccountDeviceEnrollmentController(secretVault, sessionManager);
  }
}
