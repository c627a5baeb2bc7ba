/*
 * Pairs each list row kind with its integer view type code.
 */
package app.adapter

enum class ViewType(val viewType: Int) {
    LOADING_VIEW_TYPE(0),
    DATA_VIEW_TYPE(1),
    ERROR_VIEW_TYPE(2),
    EMPTY_VIEW_TYPE(3)
}
