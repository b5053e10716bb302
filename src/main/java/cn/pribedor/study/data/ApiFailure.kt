/*
 * An exception that carries an integer status alongside its message.
 */
package cn.pribedor.study.data

class ApiFailure(val status: Int, message: String) : Exception(message)
