/*
 * Empty storage backend and adapter interfaces, each with a default implementing class.
 */
package app.storage

interface StorageBackend

interface StorageAdapter

class DefaultStorageBackend : StorageBackend

class DefaultStorageAdapter : StorageAdapter
