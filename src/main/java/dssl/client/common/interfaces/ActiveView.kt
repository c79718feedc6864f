/*
 * Contract for views that have start and stop calls driven by their owner.
 */
package dssl.client.common.interfaces

interface ActiveView {
	fun start()
	fun stop()
}
