/*
 * Names ConversationsViewModel by its fully qualified class name, as the string key for
 * BindsModule's map entry.
 */
package tech.pelmevex.matrixxchat.feature.conversations;

public final class ConversationsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "tech.pelmevex.matrixxchat.feature.conversations.ConversationsViewModel";

  static ConversationsViewModel keepFieldType;
}
