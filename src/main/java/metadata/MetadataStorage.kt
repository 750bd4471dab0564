/*
 * Adds a value to, or removes it from, a named store.
 */
package metadata

interface MetadataStorage<T> {
    fun push(data: T)
    fun drop(data: T)
}
