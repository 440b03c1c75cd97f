/*
 * Makes core.ThreadUtils available under the utils package name.
 */
package utils

typealias ThreadUtils = core.ThreadUtils
