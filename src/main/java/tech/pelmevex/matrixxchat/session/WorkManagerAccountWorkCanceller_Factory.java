/*
 * Builds WorkManagerAccountWorkCanceller instances from an Android Context. create wraps a Context
 * provider, and each get fetches a Context and passes it to newInstance, producing a new canceller
 * per call.
 */
package tech.pelmevex.matrixxchat.session;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WorkManagerAccountWorkCanceller_Factory implements Factory<WorkManagerAccountWorkCanceller> {
  private final Provider<Context> contextProvider;

  private WorkManagerAccountWorkCanceller_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WorkManagerAccountWorkCanceller get() {
    return newInstance(contextProvider.get());
  }

  public static WorkManagerAccountWorkCanceller_Factory create(Provider<Context> contextProvider) {
    return new WorkManagerAccountWorkCanceller_Factory(contextProvider);
  }

  /**
   * Takes a Context that is already resolved and passes it unchecked to the constructor.
   */
  public static WorkManagerAccountWorkCanceller newInstance(Context context) {
    return new WorkManagerAccountWorkCanceller(context);
  }
}
