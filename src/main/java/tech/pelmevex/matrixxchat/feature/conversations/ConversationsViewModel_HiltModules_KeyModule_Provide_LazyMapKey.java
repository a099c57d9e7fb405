/*
 * Names ConversationsViewModel by its fully qualified class name, as the string key for
 * KeyModule's map entry.
 */
package tech.pelmevex.matrixxchat.feature.conversations;

public final class ConversationsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "tech.pelmevex.matrixxchat.feature.conversations.ConversationsViewModel";

  static ConversationsViewModel keepFieldType;
}
