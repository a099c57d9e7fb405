/*
 * Builds ChatViewModel instances for Dagger from three providers. Each get() call asks every
 * provider for its value and hands the results to newInstance. The order is message repository,
 * conversation repository, then voice recorder. The constructor is private, so callers obtain a
 * factory through create().
 */
package tech.pelmevex.matrixxchat.feature.chat;

import dagger.internal.Factory;
import dagger.internal.Provider;

import tech.pelmevex.matrixxchat.core.data.ConversationRepository;
import tech.pelmevex.matrixxchat.core.data.LocalVoiceRecorder;
import tech.pelmevex.matrixxchat.core.data.MessageRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<ConversationRepository> conversationRepositoryProvider;

  private final Provider<LocalVoiceRecorder> voiceRecorderProvider;

  private ChatViewModel_Factory(Provider<MessageRepository> messageRepositoryProvider,
      Provider<ConversationRepository> conversationRepositoryProvider,
      Provider<LocalVoiceRecorder> voiceRecorderProvider) {
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.conversationRepositoryProvider = conversationRepositoryProvider;
    this.voiceRecorderProvider = voiceRecorderProvider;
  }

  @Override
  public ChatViewModel get() {
    // The providers are resolved on every call, not when the factory is built, and no instance is
    // cached here. Each ChatViewModel therefore receives whatever the providers return at that
    // moment.
    return newInstance(messageRepositoryProvider.get(), conversationRepositoryProvider.get(), voiceRecorderProvider.get());
  }

  public static ChatViewModel_Factory create(
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<ConversationRepository> conversationRepositoryProvider,
      Provider<LocalVoiceRecorder> voiceRecorderProvider) {
    return new ChatViewModel_Factory(messageRepositoryProvider, conversationRepositoryProvider, voiceRecorderProvider);
  }

  // Lets code that already holds all three dependencies construct a ChatViewModel directly,
  // without providers.
  public static ChatViewModel newInstance(MessageRepository messageRepository,
      ConversationRepository conversationRepository, LocalVoiceRecorder voiceRecorder) {
    return new ChatViewModel(messageRepository, conversationRepository, voiceRecorder);
  }
}
