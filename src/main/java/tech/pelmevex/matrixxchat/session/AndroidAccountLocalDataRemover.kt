/*
 * Deletes an account's on-device data on the IO dispatcher: its database, its voice draft
 * directory and its voice draft key. Each of the three steps runs even if an earlier one threw,
 * and all failures are merged into a single throwable that is thrown only after every step has
 * been tried.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tech.pelmevex.matrixxchat.core.database.DatabaseFactory
import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountLocalDataRemover

class AndroidAccountLocalDataRemover @Inject constructor(
    @ApplicationContext private val context: Context,
) : AccountLocalDataRemover {
    override suspend fun remove(accountId: AccountId) {
        withContext(Dispatchers.IO) {
            // Holds the first failure. Each later failure is attached to it as suppressed, so if
            // the database and key deletions both fail, the caller gets the database error with
            // the key error inside it.
            var failure: Throwable? = null
            runCatching { DatabaseFactory.deleteAccountDatabase(context, accountId.value) }
                .onFailure { error -> failure = failure.add(error) }
            runCatching { AppPrivateVoiceDraftStorage.removeAccountDirectory(context, accountId.value) }
                .onFailure { error -> failure = failure.add(error) }
            runCatching { AndroidKeystoreVoiceDraftKeyProvider.delete(accountId.value) }
                .onFailure { error -> failure = failure.add(error) }
            failure?.let { throw it }
        }
    }
}

/** Keeps the first failure and attaches later ones to it as suppressed. */
private fun Throwable?.add(error: Throwable): Throwable =
    this?.also { it.addSuppressed(error) } ?: error
