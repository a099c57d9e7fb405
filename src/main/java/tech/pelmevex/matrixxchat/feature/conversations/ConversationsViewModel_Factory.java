/*
 * Builds ConversationsViewModel instances. create wraps a ConversationRepository provider, and
 * each get call pulls a repository from it and passes it to newInstance, which calls the view
 * model constructor.
 */
package tech.pelmevex.matrixxchat.feature.conversations;

import dagger.internal.Factory;
import dagger.internal.Provider;

import tech.pelmevex.matrixxchat.core.data.ConversationRepository;

public final class ConversationsViewModel_Factory implements Factory<ConversationsViewModel> {
  private final Provider<ConversationRepository> repositoryProvider;

  private ConversationsViewModel_Factory(Provider<ConversationRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ConversationsViewModel get() {
    // The provider is asked on every call, so whether view models share one repository depends on
    // the provider's scope, not on this class.
    return newInstance(repositoryProvider.get());
  }

  public static ConversationsViewModel_Factory create(
      Provider<ConversationRepository> repositoryProvider) {
    return new ConversationsViewModel_Factory(repositoryProvider);
  }

  public static ConversationsViewModel newInstance(ConversationRepository repository) {
    return new ConversationsViewModel(repository);
  }
}
