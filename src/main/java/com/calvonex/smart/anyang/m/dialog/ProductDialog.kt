/*
 * Shows a product popup with a name and an image, whose button opens ProductDetailActivity for
 * that product. newInstance stores the Product in the arguments bundle under "Product", and
 * onViewCreated reads it back before filling the views. The fragment must therefore be made
 * through newInstance. Because the data sits in the arguments, a restored dialog can rebuild
 * itself.
 */
package com.calvonex.smart.anyang.m.dialog

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.bean.Product
import com.calvonex.smart.anyang.m.ui.act.ProductDetailActivity

class ProductDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.fragment_dialog_product, container)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This throws if the arguments are missing or hold no Product under this key.
        val product = arguments!!["Product"] as Product
        getView()!!.findViewById<TextView>(R.id.tvName).text = product.name
        getView()!!.findViewById<ImageView>(R.id.ivClose)
                .setOnClickListener { dismiss() }
        // The placeholder mipmap stays in ivImage until Glide delivers product.img.
        Glide.with(context).load(product.img).placeholder(R.mipmap.default_product_image)
                .into(getView()!!.findViewById<ImageView>(R.id.ivImage))
        getView()!!.findViewById<Button>(R.id.btnSure)
                .setOnClickListener {
                    // The detail screen gets the same Product under the same key, and the popup
                    // closes after starting it.
                    startActivity(Intent(context, ProductDetailActivity::class.java).putExtra("Product", product))
                    dismiss()
                }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            val dm = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(dm)
            // The width is 86% of the screen, so 1080 px gives 928, and the height wraps the
            // content.
            dialog!!.window!!.setLayout((dm.widthPixels * 0.86).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    companion object {
        /**
         * putSerializable needs Product to be Serializable, and the bundle keeps the product with
         * the fragment's saved state.
         */
        fun newInstance(product: Product): ProductDialog {
            val dialog = ProductDialog()
            val bundle = Bundle()
            bundle.putSerializable("Product", product)
            dialog.arguments = bundle
            return dialog
        }
    }
}
