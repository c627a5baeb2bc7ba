/*
 * Three actions the sheet's action view forwards; the host decides what each does.
 */
package action

/**
 * The actions of the update sheet's action view, handed to its host.
 */
interface ActionListener {
    fun primaryAction()
    fun cancelDownload()
    fun freeUpStorage()
}
