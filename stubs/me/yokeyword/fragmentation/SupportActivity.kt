// Stand-in for Fragmentation's SupportActivity: the project only needs it as its AppCompatActivity base.
package me.yokeyword.fragmentation

import android.support.v7.app.AppCompatActivity

open class SupportActivity : AppCompatActivity()
