/*
 * A linear layout that inflates item_dashboard into itself, then fills its image and title from
 * the dashboardIcon and dashboardTitle XML attributes. This lets a dashboard tile be fully
 * declared in layout XML.
 */
package com.evnono.ui

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.evnono.R

import kotlinx.android.synthetic.main.item_dashboard.view.*

class DashboardItem(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {
    init {
        val inflater = ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.item_dashboard, this)
        // If the icon or the title is absent, the layout's own value stays.
        val attributes: TypedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DashboardItem)

        val titleText = attributes.getText(R.styleable.DashboardItem_dashboardTitle)
        val iconDrawable = attributes.getDrawable(R.styleable.DashboardItem_dashboardIcon)
        // Recycled only after both values are read, since the TypedArray must not be used after
        // recycle.
        attributes.recycle()


        iconDrawable?.let {
            image?.setImageDrawable(iconDrawable)
        }

        titleText?.let {
            title?.text = titleText
        }
    }
}
