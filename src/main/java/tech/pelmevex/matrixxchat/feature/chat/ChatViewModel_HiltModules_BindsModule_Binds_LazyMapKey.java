/*
 * Names the ChatViewModel class as a string key for BindsModule's lazy map entry.
 */
package tech.pelmevex.matrixxchat.feature.chat;

public final class ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ChatViewModel keepFieldType;

  public static String lazyClassKeyName =
      "tech.pelmevex.matrixxchat.feature.chat.ChatViewModel";
}
