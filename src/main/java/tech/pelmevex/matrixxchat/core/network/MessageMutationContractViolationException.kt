/*
 * Thrown by MessageMutationContract whenever a send or status exchange breaks a rule.
 */
package tech.pelmevex.matrixxchat.core.network

import java.io.IOException

class MessageMutationContractViolationException(message: String) : IOException(message)
