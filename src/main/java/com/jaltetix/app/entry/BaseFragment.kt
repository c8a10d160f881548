/*
 * Abstract Fragment subclass with no members that adds no behaviour of its own.
 */
package com.jaltetix.app.entry

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
}
