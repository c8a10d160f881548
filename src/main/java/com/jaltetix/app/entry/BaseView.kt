/*
 * Generic view contract: an implementer receives its presenter of type T.
 */
package com.jaltetix.app.entry

interface BaseView<T> {
    fun setPresenter(presenter : T)
}
