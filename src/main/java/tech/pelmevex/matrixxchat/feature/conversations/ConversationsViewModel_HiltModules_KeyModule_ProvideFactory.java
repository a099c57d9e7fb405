/*
 * Supplies KeyModule's constant flag as a Factory<Boolean>. get boxes the result of provide, which
 * delegates to KeyModule.provide, and create returns one shared instance instead of building a new
 * factory.
 */
package tech.pelmevex.matrixxchat.feature.conversations;

import dagger.internal.Factory;

public final class ConversationsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ConversationsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ConversationsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays creating the shared instance until create first reads INSTANCE, which
   * relies on Java's class-initialization ordering.
   */
  private static final class InstanceHolder {
    static final ConversationsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ConversationsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
