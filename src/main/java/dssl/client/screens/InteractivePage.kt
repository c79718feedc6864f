package dssl.client.screens

/**
 * Provide public methods to interact with screen state
 * when it is shown as a page
 */
interface InteractivePage {

    /**
     * This method notifies fragment when it became selected or unselected
     */
    fun onPageSelected(selected:Boolean)

    /**
     * This method can be used to enable some interaction with fragment,
     * enable periodical calls, etc
     */
    fun onPageEnabled()

    /**
     * This method can be used to disable some interaction with fragment,
     * disable periodical calls, removing utils from memory
     */
    fun onPageDisabled()
}
