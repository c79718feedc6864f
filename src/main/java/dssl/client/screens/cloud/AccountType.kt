/*
 * The two account kinds offered at cloud registration, as singleton objects.
 */
package dssl.client.screens.cloud

sealed class AccountType {
	object Individual : AccountType()
	object LegalEntity : AccountType()
}
