/*
 * Supplies AppRuntimeEnvironment, which needs no dependencies. get and newInstance each call the
 * no-argument constructor, so every call yields a new environment object even though create always
 * returns the same factory.
 */
package tech.pelmevex.matrixxchat.session;

import dagger.internal.Factory;

public final class AppRuntimeEnvironment_Factory implements Factory<AppRuntimeEnvironment> {
  @Override
  public AppRuntimeEnvironment get() {
    return newInstance();
  }

  public static AppRuntimeEnvironment_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AppRuntimeEnvironment newInstance() {
    return new AppRuntimeEnvironment();
  }

  /**
   * A lazily initialised holder that gives create its single shared factory.
   */
  private static final class InstanceHolder {
    static final AppRuntimeEnvironment_Factory INSTANCE = new AppRuntimeEnvironment_Factory();
  }
}
