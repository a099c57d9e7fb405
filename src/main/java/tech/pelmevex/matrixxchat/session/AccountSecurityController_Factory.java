/*
 * Builds AccountSecurityController instances from a session manager typed to AccountGraph, an
 * account work canceller, a secret vault and an account local data remover. create stores one
 * provider for each dependency. get resolves all four on every call and passes them through
 * newInstance straight to the constructor, producing a new controller each time.
 */
package tech.pelmevex.matrixxchat.session;

import dagger.internal.Factory;
import dagger.internal.Provider;

import tech.pelmevex.matrixxchat.core.session.AccountLocalDataRemover;
import tech.pelmevex.matrixxchat.core.session.AccountSecretVault;
import tech.pelmevex.matrixxchat.core.session.AccountSessionManager;
import tech.pelmevex.matrixxchat.core.session.AccountWorkCanceller;

public final class AccountSecurityController_Factory implements Factory<AccountSecurityController> {
  /**
   * This is the same AccountSessionManager<AccountGraph> dependency type taken by the enrollment
   * controller, conversation repository, message repository and voice recorder factories in this
   * package.
   */
  private final Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider;

  private final Provider<AccountWorkCanceller> workCancellerProvider;

  private final Provider<AccountSecretVault> secretVaultProvider;

  /**
   * Only the AccountLocalDataRemover type appears here, so the graph's bindings decide which
   * concrete remover is supplied.
   */
  private final Provider<AccountLocalDataRemover> localDataRemoverProvider;

  private AccountSecurityController_Factory(
      Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider,
      Provider<AccountWorkCanceller> workCancellerProvider,
      Provider<AccountSecretVault> secretVaultProvider,
      Provider<AccountLocalDataRemover> localDataRemoverProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
    this.workCancellerProvider = workCancellerProvider;
    this.secretVaultProvider = secretVaultProvider;
    this.localDataRemoverProvider = localDataRemoverProvider;
  }

  @Override
  public AccountSecurityController get() {
    // Java evaluates the arguments left to right, so the session manager is obtained before the
    // work canceller, the vault and the remover. If an earlier provider throws, the later ones are
    // never asked.
    return newInstance(sessionManagerProvider.get(), workCancellerProvider.get(), secretVaultProvider.get(), localDataRemoverProvider.get());
  }

  public static AccountSecurityController_Factory create(
      Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider,
      Provider<AccountWorkCanceller> workCancellerProvider,
      Provider<AccountSecretVault> secretVaultProvider,
      Provider<AccountLocalDataRemover> localDataRemoverProvider) {
    return new AccountSecurityController_Factory(sessionManagerProvider, workCancellerProvider, secretVaultProvider, localDataRemoverProvider);
  }

  public static AccountSecurityController newInstance(
      AccountSessionManager<AccountGraph> sessionManager, AccountWorkCanceller workCanceller,
      AccountSecretVault secretVault, AccountLocalDataRemover localDataRemover) {
    return new AccountSecurityController(sessionManager, workCanceller, secretVault, localDataRemover);
  }
}
