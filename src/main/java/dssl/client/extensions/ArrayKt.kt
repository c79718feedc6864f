package dssl.client.extensions

/**
 * Создаёт копию оригинального массива.
 *
 * @param newSize размер нового массива, может быть иным относительно оригинала
 */
inline fun <reified T, U> Array<out U>.typedCopyOf(newSize: Int = size): Array<T>
    = typedCopyOf(T::class.java, newSize)

@Suppress("UNCHECKED_CAST")
fun <T, U> Array<out U>.typedCopyOf(componentType: Class<T>, newSize: Int = size): Array<T> {
    val array = java.lang.reflect.Array.newInstance(componentType, newSize) as Array<T>
    // Copies only the shorter length: a larger newSize leaves trailing nulls, a smaller one
    // truncates.
    System.arraycopy(this, 0, array, 0, minOf(this.size, newSize))

    return array
}
