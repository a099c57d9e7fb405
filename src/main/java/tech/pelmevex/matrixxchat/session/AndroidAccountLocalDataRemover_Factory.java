/*
 * Builds AndroidAccountLocalDataRemover instances from an Android Context. create wraps a Context
 * provider, and each get fetches a Context and passes it to newInstance, producing a new remover
 * per call.
 */
package tech.pelmevex.matrixxchat.session;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidAccountLocalDataRemover_Factory implements Factory<AndroidAccountLocalDataRemover> {
  private final Provider<Context> contextProvider;

  private AndroidAccountLocalDataRemover_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidAccountLocalDataRemover get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidAccountLocalDataRemover_Factory create(Provider<Context> contextProvider) {
    return new AndroidAccountLocalDataRemover_Factory(contextProvider);
  }

  /**
   * Takes a Context that is already resolved, for callers that construct the remover without going
   * through a provider.
   */
  public static AndroidAccountLocalDataRemover newInstance(Context context) {
    return new AndroidAccountLocalDataRemover(context);
  }
}
