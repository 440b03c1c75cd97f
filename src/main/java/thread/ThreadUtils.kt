/*
 * Makes core.ThreadUtils available under the thread package name.
 */
package thread

typealias ThreadUtils = core.ThreadUtils
