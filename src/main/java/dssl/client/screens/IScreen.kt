package dssl.client.screens

/**
 * Provide minimum necessary for the [MainActivity] requirements for an instance
 * which act as an entry point to the navigation hierarchy
 */
interface IScreen {

    /**
     * This title will be used as a part of the action bar title of the [MainActivity]
     */
    fun getScreenTitle(): String
}
