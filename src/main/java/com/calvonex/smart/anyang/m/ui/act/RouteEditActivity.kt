/*
 * Lets the user choose which navigation routes to keep. It loads the route groups into an
 * expandable list and, on save, sends back the ids of the selected routes. Loading creates the
 * adapter, and saving reads the adapter's current data, so save does nothing until a load returns
 * a non-empty list. Both requests show a waiting dialog while they run.
 */
package com.calvonex.smart.anyang.m.ui.act

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.adapter.NavigationRoadEditAdapter
import com.calvonex.smart.anyang.m.bean.NavigationParent
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_route_edit.*
import org.jetbrains.anko.error
import org.jetbrains.anko.toast

class RouteEditActivity : BaseActivity() {

    lateinit var adapter: NavigationRoadEditAdapter

    override fun getLayout() = R.layout.activity_route_edit

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)
        tvTitle.text = getString(R.string.route_custom)
        ivBack.setOnClickListener { finish() }
        ivSave.setOnClickListener {
            // The adapter is assigned once a non-empty route list has loaded; before then, or
            // after a failed or empty load, there is nothing to save.
            if (::adapter.isInitialized) editCustomRoute(transformData(adapter.data))
        }
        //request custom navigation routes
        requestCustomNavRoutes()
    }

    /**
     * Joins, comma separated, the id of every child with status 1 across all groups, skipping
     * groups whose list is null. For example, ids 3 (status 1), 5 (status 0) and 7 (status 1)
     * build "3,7," and the trim gives "3,7". With nothing selected the result is an empty string.
     */
    fun transformData(dataList: List<NavigationParent>): String {
        var result = ""
        for (parent in dataList) {
            parent.list?.let {
                for (child in it) {
                    if (child.status == 1)
                        result += "${child.id},"
                }
            }
        }
        return result.trimEnd(',')
    }

    /**
     * Closes the screen only after the request succeeds. On failure it logs the error message and
     * stays open, so the user can save again.
     */
    fun editCustomRoute(ids: String) {
        //Loading dialog
        val prgDialogMsg = getString(R.string.waiting)
        showPrgDialog(prgDialogMsg)
        //End
        RetrofitHelper.editCustomRoute(ids, 1)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    //Dismiss Loading dialog
                    hidePrgDialog()
                    //End
                    toast(getString(R.string.route_edit_succeed))
                    finish()
                }, {
                    //Dismiss Loading dialog
                    hidePrgDialog()
                    //End
                    error { it.message }
                    toast(getString(R.string.route_edit_failed))
                })
    }

    /**
     * An empty result is filtered out, so the success callback never runs and the adapter stays
     * unset. The completion callback then hides the dialog. After a non-empty result it hides the
     * dialog a second time.
     */
    fun requestCustomNavRoutes() {
        //Loading dialog
        val prgDialogMsg = getString(R.string.waiting)
        showPrgDialog(prgDialogMsg)
        //End
        RetrofitHelper.requestCustomNavRoutes(0)
                .doOnSubscribe(onSubscribe)
                .filter { it.isNotEmpty() }
                .subscribe({
                    //Dismiss Loading dialog
                    hidePrgDialog()
                    //End
                    adapter = NavigationRoadEditAdapter(context, it)
                    evRoute.setAdapter(adapter)
                    // Runs after the adapter is attached, so the list starts at its first entry.
                    evRoute.setSelection(0)
                }, onError, { hidePrgDialog() })
    }

}
