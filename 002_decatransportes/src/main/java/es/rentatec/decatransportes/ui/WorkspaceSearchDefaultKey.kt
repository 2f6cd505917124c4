/*
 * A shared key function that yields null for any item it is given.
 */
package es.rentatec.decatransportes.ui

/**
 * 默认的列表项函数，始终返回 null。
 */
internal object WorkspaceSearchDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
