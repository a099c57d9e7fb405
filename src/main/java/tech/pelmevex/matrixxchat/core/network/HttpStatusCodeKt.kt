@file:JvmName("HttpStatusCodeKt")

package tech.pelmevex.matrixxchat.core.network

import retrofit2.HttpException

/** The HTTP status of a non-2xx Retrofit response, or null for any other failure. */
fun Throwable.httpStatusCodeOrNull(): Int? = (this as? HttpException)?.code()
