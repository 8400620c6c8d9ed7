/*
 * Shows a full-screen, swipeable gallery of the images passed in the "ImgPaths" extra. Each page
 * is a zoomable PhotoView that Glide loads. A circle indicator is bound to the pager, and a close
 * button ends the activity.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.util.StatusBarUtil

import kotlinx.android.synthetic.main.activity_image.*

class ImageActivity : BaseActivity() {
    override fun getLayout() = R.layout.activity_image

    override fun initUiDataEvent() {
        StatusBarUtil.setBarTranslucent(context)

        ivClose.setOnClickListener { finish() }

        @Suppress("UNCHECKED_CAST")
        val imgPaths = intent.extras!!.get("ImgPaths") as List<Any>
        // With zero or one image there is nothing to page between, so the indicator is hidden.
        if (imgPaths.size < 2) {
            circleIndicator.visibility = View.GONE
        }

        vpImage.setAdapter(object :PagerAdapter(){
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val photoView = PhotoView(container.context)
                // The placeholder shows until the load finishes, and fitCenter keeps the whole
                // image inside the view.
                Glide.with(context).load(imgPaths[position]).placeholder(R.mipmap.default_exhibit_image).fitCenter().into(photoView)
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return photoView
            }

            // The page key is the PhotoView itself, so destroyItem removes exactly the view that
            // instantiateItem added.
            override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
                if (obj is View && container != null)
                    container.removeView(obj)
            }

            override fun isViewFromObject(view: View?, obj: Any?): Boolean {
                return view == obj
            }

            override fun getCount(): Int {
                return imgPaths.size
            }
        })
        circleIndicator.setViewPager(vpImage)
    }
}
