/*
 * Makes core.Logger usable under the app.log package name.
 */
package app.log

typealias Logger = core.Logger
