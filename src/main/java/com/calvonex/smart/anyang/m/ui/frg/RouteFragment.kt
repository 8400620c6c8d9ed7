/*
 * Shows the navigation routes of one route category in an expandable list, and lets the user send
 * that category back to the host activity. The category comes from the "Index" argument set by
 * newInstance. Index 3 loads the custom routes and shows an edit button; any other index loads
 * that category's routes with every group expanded. Editing opens an activity for result, and on
 * return the custom list is fetched again.
 */
package com.calvonex.smart.anyang.m.ui.frg

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.adapter.NavigationRoadAdapter
import com.calvonex.smart.anyang.m.bean.NavigationParent
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.act.GuideActivity
import com.calvonex.smart.anyang.m.ui.act.RouteEditActivity
import com.calvonex.smart.anyang.m.ui.base.BaseFragment

class RouteFragment : BaseFragment() {

    /**
     * Route category, which is 1 until initUiDataEvent reads the "Index" argument.
     */
    var index = 1

    companion object {
        /**
         * Stores the category under "Index", the key initUiDataEvent reads back; a fragment made
         * without this bundle fails there on arguments!!.
         */
        fun newInstance(index: Int): RouteFragment {
            val fragment = RouteFragment()
            val bundle = Bundle()
            bundle.putInt("Index", index)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId() = R.layout.fragment_route

    override fun initUiDataEvent() {
        index = arguments!!["Index"] as Int

        // Index 3 is the custom category and the only editable one, so the edit button is shown
        // only for it.
        if (index == 3) {
            requestCustomNavRoutes()
            view!!.findViewById<Button>(R.id.btnEdit).visibility = View.VISIBLE
        } else {
            requestNavRoutes()
            view!!.findViewById<Button>(R.id.btnEdit).visibility = View.GONE
        }

        view!!.findViewById<Button>(R.id.btnEdit).setOnClickListener {
            val intent = Intent(activity, RouteEditActivity::class.java)
            startActivityForResult(intent, 0)
        }

        // Returns the category to the host under GuideActivity.NAV_ROUTE with result code
        // TYPE_NAV_ROUTE, then finishes the host activity.
        view!!.findViewById<Button>(R.id.btnStart).setOnClickListener {
            val intent = Intent(activity, GuideActivity.javaClass)
            val bundle = Bundle()
            bundle.putInt(GuideActivity.NAV_ROUTE, index)
            intent.putExtras(bundle)
            activity!!.setResult(GuideActivity.TYPE_NAV_ROUTE, intent)

            activity!!.finish()
        }
    }

    fun requestNavRoutes() {
        // Empty results are filtered out, so the list keeps its current adapter and the subscriber
        // never runs with no groups.
        RetrofitHelper.requestNavRoutes(index)
                .doOnSubscribe(onSubscribe)
                .filter { t -> !t.isEmpty() }
                .subscribe({
                    val adapter = NavigationRoadAdapter(activity, it)
                    view!!.findViewById<ExpandableListView>(R.id.evRoute).setAdapter(adapter)
                    view!!.findViewById<ExpandableListView>(R.id.evRoute).setGroupIndicator(null)
                    view!!.findViewById<ExpandableListView>(R.id.evRoute).setSelection(0)
                    val listCount = it.size
                    // Expands every group so all routes are visible at once; for example, with 3
                    // groups it expands 0, 1 and 2.
                    for (i in 0..(listCount - 1)) {
                        view!!.findViewById<ExpandableListView>(R.id.evRoute).expandGroup(i)
                    }
                }, onError)
    }

    fun requestCustomNavRoutes() {
        RetrofitHelper.requestCustomNavRoutes(1)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    val adapter = NavigationRoadAdapter(activity, it)
                    view!!.findViewById<ExpandableListView>(R.id.evRoute).setAdapter(adapter)
                    view!!.findViewById<ExpandableListView>(R.id.evRoute).setGroupIndicator(null)
                    view!!.findViewById<ExpandableListView>(R.id.evRoute).setSelection(0)
                }, onError)
    }

    /**
     * Request and result codes are ignored, and the list is fetched again only for the custom
     * category, whose routes RouteEditActivity can change.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (index == 3) {
            requestCustomNavRoutes()
        }
    }
}
