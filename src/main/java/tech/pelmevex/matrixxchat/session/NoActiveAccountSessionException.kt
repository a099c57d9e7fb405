package tech.pelmevex.matrixxchat.session

/** Thrown when an operation needs an account session but none is active. */
class NoActiveAccountSessionException :
    IllegalStateException("No active account session")
