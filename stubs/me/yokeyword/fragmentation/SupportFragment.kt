// Stand-in for Fragmentation's SupportFragment: the project only needs it as its support Fragment base.
package me.yokeyword.fragmentation

import android.support.v4.app.Fragment

open class SupportFragment : Fragment()
